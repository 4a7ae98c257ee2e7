import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteSheet {

	protected String name = "";

	static int[] pixelBuf;

	static final int pageSize = 16;

	// -------------------------------------------------------------------
	// --- format constants

	static final short buildId = 991;

	// transform flags
	static final int flipX = 0x01; // flip horizontally
	static final int flipY = 0x02; // flip vertically

	static final int hasRotation = 0x04;

	static final int flagA = 0x100;

	static final int flagB = 0x200;

	static final int flagC = 0x10000;

	static final int flagD = 0x20000;

	static final int flagE = 0x1000000;

	static final int flagF = 0x2000000;

	static final int maskFull = 0x01010101;

	static final int maskRgb = 0x00010103;

	static final int maskRgba = 0x03010101;

	// palette color formats
	static final short fmtArgb8888 = (short) 0x8888; // 32-bit ARGB colors

	static final short fmtArgb4444 = (short) 0x4444; // 16-bit ARGB4444 colors

	// pixel formats of the image data
	static final short fmtIndex2 = (short) 0x0200; // 1 bit per pixel (2 colors)

	static final short fmtIndex4 = (short) 0x0400; // 2 bits per pixel (4 colors)

	static final short fmtIndex16 = (short) 0x1600; // 4 bits per pixel (16 colors)

	static final short fmtIndex256 = (short) 0x5602; // 8 bits per pixel (256 colors)

	static final short fmtRle = (short) 0x27F1; // run-length encoded palette indices

	static final byte pixelSmall = 0x1;

	static final byte pixelMedium = 0x2;

	static final byte pixelNone = 0x0;

	static final byte pixelLarge = 0x4;

	static final byte pixelXl = 0x8;

	static final byte pixelXxl = 0xC;

	// high bits of an image index kept in the flags byte
	static final int indexHighMask = 0xC0;

	static final int indexMax = 0x3FF;

	static final int indexHighBits = 0x300;

	static final int indexHighShift = 2;

	// --- end
	// ------------------------------------------------------------------

	static final boolean alphaEnabled = true;

	static final boolean alphaDefault = true;

	// maximum number of palettes
	static final byte maxPalettes = 0x10;

	// default palette
	static final byte paletteNone = 0;

	boolean hasAlpha;

	// --- image information
	int[][] palettes;

	int paletteCount;

	int currentPalette;

	// image sizes (width, height)
	byte[] imageSizes;

	// number of parts per frame
	short[] partCounts;

	// first part index per frame
	short[] partIndices;

	// frame bounding boxes (x, y, w, h)
	byte[] frameBoxes;

	// part definitions (image index, dx, dy, flags)
	byte[] partInfos;

	// sequence data
	short[] seqLengths;

	short[] seqOffsets;

	// sequence entries (5 bytes each)
	byte[] seqFrames;

	/** image format */
	short imageFormat;

	// encoded image data
	byte[][] imageData;

	// cache pre-render
	Image[][] cachedImages;

	// --- Text information
	static int maxLineWidth;

	static int textHeight;

	public int lineSpacing = 0;

	public int charSpacing = 0;

	static int textStart = -1;

	static int textEnd = -1;

	static int[] lineWidths = new int[20];

	SpriteSheet() {
	}

	SpriteSheet(String fileName) {

		load(fileName);

		System.out.println("_frames_nfm.length: " + partCounts.length);
	}

	void load(String fileName) {
		name = fileName;

		try {

			int bytes = 0;

			int totalBytes = 51000;

			InputStream inputStream = this.getClass().getResourceAsStream(fileName + ".bsprite");
			byte[] loadBuffer = new byte[totalBytes];

			// The resource must fit in totalBytes. A read may return fewer bytes than asked, so reads
			// go on until the stream ends or the buffer is full; parsing starts at offset 0.
			int n;
			while ((n = inputStream.read(loadBuffer, bytes, totalBytes - bytes)) > 0) {
				bytes += n;
			}

			inputStream.close();
			inputStream = null;

			parseData(loadBuffer, 0);

		} catch (Exception e) {
			// On failure the error is only logged and the fields keep their previous values.
			System.out.println(e + ": can't load image " + fileName);
		}

		System.out.println("                loadding finish " + fileName);

		System.gc();
	}

	void loadWithFlags(String fileName, boolean alpha, boolean unusedFlag) {

		load(fileName);

		// Replaces whatever alpha state parseData derived from the palettes.
		hasAlpha = alpha;

	}

	void parseData(byte[] data, int pos) {
		System.gc();

		int dataPos = pos;

		// All multi-byte fields are little-endian. The sections must be read in this exact order,
		// since each one starts where the previous one ended.
		short version = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

		// skip the 4 bytes
		int d = (data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8) + ((data[dataPos++] & 0xFF) << 16) + ((data[dataPos++] & 0xFF) << 24);

		// --- read image sizes
		short imageCount = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

		if (imageCount > 0) {
			// Two unsigned bytes per image, width then height, so an image is at most 255 pixels
			// on a side.
			imageSizes = new byte[imageCount << 1]; // *2
			System.arraycopy(data, dataPos, imageSizes, 0, imageSizes.length);
			dataPos += imageSizes.length;
		}

		// --- read part definitions
		short arraySize = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

		if (arraySize > 0) {
			partInfos = new byte[arraySize << 2]; // *4

			System.arraycopy(data, dataPos, partInfos, 0, partInfos.length);
			dataPos += partInfos.length;
		}

		// --- read frame definitions
		arraySize = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
		if (arraySize > 0) {
			partCounts = new short[arraySize];
			partIndices = new short[arraySize];

			for (int i = 0; i < arraySize; i++) {

				partCounts[i] = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
				partIndices[i] = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
			}

			int boxSize = arraySize << 2;
			frameBoxes = new byte[boxSize];

			for (int i = 0; i < boxSize; i++) {
				frameBoxes[i] = data[dataPos++];
			}
		}

		// --- read sequence entries
		arraySize = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
		if (arraySize > 0) {
			seqFrames = new byte[arraySize * 5];

			System.arraycopy(data, dataPos, seqFrames, 0, seqFrames.length);
			dataPos += seqFrames.length;
		}

		// --- read sequences
		arraySize = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
		if (arraySize > 0) {
			seqLengths = new short[arraySize];
			seqOffsets = new short[arraySize];

			for (int i = 0; i < arraySize; i++) {

				seqLengths[i] = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
				seqOffsets[i] = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
			}
		}

		// --- format of this data
		short dataFormat = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

		// --- read palettes
		paletteCount = data[dataPos++] & 0xFF;
		arraySize = (short) (data[dataPos++] & 0xFF);

		// The table always has maxPalettes (16) slots. Only the first paletteCount are filled, and
		// decodeImage returns null for an empty slot.
		palettes = new int[maxPalettes][];
		for (int i = 0; i < paletteCount; i++) {

			palettes[i] = new int[arraySize];

			// --- all palettes share one color format
			switch (dataFormat) {
				case SpriteSheet.fmtArgb8888:
					for (int c = 0; c < arraySize; c++) {
						int argb = (data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8)
								+ ((data[dataPos++] & 0xFF) << 16) + ((data[dataPos++] & 0xFF) << 24);

						// Any non-opaque palette color marks the whole sheet as having alpha. This
						// method never clears the flag.
						if ((argb & 0xFF000000) != 0xFF000000)
							hasAlpha = true;

						palettes[i][c] = argb;
					}
					break;

				case SpriteSheet.fmtArgb4444:
					for (int c = 0; c < arraySize; c++) {
						int argb = (data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8);

						if ((argb & 0xF000) != 0xF000)
							hasAlpha = true;

						// Widens ARGB4444 to ARGB8888 by repeating each nibble, so 0x0 maps to
						// 0x00 and 0xF to 0xFF. Example: 0xF80C becomes 0xFF8800CC.
						palettes[i][c] = ((argb & 0xF000) << 16) | ((argb & 0xF000) << 12) | ((argb & 0x0F00) << 12)
								| ((argb & 0x0F00) << 8) | ((argb & 0x00F0) << 8) | ((argb & 0x00F0) << 4)
								| ((argb & 0x000F) << 4) | (argb & 0x000F);
					}
					break;
			}

		}

		imageFormat = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

		// -- read images
		if (imageCount > 0) {
			imageData = new byte[imageCount][];

			for (int i = 0; i < imageCount; i++) {
				arraySize = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

				// The size is an unsigned 16-bit value; an 8-bit image may take up to 65025 bytes.
				imageData[i] = new byte[arraySize & 0xFFFF];
				System.arraycopy(data, dataPos, imageData[i], 0, imageData[i].length);
				dataPos += imageData[i].length;
			}
		}

		// --- we are done
		data = null;
	}

	void buildCacheImages(int palette, int first, int last, int sourcePalette) {

		System.out.println("BuildCacheImages: " + name);

		// -1 means up to the last image.
		if (last == -1) {
			last = (imageSizes.length >> 1) - 1;
		}

		if (cachedImages == null) {
			cachedImages = new Image[paletteCount][];
		}

		if (cachedImages[palette] == null) {
			cachedImages[palette] = new Image[imageSizes.length >> 1];
		}

		// A non-negative source palette makes this palette share the source's Image objects for
		// the range instead of decoding. cachedImages[sourcePalette] must already be built.
		if (sourcePalette >= 0) {
			for (int k = first; k <= last; k++) {
				cachedImages[palette][k] = cachedImages[sourcePalette][k];
			}
		} else {
			// --- save last palette
			int lastPalette = currentPalette;

			// decodeImage reads currentPalette, so it is switched for the build and restored
			// afterwards.
			currentPalette = palette;

			int totalPixels = 0;
			int totalImgSize = 0;

			System.gc();

			for (int i = first; i <= last; i++) {
				int o = i << 1;

				int width = imageSizes[o + 0] & 0xFF;
				int height = imageSizes[o + 1] & 0xFF;

				if ((width <= 0) || (height <= 0)) {
					continue;
				}

				int[] argb = decodeImage(i, 0);

				if (argb == null) {
					continue;
				}

				// --- check pixels for alpha channels
				boolean isalpha = false;

				int count = width * height;
				totalPixels += count;

				// Alpha is decided per image here, so fully opaque images are created without
				// alpha even when the sheet has it.
				for (int p = 0; p < count; p++) {
					if ((argb[p] & 0xFF000000) != 0xFF000000) {
						isalpha = true;
						break;
					}
				}

				totalImgSize += isalpha ? count * 3 : count * 2;
				// --- store the image in the cache
				cachedImages[palette][i] = Image.createRGBImage(argb, width, height, isalpha);

				argb = null;
			}

			// --- reset to last used palette
			currentPalette = lastPalette;
		}
		System.gc();

	}

	// --------------------------------------------------------------------------------
	void copyImageMap(int targetPalette, int sourcePalette, byte[] data) {
		int offset = 0;

		// The map is a list of 4-byte records: little-endian target image index, then source image
		// index. Both palettes' cache rows must already exist.
		while (offset < data.length) {
			int i = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			int src = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			cachedImages[targetPalette][i] = cachedImages[sourcePalette][src];

		}
	}

	// --------------------------------------------------------------------------------

	int getFrameTicks(int seq, int index) {
		return seqFrames[((seqOffsets[seq] + index) * 5) + 1] & 0xFF;
	}

	int getSeqLength(int seq) {
		return seqLengths[seq];
	}

	int getPartCount(int frame) {
		if (partCounts.length <= frame) {
			new Exception("Spyder PaintFrame");
		}
		return partCounts[frame];
	}

	void computeSeqFrameBox(int[] box, int seq, int index, int x, int y, int transform, int tx, int ty) {
		// Entries are 5 bytes: frame index low byte, the byte getFrameTicks returns, dx, dy, flags.
		// Bits 6-7 of flags extend the index and the low nibble is XORed into the transform. The
		// entry number is seqOffsets[seq] + index.
		int o = (seqOffsets[seq] + index) * 5;
		int frame = (seqFrames[o] & 0xFF) | ((seqFrames[o + 4] & 0xC0) << 2);

		if ((transform & flipX) != 0) {
			tx += seqFrames[o + 2];
		} else {
			tx -= seqFrames[o + 2];
		}
		if ((transform & flipY) != 0) {
			ty += seqFrames[o + 3];
		} else {
			ty -= seqFrames[o + 3];
		}

		computeFrameBox(box, frame, x, y, transform ^ (seqFrames[o + 4] & 0xF), tx, ty);
	}

	void computeFrameBox(int[] box, int index, int x, int y, int transform, int tx, int ty) {
		// Frame boxes are 4 bytes each: signed dx and dy, then unsigned width and height.
		int o = (index << 2);
		byte dx = frameBoxes[o++];
		byte dy = frameBoxes[o++];
		int w = frameBoxes[o++] & 0xFF;
		int h = frameBoxes[o++] & 0xFF;

		if ((transform & flipX) != 0) {
			tx = tx + (dx + w);
		} else {
			tx = tx - dx;
		}
		if ((transform & flipY) != 0) {
			ty = ty + (dy + h);
		} else {
			ty = ty - dy;
		}
		// The box is (left, top, right, bottom) in 8.8 fixed point. x and y are taken as already
		// shifted, and the pixel offsets are shifted left by 8 here.
		box[0] = x - (tx << 8);
		box[1] = y - (ty << 8);
		box[2] = box[0] + (w << 8);
		box[3] = box[1] + (h << 8);
	}

	void readFrameBox(int[] box, int index) {
		int o = (index << 2);
		box[0] = frameBoxes[o++];
		box[1] = frameBoxes[o++];
		box[2] = frameBoxes[o++] & 0xFF;
		box[3] = frameBoxes[o++] & 0xFF;
	}

	void computeImageBox(int[] box, int iImgIndex, int x, int y, int transform) {
		int o = (iImgIndex << 1);
		box[0] = x;
		box[1] = y;
		// The transform isn't applied. The box is (left, top, right, bottom) in 8.8 fixed point.
		box[2] = x + ((imageSizes[o + 0] & 0xFF) << 8);
		box[3] = y + ((imageSizes[o + 1] & 0xFF) << 8);
	}

	void drawSeqFrame(Graphics g, int seq, int index, int x, int y, int transform, int tx, int ty) {
		int o = (seqOffsets[seq] + index) * 5;
		int frame = (seqFrames[o] & 0xFF) | ((seqFrames[o + 4] & 0xC0) << 2);

		if ((transform & flipX) != 0) {
			tx += seqFrames[o + 2];
		} else {
			tx -= seqFrames[o + 2];
		}
		if ((transform & flipY) != 0) {
			ty += seqFrames[o + 3];
		} else {
			ty -= seqFrames[o + 3];
		}
		drawFrame(g, frame, x - tx, y - ty, transform ^ (seqFrames[o + 4] & 0xF), tx, ty);
	}

	void drawFrame(Graphics g, int index, int x, int y, int transform, int tx, int ty) {
		if (partCounts.length <= index) {
			System.out.println("                      " + name + " " + index + " " + partCounts.length);
		}
		int iParts = partCounts[index];

		for (int i = 0; i < iParts; i++) {
			drawPart(g, index, i, x, y, transform, tx, ty);
		}
	}

	void drawPart(Graphics g, int frame, int part, int x, int y, int transform, int tx, int ty) {
		int o = (partIndices[frame] + part) << 2;
		// Bits 6-7 of the flags byte are bits 8-9 of the image index, allowing up to 1024 images.
		// Example: low byte 0x05 with flags 0x80 gives image 0x205. The flags' low nibble is XORed
		// into the caller's transform below.
		int iImgIndex = (partInfos[o] & 0xFF) | ((partInfos[o + 3] & 0xC0) << 2);

		if ((transform & flipX) != 0) {
			x = x - partInfos[o + 1];
		} else {
			x = x + partInfos[o + 1];
		}
		if ((transform & flipY) != 0) {
			y = y - partInfos[o + 2];
		} else {
			y = y + partInfos[o + 2];
		}
		// When mirrored, the left edge also moves by the image's own width, so the image mirrors
		// about the anchor. Example: x=100, dx=3, width 10 covers 103 to 113 unflipped and 87 to
		// 97 flipped.
		if ((transform & flipX) != 0) {
			x -= (imageSizes[iImgIndex << 1] & 0xFF);
		}

		if ((transform & flipY) != 0) {
			y -= (imageSizes[(iImgIndex << 1) + 1] & 0xFF);
		}

		drawImage(g, iImgIndex, x, y, transform ^ (partInfos[o + 3] & 0xF));
	}

	// --- IMAGES

	void drawImage(Graphics g, int index, int x, int y, int transform) {
		// --- determine image size / just for safe
		int o = (index << 1);
		final int w = imageSizes[o + 0] & 0xFF;
		final int h = imageSizes[o + 1] & 0xFF;

		if ((w <= 0) || (h <= 0)) {
			return;
		}

		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		// Images entirely outside the clip rectangle are skipped before any decoding.
		if ((x + w < cx) || (y + h < cy) || (x >= cx + cw) || (y >= cy + ch)) {
			// it will be clipped out => no need to draw it
			return;
		}

		Image cachedImage = null;
		int[] argb = null;

		// Without a cache row for the palette, or a cached image, the image is decoded again on
		// every draw.
		if ((cachedImages != null) && (currentPalette < cachedImages.length)
				&& (cachedImages[currentPalette] != null)) {
			// try to read from cache
			cachedImage = cachedImages[currentPalette][index];
		}

		// --- decode if not cached
		if (cachedImage == null) {
			argb = decodeImage(index, transform);
			// --- safe check
			if (argb == null) {
				return;
			}

			// create a new image with alpha from RGB array
			cachedImage = Image.createRGBImage(argb, w, h, hasAlpha);
		}

		int cachedwidth = cachedImage.getWidth();
		int cachedheight = cachedImage.getHeight();

		// --- clip vertically against the clip rectangle
		int tx = 0;
		int ty = 0;

		// Only vertical clipping is done by hand: rows above the clip are skipped in the source
		// region and rows below it are cut. Horizontal clipping is left to Graphics.
		if (y < cy) {
			ty = cy - y;
			cachedheight -= ty;
			y = cy;
		}

		if (y + cachedheight > cy + ch) {
			cachedheight = cy + ch - y;
		}

		// Flipped vertically, the top rows on screen come from the bottom of the image, so the
		// rows kept start after those cut at the bottom.
		if ((transform & flipY) != 0) {
			ty = h - ty - cachedheight;
		}

		if ((transform & flipX) != 0) {
			if ((transform & flipY) != 0) {
				g.drawRegion(cachedImage, tx, ty, cachedwidth, cachedheight, Sprite.TRANS_ROT180, x, y, 0);
			} else {
				g.drawRegion(cachedImage, tx, ty, cachedwidth, cachedheight, Sprite.TRANS_MIRROR, x, y, 0);
			}
		} else if ((transform & flipY) != 0) {
			g.drawRegion(cachedImage, tx, ty, cachedwidth, cachedheight, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
		} else {
			g.drawRegion(cachedImage, tx, ty, cachedwidth, cachedheight, Sprite.TRANS_NONE, x, y, 0);
		}
	}

	// =================================================================================

	protected int[] decodeImage(final int iImgIndex, final int transform) {

		if ((imageData == null) || (imageData[iImgIndex] == null)) {
			return null;
		}

		// --- get the current palette
		final int[] pal = palettes[currentPalette];
		if (pal == null) {
			return null;
		}

		final int o = (iImgIndex << 1);
		final int w = imageSizes[o + 0] & 0xFF;
		final int h = imageSizes[o + 1] & 0xFF;

		// --- prepare output buffer for decoded image in ARGB format
		pixelBuf = new int[(w * h) + 10];

		if (imageFormat == fmtIndex2) {
			// --- 1 bit per pixel
			byte[] src = imageData[iImgIndex];
			int offset = 0;
			int position = 0;
			int count = w * h;

			while (position < count) {
				pixelBuf[position++] = pal[(src[offset] >> 7) & 1];
				pixelBuf[position++] = pal[(src[offset] >> 6) & 1];
				pixelBuf[position++] = pal[(src[offset] >> 5) & 1];
				pixelBuf[position++] = pal[(src[offset] >> 4) & 1];
				pixelBuf[position++] = pal[(src[offset] >> 3) & 1];
				pixelBuf[position++] = pal[(src[offset] >> 2) & 1];
				pixelBuf[position++] = pal[(src[offset] >> 1) & 1];
				pixelBuf[position++] = pal[src[offset] & 1];
				offset++;
			}
		} else if (imageFormat == fmtIndex4) {
			// --- 2 bits per pixel
			byte[] src = imageData[iImgIndex];
			int offset = 0;
			int position = 0;
			int count = w * h;

			while (position < count) {
				pixelBuf[position++] = pal[(src[offset] >> 6) & 3];
				pixelBuf[position++] = pal[(src[offset] >> 4) & 3];
				pixelBuf[position++] = pal[(src[offset] >> 2) & 3];
				pixelBuf[position++] = pal[src[offset] & 3];
				offset++;
			}
		} else if (imageFormat == fmtIndex16) {
			// --- 4 bits per pixel
			byte[] src = imageData[iImgIndex];
			int offset = 0;
			int position = 0;
			int count = w * h;

			while (position < count) {
				pixelBuf[position++] = pal[(src[offset] >> 4) & 0xF];
				pixelBuf[position++] = pal[src[offset] & 0xF];
				offset++;
			}
		} else if (imageFormat == fmtIndex256) {
			// --- 8 bits per pixel
			byte[] src = imageData[iImgIndex];
			for (int count = w * h - 1; count >= 0; count--) {
				int index = src[count] & 0xFF;
				pixelBuf[count] = pal[index];
			}
		} else if (imageFormat == fmtRle) {
			byte[] src = imageData[iImgIndex];
			// --- decompress runs of pixels
			int offset = 0;
			int position = 0;
			int count = w * h;

			// A byte above 0x7F starts a run. Its low seven bits are the length and the next byte
			// is the palette index. Otherwise the byte itself is the index of one pixel, so single
			// pixels can only use palette entries 0 to 127. Example: 0x83 0x05 gives three pixels
			// of pal[5].
			while (position < count) {
				// max 127 pixels at the time
				int pix = src[offset++] & 0xFF;
				if (pix > 0x7F) {
					// store same pixel
					int val = pal[src[offset++] & 0xFF];
					pix -= 0x80;

					while (pix-- > 0) {
						pixelBuf[position++] = val;
					}
				} else {
					// copy once every pixel
					pixelBuf[position++] = pal[pix];
				}
			}
		}

		return pixelBuf;
	}

	void setPalette(int index) {
		currentPalette = index;
	}

	int getPalette() {
		return currentPalette;
	}

	// --------------------------------------------------------------------------------
	// Text & Fonts

	int getLineSpacing() {
		return lineSpacing;
	}

	void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	void resetLineSpacing() {
		// Half the height of image 0.
		lineSpacing = (imageSizes[1] & 0xFF) >> 1;
	}

	void setTextRange(int start, int end) {
		textStart = start;
		textEnd = end;
	}

	// --------------------------------------------------------------------------------

	// hook for subclasses
	protected void onTextReset() {

	}

	/**
	 * Returns the glyph index counted from ' ', so ' ' is 0 and 'A' is 33. A character from 's'
	 * upward is drawn only through the codes listed below; any other becomes '?' (index 31).
	 */
	protected int mapCharIndex(int i) {

		// characters from 's' upwards are remapped to glyphs of the font
		if (i >= 's') {
			switch (i) {
				case 0xFF8C:
					i = 'o';
					break;
				case 0xFF92:
					i = ',';
					break;
				case 0xFF9C:
					i = 'o';
					break;
				case 0xFFA1:
					i = 'q';
					break;
				case 0xFFBF:
					i = 'p';
					break;
				case 0xFFC1:
					i = '[';
					break;

				case 0xFFC4:
				case 0xFFE4:
					i = '^';
					break;

				case 0xFFC9:
				case 0xFFE9:
					i = '_';
					break;

				case 0xFFCA:
				case 0xFFEA:
					i = 'a';
					break;

				case 0xFFCD:
				case 0xFFED:
					i = 'i';
					break;

				case 0xFFD1:
				case 0xFFF1:
					i = 'm';
					break;

				case 0xFFD3:
					i = 'e';
					break;

				case 0xFFD6:
				case 0xFFF6:
					i = 'h';
					break;

				case 0xFFDA:
					i = 'b';
					break;

				case 0xFFDC:
				case 0xFFFC:
					i = 'd';
					break;

				case 0xFFDF:
					i = 'l';
					break;
				case 0xFFE0:
					i = '\\';
					break;
				case 0xFFE1:
					i = '[';
					break;
				case 0xFFE7:
					i = 'n';
					break;
				case 0xFFE8:
					i = '`';
					break;
				case 0xFFEC:
					i = 'j';
					break;
				case 0xFFF2:
					i = 'f';
					break;
				case 0xFFF3:
					i = 'e';
					break;
				case 0xFFF4:
					i = 'g';
					break;
				case 0xFFF9:
					i = 'c';
					break;
				case 0xFFFA:
					i = 'b';
					break;
				case 0xFFFB:
					i = 'r';
					break;

				default:
					i = '?';
			}
		}

		return i - ' ';
	}

	// --------------------------------------------------------------------------------

	protected void measureText(String text) {

		maxLineWidth = 0;
		textHeight = imageSizes[1] & 0xFF;

		int li = 0; // index of line
		int pw = 0x00; // pixel width
		// A space advances by the width of image 0 plus part 0's dx plus charSpacing. A glyph
		// advances by its width minus its own part dx plus part 0's dx plus charSpacing. Example:
		// width 7, dx 1, part 0 dx 1, spacing 0 gives 7.
		int spaceWidth = (imageSizes[0 << 1] & 0xFF) + partInfos[1] + charSpacing;

		int istart = (textStart >= 0) ? textStart : 0;
		int iend = (textEnd >= 0) ? textEnd : text.length();

		if (istart > text.length()) {
			istart = text.length();
		}
		if (iend > text.length()) {
			iend = text.length();
		}

		for (int k = istart; k < iend; k++) {
			char c = text.charAt(k);
			// --- special characters
			if (c == ' ') {
				pw += spaceWidth;
			} else if (c == '\n') {
				if (pw > maxLineWidth) {
					maxLineWidth = pw;
				}

				// lineWidths is static and has 20 slots, so text is limited to 20 lines.
				// drawTextLine reads the widths measured here for alignment.
				lineWidths[li] = pw;
				li++;

				pw = 0;
				textHeight += lineSpacing + (imageSizes[1] & 0xFF);
			} else if (c < ' ') {
				switch (c) {
					// --- color marker
					case 0x01:
						// Skips the palette digit that follows a 0x01 marker; it takes no width.
						text.charAt(++k);
						break;
				}
			} else {
				// char index in image
				int ci = mapCharIndex(c);
				// add image width and left offset (to get pos. of the next char)
				pw += (imageSizes[ci << 1] & 0xFF) - partInfos[(ci << 2) + 1] + partInfos[1] + charSpacing;
			}
		}

		if (pw > maxLineWidth) {
			maxLineWidth = pw;
		}

		lineWidths[li] = pw;

		// remove last char spacing
		if (maxLineWidth > 0) {
			// Removes the trailing gap that part 0's dx added after the last glyph.
			maxLineWidth -= partInfos[1];
		}
	}

	void drawTextLine(Graphics g, String text, int x, int y, int anchor) {
		y -= partInfos[2];

		// Only these anchors need a measured layout.
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
			measureText(text);

			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= textHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= textHeight >> 1;
			}
		}

		int tx = x; // context position (x)
		int ty = y; // context position (y)
		int li = 0; // index of line
		int currentPaletteKeep = currentPalette;

		int istart = (textStart >= 0) ? textStart : 0;
		int iend = (textEnd >= 0) ? textEnd : text.length();

		if (istart > text.length()) {
			istart = text.length();
		}
		if (iend > text.length()) {
			iend = text.length();
		}

		for (int k = istart; k < iend; k++) {
			char c = text.charAt(k);
			// --- special characters
			if (c == ' ') {
				tx += (imageSizes[0 << 1] & 0xFF) + partInfos[1] + charSpacing;
			} else if (c == '\n') {
				tx = x;
				ty += lineSpacing + (imageSizes[1] & 0xFF);
				li++;
			} else if (c < ' ') {
				switch (c) {
					// --- color marker
					case 0x01:
						// 0x01 followed by a digit switches to palette (digit - '0') for the rest
						// of the line. The caller's palette is restored at the end.
						currentPalette = text.charAt(++k) - ('0');
						break;
				}
			} else {
				// char index in image
				int ci = mapCharIndex(c);
				int cx = tx; // context position (x)

				// --- horizontal alignment
				if ((anchor & Graphics.RIGHT) != 0) {
					cx -= lineWidths[li];
				} else if ((anchor & Graphics.HCENTER) != 0) {
					cx -= (lineWidths[li]) >> 1;
				}

				// Glyph ci is drawn as part ci of frame 0, untransformed.
				drawPart(g, 0, ci, cx, ty, 0, 0, 0);

				// advance by the image width
				tx += (imageSizes[ci << 1] & 0xFF) - partInfos[(ci << 2) + 1] + partInfos[1] + charSpacing;
			}
		}

		currentPalette = currentPaletteKeep;
	}

	void drawMultilineText(Graphics g, String text, int x, int y, int anchor) {
		int start = 0;

		// parse all lines and store their end indexes
		int length = text.length();
		int lines = 0;
		int[] lineEnds = new int[100];

		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '\n') {
				lineEnds[lines++] = i;
			}
		}
		// The last line ends at the text length. lineEnds holds at most 100 lines.
		lineEnds[lines++] = length;

		int lineStep = this.lineSpacing + (imageSizes[1] & 0xFF);

		// --- compute y offset
		if ((anchor & Graphics.BOTTOM) != 0) {
			// Example: 3 lines, spacing 2 and glyph height 10 give a step of 12, so a bottom
			// anchor lifts the first line by 24. drawTextLine then shifts each line by its own
			// height as well.
			y -= lineStep * (lines - 1);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= (lineStep * (lines - 1)) >> 1;
		}

		for (int i = 0; i < lines; i++) {
			// restrict text for one line and render
			start = (i > 0) ? lineEnds[i - 1] + 1 : 0;
			// textStart and textEnd are static, so this limits text on every sheet until they are
			// reset to -1 below.
			textStart = start;

			textEnd = lineEnds[i];

			drawTextLine(g, text, x, y + i * lineStep, anchor);
		}

		textStart = -1;
		textEnd = -1;
	}

	/**
	 * Breaks lines by writing '\n' over a space in a copy of the text, so the length never
	 * changes. Widths use the same advance as measureText. A word wider than the line gets its
	 * break at the first space after it.
	 */
	String wrapText(String text, int width) {

		if (text == null) {
			return null;
		}
		char[] textArr = text.toCharArray();

		int pw = 0; // current pixel width of line
		int si = 0; // index of space character
		boolean hasSpace = false; // was any space in a word

		int length = text.length();

		for (int j = 0; j < length; j++) {
			char ch = textArr[j];
			if (ch < ' ') {
				switch (ch) {
					// --- color marker
					case 0x01:
						j++;
						break;
					case '\n':
						pw = 0;
						si = j;
						break;

				}
			} else {
				if (ch == ' ') {
					hasSpace = true;
					si = j;
					// measureText gives a space part 0's dx more than the glyph advance below.
					pw += partInfos[1];
				}
				int ci = mapCharIndex(ch);
				pw += (imageSizes[ci << 1] & 255) - partInfos[(ci << 2) + 1] + partInfos[1] + charSpacing;
				if (pw > width) {

					if (!hasSpace) {
						while ((j < length) && (textArr[j] != ' ')) {
							j++;
						}
						// break after the overlong word
						si = j;
					}
					// A word that runs to the end of the text is left unbroken.
					if (j >= length) {
						break;
					}
					textArr[si] = '\n';
					// Scanning resumes just after the new break with the width reset.
					j = si;
					pw = 0;
					hasSpace = false;
				}
			}
		}
		return new String(textArr);
	}
}

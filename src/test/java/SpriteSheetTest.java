import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * SpriteSheet loads the medium font from the classpath as the game does (also from a stream that
 * reads in pieces), draws a glyph of it, and clips a vertically flipped image.
 */
public class SpriteSheetTest extends MidpTestBase {

	static final int W = 40, H = 24, BG = 0x000000;

	/** Draws "A" at (10, 8) in palette 0 on black and returns the pixels. */
	static int[] drawA(SpriteSheet font) {
		Image image = Image.createImage(W, H);
		Graphics g = image.getGraphics();
		g.setColor(BG);
		g.fillRect(0, 0, W, H);
		font.drawTextLine(g, "A", 10, 8, 0);
		int[] rgb = new int[W * H];
		image.getRGB(rgb, 0, W, 0, 0, W, H);
		return rgb;
	}

	@Test
	public void drawsAGlyphWithinItsImageSize() {
		SpriteSheet font = new SpriteSheet("/font_middle");
		int[] plain = drawA(font);

		// The glyph's image, as drawTextLine picks it: part 'A' of frame 0.
		int part = (font.partIndices[0] + font.mapCharIndex('A')) << 2;
		int img = (font.partInfos[part] & 0xFF) | ((font.partInfos[part + 3] & 0xC0) << 2);
		int w = font.imageSizes[img << 1] & 0xFF, h = font.imageSizes[(img << 1) + 1] & 0xFF;

		int minX = W, minY = H, maxX = -1, maxY = -1;
		for (int i = 0; i < plain.length; i++) {
			if ((plain[i] & 0xFFFFFF) != BG) {
				minX = Math.min(minX, i % W);
				maxX = Math.max(maxX, i % W);
				minY = Math.min(minY, i / W);
				maxY = Math.max(maxY, i / W);
			}
		}
		assertTrue("glyph A drew no pixel", maxX >= 0);
		assertTrue("drawn area " + (maxX - minX + 1) + "x" + (maxY - minY + 1) + " exceeds image " + w + "x" + h,
				maxX - minX < w && maxY - minY < h);

		// The cached images (as built for the game's other sheets) draw the same pixels.
		font.buildCacheImages(0, 0, -1, -1);
		assertArrayEquals(plain, drawA(font));
	}

	/** Draws image 0 flipped vertically at (10, 8) with the clip rows top to bottom, and returns those rows. */
	static int[] drawFlipped(SpriteSheet sheet, int top, int bottom) {
		Image image = Image.createImage(W, H);
		Graphics g = image.getGraphics();
		g.setColor(BG);
		g.fillRect(0, 0, W, H);
		g.setClip(0, top, W, bottom - top);
		sheet.drawImage(g, 0, 10, 8, SpriteSheet.flipY);
		int[] rgb = new int[W * (bottom - top)];
		image.getRGB(rgb, 0, W, 0, top, W, bottom - top);
		return rgb;
	}

	@Test
	public void clippedFlippedImageShowsTheRowsItShowsUnclipped() {
		// One 8-bit image, 1x4 pixels, a different color in each row.
		SpriteSheet sheet = new SpriteSheet();
		sheet.imageSizes = new byte[] { 1, 4 };
		sheet.imageData = new byte[][] { { 0, 1, 2, 3 } };
		sheet.palettes = new int[][] { { 0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF } };
		sheet.imageFormat = SpriteSheet.fmtIndex256;
		int[] whole = drawFlipped(sheet, 0, H);
		assertArrayEquals("clipped at top", Arrays.copyOfRange(whole, W * 10, W * H), drawFlipped(sheet, 10, H));
		assertArrayEquals("clipped at bottom", Arrays.copyOf(whole, W * 10), drawFlipped(sheet, 0, 10));
	}

	@Test
	public void loadsFromAStreamThatReadsInSmallPieces() throws Exception {
		// A loader with its own SpriteSheet class, whose resource streams return at most 100 bytes a read.
		URL classes = SpriteSheet.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.equals("SpriteSheet") ? findClass(name) : super.loadClass(name, resolve);
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		Class<?> sheetClass = loader.loadClass("SpriteSheet");
		java.lang.reflect.Constructor<?> make = sheetClass.getDeclaredConstructor(String.class);
		make.setAccessible(true);
		java.lang.reflect.Field images = sheetClass.getDeclaredField("imageData");
		images.setAccessible(true);
		assertTrue(Arrays.deepEquals(new SpriteSheet("/font_middle").imageData,
				(Object[]) images.get(make.newInstance("/font_middle"))));
	}
}

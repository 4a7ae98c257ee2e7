import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** SpriteSheet loads the medium font from the classpath as the game does and draws a glyph of it. */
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
}

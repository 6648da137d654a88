package com.fenvetra.jlink;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetafileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/**
	 * Writes each value as a little-endian 16-bit word: 0x1234 gives 0x34, 0x12, and -40 gives its
	 * low 16 two's-complement bits.
	 */
	private void words(int... ws) {
		for (int w : ws) {
			bytes.write(w & 0xFF);
			bytes.write((w >> 8) & 0xFF);
		}
	}
	private void record(int function, int... params) {
		// The size counts words: a 2-word size, a function word and the parameters. For example,
		// the window-extent record is 3 + 2 = 5 words.
		words(3 + params.length, 0, function);
		words(params);
	}

	/**
	 * A placeable metafile, logical window 200 x 100 at 144 dpi: a red filled square, a blue polyline
	 * 3 units wide, and "Hi" in green (0,160,80) with a 40-unit font. Standard layout: COLORREF bytes R,G,B,0,
	 * window extent y before x.
	 */
	private MemoryMetafile metafile(int key) throws Exception {
		// The key goes low word first, then high word.
		words(key & 0xFFFF, key >>> 16, 0, 0, 0, 200, 100, 144, 0, 0, 0);
		words(1, 9, 0x300, 0, 0, 3, 0, 0, 0);
		record(0x20C, 100, 200);                          // window extent y, x
		record(0x2FA, 0, 3, 0, 0x0000, 0x00FF);           // pen: width 3, blue
		record(0x2FC, 0, 0x00FF, 0, 0);                   // brush: solid red
		// The face name is packed two characters to a word, low byte first, and ends with a 0
		// word.
		record(0x2FB, -40, 0, 0, 0, 700, 0, 0, 0, 0,      // font: height -40, bold, "Dialog"
			'D' | 'i' << 8, 'a' | 'l' << 8, 'o' | 'g' << 8, 0);
		// The colour is 0x0050A000. The low word 0xA000 gives R 0 and G 160, and the high word
		// gives B 80.
		record(0x209, 0xA000, 0x50);                       // text color (0,160,80)
		record(0x12D, 0);
		record(0x12D, 1);
		record(0x12D, 2);
		record(0x324, 4, 10, 10, 90, 10, 90, 90, 10, 90);  // polygon
		record(0x325, 2, 110, 50, 190, 50);                // polyline
		record(0x521, 2, 'H' | 'i' << 8, 80, 110);         // text out at y 80, x 110
		// A record with function 0 and no parameters ends the list.
		record(0);
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes.toByteArray());
		return new MemoryMetafile(f);
	}

	private static BufferedImage play(Metafile m, boolean offscreen) throws Exception {
		BufferedImage img = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The white checks below rely on the rectangle being cleared in this colour. A new
		// TYPE_INT_RGB image starts black.
		g.setBackground(Color.WHITE);
		m.play(offscreen ? new JLinkOffscreenImage(img).getGraphics() : g, new Rectangle(0, 0, 400, 100));
		return img;
	}

	@Test
	public void playsShapesTextAndObjectsScaledToTheRectangle() throws Exception {
		MemoryMetafile m = metafile(0x9AC6CDD7);
		// 100 x 50 is the 200 x 100 box scaled by 72/144.
		assertEquals(new Dimension(100, 50), m.getIntendedSize());
		BufferedImage img = play(m, false);
		// x scales by 400/200, y by 100/100
		assertEquals(Color.RED.getRGB(), img.getRGB(100, 50));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(190, 50));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(300, 51));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(300, 55));
		int green = new Color(0, 160, 80).getRGB();
		int top = 100;
		for (int x = 220; x < 320; x++) {
			for (int y = 0; y < 100; y++) {
				if (img.getRGB(x, y) == green) {
					top = Math.min(top, y);
				}
			}
		}
		// a 40-unit font reaches well above the baseline at 80
		assertTrue("text top " + top, top < 60);
		// played again, the picture is the same
		assertEquals(Color.RED.getRGB(), play(m, false).getRGB(100, 50));
	}

	@Test
	public void playsThroughAnOffscreenImage() throws Exception {
		BufferedImage img = play(metafile(0x9AC6CDD7), true);
		assertEquals(Color.RED.getRGB(), img.getRGB(100, 50));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(300, 51));
	}

	@Test
	public void badKeyIsInvalid() throws Exception {
		// Construction does not reject the key; play and getIntendedSize do.
		MemoryMetafile m = metafile(0x12345678);
		try {
			m.play(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics(), new Rectangle(0, 0, 10, 10));
			fail();
		} catch (InvalidMetafileException e) {
			// expected
		}
		try {
			m.getIntendedSize();
			fail();
		} catch (InvalidMetafileException e) {
			// expected
		}
	}
}

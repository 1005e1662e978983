/*
 * Checks the AWT draw context on an image: fills and outlines in palette colours, hidden lines, a
 * clip stack, font size in pixels, text colour and wrapping. It also checks that a released
 * context comes back from the factory as the same object.
 */
package com.f1j.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assert.assertSame;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.swing.JBook;
import com.seldelor.util.TextBuffer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.Test;

public class GraphicsContextTest
{
	// needs a display: CI runs the tests under xvfb-run
	@Before
	public void needsDisplay()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	/**
	 * Builds a BoundsSink from position and size in one call.
	 */
	private static BoundsSink box(int x, int y, int w, int h)
	{
		BoundsSink b = new BoundsSink();
		b.setBounds(x, y, w, h);
		return b;
	}

	/**
	 * Scans [x1, x2) by [y1, y2) for a pixel equal to rgb.
	 */
	private static boolean has(BufferedImage img, int rgb, int x1, int y1, int x2, int y2)
	{
		for (int x = x1; x < x2; x++)
			for (int y = y1; y < y2; y++)
				if (img.getRGB(x, y) == rgb)
					return true;
		return false;
	}

	@Test
	public void drawsInPaletteColoursAndKeepsItsState()
	{
		BufferedImage img = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
		JBook book = new JBook();
		Adapter ad = (Adapter) book.getAdapter();
		DrawContext dc = AwtFactory.getInstance().acquireContext(book, img.createGraphics(), ad, true, ad.getGroup());
		// Palette indexes 1, 2 and 4 are read back as pixel values so that the asserts compare
		// with what the context draws.
		int white = ad.getColor(1).getRGB();
		int red = ad.getColor(2).getRGB();
		int blue = ad.getColor(4).getRGB();

		dc.setValue(new CellValue(1, 1, 0, false));
		// The whole image is filled first so that undrawn pixels compare equal to white.
		dc.fillRect(0, 0, 120, 100);
		dc.setValue(new CellValue(1, 2, 0, false));
		dc.fillRect(10, 10, 20, 20);
		// The second CellValue argument picks the fill colour; index 2 gives red.
		assertEquals(red, img.getRGB(15, 15));
		assertEquals(red, img.getRGB(29, 29));
		// fillRect covers 10..29, so (29, 29) is red and (30, 30) keeps the white fill.
		assertEquals(white, img.getRGB(30, 30));

		// an outline of width 10 covers 40..49
		dc.applyCursor(0, 4);
		dc.drawRect(40, 10, 10, 10);
		assertEquals(blue, img.getRGB(49, 15));
		assertEquals(white, img.getRGB(50, 15));
		dc.drawLine(0, 50, 119, 50);
		assertEquals(blue, img.getRGB(60, 50));

		// a hidden line draws nothing
		dc.setCursor(new CellCursor(255, 2, 0, false));
		dc.drawLine(0, 60, 119, 60);
		assertEquals(white, img.getRGB(60, 60));

		// the clip stack
		BoundsSink clip = dc.currentClip();
		// With no clip pushed, the clip spans -32000 to 32000, far past the image.
		assertEquals(-32000, clip.x);
		assertEquals(64000, clip.width);
		dc.pushClip();
		dc.clipRect(0, 0, 10, 10);
		dc.fillRect(0, 70, 20, 20);
		// The fill at y 70..89 is outside the 10 by 10 clip, so nothing is drawn.
		assertEquals(white, img.getRGB(5, 75));
		dc.popClip();
		assertEquals(-32000, dc.currentClip().y);
		// After popClip the same fill is drawn again, in the fill colour still set from earlier.
		dc.fillRect(0, 70, 20, 20);
		assertEquals(red, img.getRGB(5, 75));

		// 10 points at 96 dpi are 13 pixels; text takes the text colour
		dc.setFont(new FontSpec("SansSerif", 200, false, false), 100, 96);
		// The size 200 is in twentieths of a point, giving 10 points; 10 * 96 / 72 = 13.3, which
		// rounds down to 13.
		assertEquals(13, ((Graphics) dc.getNativeContext()).getFont().getSize());
		dc.setTextColor(4);
		dc.drawChars("WWW".toCharArray(), 0, 3, 60, 95);
		boolean blueText = false;
		for (int x = 60; x < 60 + dc.stringWidth("WWW"); x++)
			for (int y = 95 - dc.getAscent(); y < 95; y++)
				blueText |= img.getRGB(x, y) == blue;
		assertEquals(true, blueText);
		// text in a box is broken at spaces to fit its width
		dc.setTextColor(2);
		// The box is as wide as "WW ", so the second word must go onto a second line.
		dc.drawText(new TextBuffer("WW WW"), box(60, 0, dc.stringWidth("WW "), 40), 0);
		assertEquals(true, has(img, red, 60, 0, 120, dc.getLineHeight()));
		assertEquals(true, has(img, red, 60, dc.getLineHeight(), 120, 2 * dc.getLineHeight()));

		AwtFactory.getInstance().releaseContext(dc);
		// A context released to the factory is handed back when acquired again.
		DrawContext again = AwtFactory.getInstance().acquireContext(book, img.createGraphics(), ad, true, ad.getGroup());
		assertSame(dc, again);
		AwtFactory.getInstance().releaseContext(again);
	}
}

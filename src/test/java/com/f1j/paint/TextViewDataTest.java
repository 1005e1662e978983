package com.f1j.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.awt.Adapter;
import com.f1j.swing.JBook;
import com.seldelor.util.TextBuffer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.Test;

public class TextViewDataTest
{
	// needs a display: CI runs the tests under xvfb-run
	@Before
	public void needsDisplay()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	// whether a row band of the image holds any pixel that is not white
	private static boolean inked(BufferedImage img, int y1, int y2)
	{
		for (int y = y1; y < y2; y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
					return true;
		return false;
	}

	@Test
	public void wrapsAfterAFirstWordWiderThanTheBox()
	{
		BufferedImage img = new BufferedImage(40, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 100);
		JBook book = new JBook();
		Adapter ad = (Adapter) book.getAdapter();
		DrawContext dc = ad.getDC(book, g, true);

		// the text's only run is in this font
		dc.setFont(TextRuns.defaultFont);
		int line = dc.getLineHeight();
		RichText text = new RichText();
		text.setWordWrap(true);
		text.setText("Extraordinarily long words");
		new TextViewData(text).paint(dc, 0, 0, 40, 100);

		// a wrapped label laid out by the context itself takes three lines too
		TextAttributes attrs = new TextAttributes();
		attrs.setWordWrap(true);
		BoundsSink box = new BoundsSink();
		box.setBounds(0, 0, 40, 100);
		dc.formatText(new TextBuffer("Extraordinarily long words"), box, attrs, 0);
		ad.release(dc);
		assertEquals(3 * line, box.height);

		assertTrue(inked(img, 0, line));
		// the words after the wide one go on the next lines, not onto the first
		assertTrue(inked(img, line, 2 * line));
		assertTrue(inked(img, 2 * line, 3 * line));
	}
}

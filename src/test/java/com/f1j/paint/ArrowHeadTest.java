package com.f1j.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.awt.Adapter;
import com.f1j.swing.JBook;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.Test;

public class ArrowHeadTest
{
	// needs a display: CI runs the tests under xvfb-run
	@Before
	public void needsDisplay()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	@Test
	public void drawsATriangleHeadInTheLineColour()
	{
		BufferedImage img = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
		JBook book = new JBook();
		Adapter ad = (Adapter) book.getAdapter();
		DrawContext dc = ad.getDC(book, img.createGraphics(), true);
		dc.applyRow(1);
		dc.fillRect(0, 0, 120, 100);
		dc.applyCursor(0, 2);
		dc.applyRow(5);

		ArrowHead head = new ArrowHead();
		head.setHeadType((short) 2);
		head.setWidth((short) 2);
		head.setLength((short) 2);
		Insets2 ext = new Insets2();
		head.computeBounds(dc, 10, 80, 100, 80, ext);
		head.draw(dc, 10, 80, 100, 80);

		// 210 twips at 96 dpi are 14 pixels: the head reaches 7 above and below the line
		// (buildPoints rounds a wing lying up or left one pixel further: 8)
		assertTrue(ext.top == 7 || ext.top == 8);
		assertEquals(7, ext.bottom);
		assertEquals(0, ext.left);
		assertEquals(0, ext.right);
		int red = ad.getColor(2).getRGB();
		assertEquals(red, img.getRGB(95, 80));
		assertEquals(red, img.getRGB(97, 79));
		assertEquals(ad.getColor(1).getRGB(), img.getRGB(80, 80));
		assertEquals(ad.getColor(1).getRGB(), img.getRGB(95, 70));
		// the line and fill of the context are given back
		assertEquals(2, dc.getCursor().getRow());
		assertEquals(5, dc.getValue().getRow());
		ad.release(dc);
	}
}

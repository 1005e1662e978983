package com.f1j.spreadsheet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.f1j.awt.Adapter;
import com.f1j.awt.AwtFactory;
import com.f1j.paint.Insets2;
import com.f1j.swing.JBook;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Places of objects in columns and rows converted from and to the pixels of a view.
 */
public class DrawContextTest
{
	@Test(timeout = 20000)
	public void pixelsPastHiddenColumnsAndRowsFallInTheNextVisibleOnes()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		JBook component = new JBook();
		Adapter adapter = (Adapter) component.getAdapter();
		com.f1j.paint.DrawContext g = AwtFactory.getInstance().acquireContext(component, new BufferedImage(300, 160, BufferedImage.TYPE_INT_RGB).createGraphics(), adapter, true, adapter.getGroup());
		SheetImpl sheet = component.getBook().sheets[0];
		sheet.colInfo.setSize(1, 1, 0);
		sheet.setRowHeight(1, 0);
		DrawContext dc = new DrawContext(sheet, g);
		PosRect rect = new PosRect();
		rect.set(2.5, 2.5, 3.5, 3.5);
		Insets2 box = new Insets2();
		dc.toBounds(rect, box);
		PosRect back = new PosRect();
		dc.fillRect(back, box.left, box.top, box.right, box.bottom);
		assertEquals(2.5, back.x1, 0.1);
		assertEquals(2.5, back.y1, 0.1);
		assertEquals(3.5, back.x2, 0.1);
		assertEquals(3.5, back.y2, 0.1);

		// every column and row past the last visible ones is hidden: the search ends there
		sheet.colInfo.setSize(4, 32767, 0);
		sheet.rowInfo.setSize(4, 1073741823, 0);
		dc.fillRect(back, box.right + 200, box.bottom + 200, box.right + 300, box.bottom + 300);
		assertTrue(back.x1 >= 4);
		assertTrue(back.y1 >= 4);
	}
}

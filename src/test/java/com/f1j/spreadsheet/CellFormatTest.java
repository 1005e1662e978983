/*
 * Takes a cell format from a freshly initialized book and checks four things: its number format
 * code and type, how the book's default General format renders a plain number, that a refused
 * format code leaves the current thread not owning the book's group, and that stacked alignment
 * comes back out after readAlignment and writeAlignmentTo. Each test builds its own book, so no
 * state is shared between tests.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;

import com.seldelor.util.Group;

import org.junit.Test;

public class CellFormatTest
{
	@Test
	public void mergesAttributesAndKeepsTheNumberFormat() throws Exception
	{
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		CellFormat format = book.getCellFormat(0, 0, 0, 0, 1, 1);
		assertTrue(format.isDefined((short) 0));
		// the book's default format is General
		assertEquals("General", format.getValueFormat());
		com.seldelor.util.FormatBuffer shown = new com.seldelor.util.FormatBuffer();
		com.seldelor.util.NumberValue number = new com.seldelor.util.NumberValue();
		number.setNumber(1234.5);
		// This formats through the book's default number format directly rather than through the
		// cell format, writing into the FormatBuffer; General keeps 1234.5 as written.
		book.getDefaultFormat().numberFormat.formatValue(book.getGroup(), number, shown);
		assertEquals("1234.5", shown.toString());
		format.setValueFormat("0.00");
		assertEquals("0.00", format.getValueFormat());
		assertEquals(1, format.getValueFormatType());
		format.applyValueFormat(new com.seldelor.util.ValueFormat(1, false));
		assertFalse(format.isDefined((short) 16));
	}

	@Test
	public void aRefusedFormatCodeLeavesTheBookUnlocked() throws Exception
	{
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		CellFormat format = book.getCellFormat(0, 0, 0, 0, 0, 0);
		// Checked before and after each refused call: a setter that throws must not leave the
		// current thread owning the group.
		assertFalse(book.getGroup().isCurrentThreadOwner());
		try
		{
			format.setValueFormat("\"abc");
			fail("an open quote is refused");
		}
		catch (com.seldelor.util.F1Exception expected)
		{
		}
		assertFalse(book.getGroup().isCurrentThreadOwner());
		try
		{
			format.setValueFormatLocal("[Red");
			fail("an open bracket is refused");
		}
		catch (com.seldelor.util.F1Exception expected)
		{
		}
		assertFalse(book.getGroup().isCurrentThreadOwner());
	}

	@Test
	public void readsAndWritesStackedAlignment() throws Exception
	{
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		CellFormat format = book.getCellFormat(0, 0, 0, 0, 0, 0);
		com.f1j.paint.AlignmentSpec in = new com.f1j.paint.AlignmentSpec();
		in.setStacked(true);
		in.setWrap(true);
		format.readAlignment(in);
		assertTrue(format.isWordWrap());
		com.f1j.paint.AlignmentSpec out = new com.f1j.paint.AlignmentSpec();
		format.writeAlignmentTo(out);
		assertTrue(out.isStacked());
	}
}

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
		format.setValueFormat("0.00");
		assertEquals("0.00", format.getValueFormat());
		assertEquals(1, format.getValueFormatType());
		format.applyValueFormat(new com.seldelor.util.ValueFormat(1, false));
		assertFalse(format.isDefined((short) 16));
	}
}

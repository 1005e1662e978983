/*
 * Feeds two fixed-width lines from an in-memory byte stream through the positional text handler
 * into a range anchored at the top-left cell. The positions act as cut offsets whatever their
 * order. For example, "abc1234xyz" splits at 3 and 7 into abc, 1234 and xyz.
 */
package com.f1j.data.handler;

import static org.junit.Assert.*;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.InputStream;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.Group;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Fixed-width text from an InputStream source into a data range of a real book.
 */
public class PositionalTextTest
{
	@Test
	public void lineIsCutAtTheDataPositions() throws Exception
	{
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		SheetImpl sheet = (SheetImpl) book.getSheet(0);
		InputStream source = (InputStream) book.getDataSourceCollection().factory("fixed", DataSourceCollection.kInputStream);
		source.setInputStream(new ByteArrayInputStream("abc1234xyz\r\ndef 567uvw\r\n".getBytes("UTF-8")));
		source.setDataHandler(Handler.kPositionalText);
		PositionalText handler = (PositionalText) source.getDataHandler();
		// The array holds 7 before 3, yet the cuts fall at offset 3 and then 7.
		handler.setDataPositions(new int[] { 7, 3 });
		// Column 1 is formatted as a number, so the field " 567" of the second line, with its
		// leading space, becomes 567.
		handler.setColumnDataFormat(1, Text.kNumber);
		handler.setColumnName(2, "Tail");
		source.registerDataRangeListener(sheet.getDataRangeCollection().factory("Fixed", 0, 0));
		book.getDataSourceCollection().refresh(source);

		// names for columns 0 to 2 take row 0, the last over its data
		assertEquals("Tail", sheet.getText(0, 2));
		assertEquals("abc", sheet.getText(1, 0));
		assertEquals(1234, sheet.getCell(1, 1).value, 0);
		assertEquals("xyz", sheet.getText(1, 2));
		assertEquals("def", sheet.getText(2, 0));
		assertEquals(567, sheet.getCell(2, 1).value, 0);
		assertEquals("uvw", sheet.getText(2, 2));
	}
}

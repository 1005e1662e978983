/*
 * Writes a three-line CSV file to a temporary folder and points a File source with the delimited
 * text handler at it. The source is bound to a range named Sales anchored at row 0, column 1 of
 * the first sheet. Each test sets the handler's start row, column names, formats or line limit,
 * refreshes through the book's source collection, and reads the cells back. Names take row 0 and
 * imported lines start at row 1.
 */
package com.f1j.data.handler;

import static org.junit.Assert.*;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.File;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.Group;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Delimited text from a File source into a data range of a real book.
 */
public class DelimitedTextTest
{
	/**
	 * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BookImpl book;
	private SheetImpl sheet;
	private DelimitedText handler;
	private File source;

	@Before
	public void setUp() throws Exception
	{
		book = new BookImpl(new Group());
		book.initBook();
		sheet = (SheetImpl) book.getSheet(0);
		java.io.File csv = folder.newFile("sales.csv");
		Files.write(csv.toPath(), "name,qty,price,date\r\n\"Smith, J\",3,1.5,12/31/1999\r\nLee,,2,1/2/2000\r\n".getBytes("UTF-8"));
		source = (File) book.getDataSourceCollection().factory("sales", DataSourceCollection.kFile);
		source.setFilePath(csv.getPath());
		source.setDataHandler(Handler.kDelimitedText);
		handler = (DelimitedText) source.getDataHandler();
		handler.setDelimiter(',');
		// With the quote as qualifier, "Smith, J" stays one field despite its comma.
		handler.setTextQualifier('"');
		// factory takes the column before the row, so the anchor is column 1, row 0.
		source.registerDataRangeListener(sheet.getDataRangeCollection().factory("Sales", 1, 0));
	}

	@Test
	public void rowsFromTheStartRowGoIntoTheRangeUnderTheColumnNames() throws Exception
	{
		// Start row 2 skips the file's header line, so the first line written is Smith's.
		handler.setStartRow(2);
		handler.setColumnName(0, "Name");
		handler.setColumnName(1, "Qty");
		handler.setColumnDataFormat(1, Text.kText);
		handler.setColumnName(2, "Price");
		handler.setColumnDataFormat(3, Text.kDateMDY);
		book.getDataSourceCollection().refresh(source);

		assertEquals("Name", sheet.getText(0, 1));
		assertEquals("Price", sheet.getText(0, 3));
		assertEquals("Smith, J", sheet.getText(1, 1));
		assertEquals(2, sheet.getCell(1, 2).type);	// "3" kept as text
		assertEquals(1.5, sheet.getCell(1, 3).value, 0);
		assertEquals("12/31/1999", sheet.getText(1, 4));
		assertEquals("Lee", sheet.getText(2, 1));
		assertNull(sheet.getCell(2, 2));
		assertEquals(2, sheet.getCell(2, 3).value, 0);
		// Only two data lines follow the header, so row 3 stays empty.
		assertNull(sheet.getCell(3, 1));

		// the range's name covers what was written
		sheet.setEntry(5, 0, "=SUM(Sales)");
		// 3.5 is the two prices, 1.5 plus 2; the qty 3 was stored as a text cell, which SUM passes
		// by.
		book.checkRecalc();
		assertEquals(3.5, sheet.getCell(5, 0).value, 0);
	}

	@Test
	public void columnNamesStandOverTheirData() throws Exception
	{
		handler.setColumnName(0, "Name");
		handler.setColumnDataFormat(1, Text.kSkip);
		handler.setColumnName(3, "Date");
		// With no start row set, the file's own header line is imported as the first data row;
		// skipping qty shifts price to sheet column 2 and date to column 3.
		book.getDataSourceCollection().refresh(source);

		// qty is skipped, price has no name, and date's name is written though only three columns are defined
		assertEquals("Name", sheet.getText(0, 1));
		assertNull(sheet.getCell(0, 2));
		assertEquals("Date", sheet.getText(0, 3));
		assertEquals("name", sheet.getText(1, 1));
		assertEquals("price", sheet.getText(1, 2));
		assertEquals("date", sheet.getText(1, 3));
	}

	@Test
	public void lineLimitCountsTheLinesImported() throws Exception
	{
		// The limit of 2 takes the header line and the Smith line, so the Lee line never reaches
		// row 2.
		handler.setLineLimit(2);
		book.getDataSourceCollection().refresh(source);
		assertEquals("name", sheet.getText(0, 1));
		assertEquals(3, sheet.getCell(1, 2).value, 0);
		assertNull(sheet.getCell(2, 1));
	}
}

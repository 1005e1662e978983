/*
 * Parses a two-order XML text into a DOM, hands it to a DOM source from the book's source
 * collection, and refreshes it into a data range at the sheet's top-left cell. The header row is
 * the union of the orders' child element names, in order of first appearance. Each order fills one
 * row, and a field an order lacks gets no cell.
 */
package com.f1j.data.adapter;

import static org.junit.Assert.*;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.DOM;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.Group;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * XML from a DOM source, through the adapter that the book's source collection loads.
 */
public class XMLAdapterTest
{
	@Test
	public void documentRowsAndFieldsBecomeCells() throws Exception
	{
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		SheetImpl sheet = (SheetImpl) book.getSheet(0);
		DataSourceCollection sources = book.getDataSourceCollection();
		assertTrue(sources.getAdapter() instanceof XMLAdapter);
		DOM dom = (DOM) sources.factory("orders", DataSourceCollection.kDOM);
		dom.setDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
			"<orders><order><id>1</id><customer>Al</customer></order>\n<order><id>2</id><note>late</note></order></orders>"))));
		// The range is anchored at row 0, column 0, so the names take row 0 and the first order
		// row 1.
		dom.registerDataRangeListener(sheet.getDataRangeCollection().factory("Orders", 0, 0));
		sources.refresh(dom);

		assertEquals("id customer note", sheet.getText(0, 0) + " " + sheet.getText(0, 1) + " " + sheet.getText(0, 2));
		// The id text "1" arrives as a number cell, while customer stays text.
		assertEquals(1, sheet.getCell(1, 0).value, 0);
		assertEquals("Al", sheet.getText(1, 1));
		// The first order has no note and the second no customer, so neither cell is ever created.
		assertNull(sheet.getCell(1, 2));
		assertEquals(2, sheet.getCell(2, 0).value, 0);
		assertNull(sheet.getCell(2, 1));
		assertEquals("late", sheet.getText(2, 2));
	}
}

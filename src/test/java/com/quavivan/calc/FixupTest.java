package com.quavivan.calc;

import static org.junit.Assert.*;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;

import org.junit.Before;
import org.junit.Test;

/**
 * References after rows are inserted or deleted, a sheet is deleted, or a name is defined again.
 * The book model has no row or sheet operations yet, so each test does the book's part itself
 * (moves the cells, drops the sheet) and then calls the engine entry point the book would call.
 */
public class FixupTest
{
	private static final int LAST_ROW = 1073741823;
	private static final int LAST_COL = 32767;

	private BookImpl book;
	private SheetImpl sheet;
	private CalcEngine engine;

	@Before
	public void setUp() throws F1Exception
	{
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		sheet = book.sheets[0];
		engine = (CalcEngine) book.getCalcEngine();
		for (int row = 4; row < 7; row++)
			sheet.setEntry(row, 0, String.valueOf(row - 3));
	}

	private String formula(SheetImpl on, int row, int col)
	{
		return engine.unparse(on.getCell(row, col).getFormula(), book, on, row, col, book.getLocale()).toString();
	}

	@Test
	public void insertedRowsMoveReferences() throws Exception
	{
		sheet.setEntry(0, 2, "=SUM(A5:A7)");
		sheet.setEntry(1, 2, "=$A$6*2");
		engine.recalc(book, false, true);
		// one row inserted above row 5: the cells of A5:A7 go down to A6:A8
		for (int row = 6; row >= 4; row--)
			sheet.setEntry(row + 1, 0, sheet.getText(row, 0));
		sheet.setEntry(4, 0, "");
		engine.fixup(book, 0, 4, 0, 0, LAST_ROW, LAST_COL, book, 0, 5, 0, 0, LAST_ROW, LAST_COL, 0, null);
		engine.recalc(book, false, true);
		assertEquals("SUM(A6:A8)", formula(sheet, 0, 2));
		assertEquals("6", sheet.getText(0, 2));
		assertEquals("$A$7*2", formula(sheet, 1, 2));
		assertEquals("4", sheet.getText(1, 2));
	}

	@Test
	public void deletedCellsBecomeRefErrors() throws Exception
	{
		sheet.setEntry(0, 2, "=A6*2");
		sheet.setEntry(1, 2, "=SUM(A5:A7)");
		engine.recalc(book, false, true);
		// row 6 deleted: A7 comes up to A6
		sheet.setEntry(5, 0, sheet.getText(6, 0));
		sheet.setEntry(6, 0, "");
		engine.fixup(book, 0, 6, 0, 0, LAST_ROW, LAST_COL, book, 0, 5, 0, 0, LAST_ROW, LAST_COL, 0x1, null);
		engine.recalc(book, false, true);
		assertEquals("#REF!*2", formula(sheet, 0, 2));
		assertEquals("#REF!", sheet.getText(0, 2));
		assertEquals("SUM(A5:A6)", formula(sheet, 1, 2));
		assertEquals("4", sheet.getText(1, 2));
	}

	@Test
	public void deletedSheetBecomesRefError() throws Exception
	{
		book.insertSheets(1, 3);
		for (int i = 1; i < 4; i++)
			book.sheets[i].setEntry(0, 0, String.valueOf(10 * i));
		sheet.setEntry(0, 2, "=Sheet2!A1");
		sheet.setEntry(1, 2, "=Sheet3!A1");
		sheet.setEntry(2, 2, "=SUM(Sheet2:Sheet4!A1)");
		engine.recalc(book, false, true);
		// Sheet2 deleted; the later sheets move down one place
		book.sheets = new SheetImpl[] { sheet, book.sheets[2], book.sheets[3] };
		engine.fixupSheets(book, 1, 1, -1, null);
		book.needsFullRecalc = true;
		engine.invalidateOrder(book);
		engine.recalc(book, false, true);
		assertEquals("#REF!A1", formula(sheet, 0, 2));
		assertEquals("#REF!", sheet.getText(0, 2));
		assertEquals("Sheet3!A1", formula(sheet, 1, 2));
		assertEquals("20", sheet.getText(1, 2));
		assertEquals("SUM(Sheet3:Sheet4!A1)", formula(sheet, 2, 2));
		assertEquals("50", sheet.getText(2, 2));
	}

	@Test
	public void sheetNameTakesOverFromBookName() throws Exception
	{
		book.insertSheets(1, 1);
		SheetImpl sheet2 = book.sheets[1];
		sheet.setEntry(0, 0, "2");
		sheet.setEntry(0, 1, "5");
		book.defineName(null, "Sheet1!$A$1", 0, 0, "rate", null, book.getLocale());
		sheet.setEntry(2, 2, "=rate*10");
		sheet2.setEntry(2, 2, "=rate*10");
		engine.recalc(book, false, true);
		assertEquals("20", sheet.getText(2, 2));
		// defineName calls fixupRefsTo for the book's name that Sheet1's own name now hides
		book.defineName(sheet, "Sheet1!$B$1", 0, 0, "rate", null, book.getLocale());
		engine.recalc(book, false, true);
		assertEquals("rate*10", formula(sheet, 2, 2));
		assertEquals("50", sheet.getText(2, 2));
		assertEquals("20", sheet2.getText(2, 2));
	}
}

/*
 * Compares the alternate calculation engine with the base one. For each pair of inputs in A1 and
 * B1, it builds one book with each engine, fills a row with formulas and recalculates. It then
 * checks that every cell has the same type, value and text. Blanking an entry of Mapper.m_strMap
 * while a book initialises makes that book use the base engine.
 */
package com.f1j.calc.pro;

import static org.junit.Assert.*;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.Group;
import com.seldelor.util.Mapper;
import com.seldelor.util.NumericValue;

import org.junit.Test;

public class ProCalcEngineTest
{
	/**
	 * Each formula goes in row 1 at the column of its index, so text index 8 is A1*B1 and index 14
	 * is SQRT(B1)+1.
	 */
	private static final String[] FORMULAS = { "A1<B1", "A1<=B1", "A1>=B1", "A1>B1", "A1=B1", "A1<>B1",
		"A1+B1", "A1-B1", "A1*B1", "A1/B1", "-A1*2", "2*A1-3", "A1/0", "ABS(A1-B1)", "SQRT(B1)+1",
		"A1&B1", "SUM(A1:B1)*2", "IF(A1<B1,A1,B1)" };

	private static BookImpl book(boolean pro, double a1, double b1) throws Exception
	{
		// The entry is restored in finally, so later books see the original value even if initBook
		// throws.
		String saved = Mapper.m_strMap[12];
		if (!pro)
			Mapper.m_strMap[12] = "";
		BookImpl book = new BookImpl(new Group());
		try
		{
			book.initBook();
		}
		finally
		{
			Mapper.m_strMap[12] = saved;
		}
		// The assert checks which engine each book got, so a comparison between two books with the
		// same engine cannot pass.
		assertEquals(pro, book.getCalcEngine() instanceof CalcEngine);
		SheetImpl sheet = book.sheets[0];
		// Row 0, columns 0 and 1 are the cells A1 and B1 that the formulas read.
		sheet.setNumber(0, 0, a1);
		sheet.setNumber(0, 1, b1);
		for (int i = 0; i < FORMULAS.length; i++)
			sheet.setEntry(1, i, "=" + FORMULAS[i]);
		book.getCalcEngine().recalc(book, false, true);
		return book;
	}

	@Test
	public void givesTheBaseEnginesValues() throws Exception
	{
		// the last pair overflows A1*B1 and 2*A1-3, and takes SQRT of a negative
		double[][] pairs = { { 1, 4 }, { 4, 4 }, { 9, 4 }, { 1E308, -4 } };
		for (double[] pair : pairs)
		{
			SheetImpl pro = book(true, pair[0], pair[1]).sheets[0];
			SheetImpl base = book(false, pair[0], pair[1]).sheets[0];
			for (int i = 0; i < FORMULAS.length; i++)
			{
				NumericValue p = new NumericValue(), b = new NumericValue();
				pro.getCellValue(1, i, p);
				base.getCellValue(1, i, b);
				String what = FORMULAS[i] + " with " + pair[0] + "," + pair[1];
				assertEquals(what, b.type, p.type);
				// A delta of 0 demands exactly equal values, including for the error results.
				assertEquals(what, b.value, p.value, 0);
				assertEquals(what, base.getText(1, i), pro.getText(1, i));
			}
		}
		// With A1 = 1 and B1 = 4, A1<B1 is true.
		assertEquals("TRUE", book(true, 1, 4).sheets[0].getText(1, 0));
		SheetImpl overflow = book(true, 1E308, -4).sheets[0];
		// 1E308 * -4 is past the double range, and SQRT of -4 has no real result; both show #NUM!.
		assertEquals("#NUM!", overflow.getText(1, 8));
		assertEquals("#NUM!", overflow.getText(1, 14));
	}
}

/*
 * Tests the calculation engine on a book built on the base engine. Each test gets a fresh group
 * and book from setUp, which seeds A1=1, B1=2 and A2="abc"; most expected values depend on these
 * cells. The helpers evaluate formula text as if it were in cell J10, with rows and columns
 * counted from 0. The tests cover parsing and printing formulas back, operators and errors, array
 * formulas, recalculation order across cells, names and sheets, an interrupted recalc, and
 * iteration over circular references.
 */
package com.quavivan.calc;

import static org.junit.Assert.*;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.Mapper;
import com.seldelor.util.NumericValue;

import org.junit.Before;
import org.junit.Test;

public class CalcEngineTest
{
	private Group group;
	private BookImpl book;
	private SheetImpl sheet;
	private CalcEngine engine;
	private BasicLocaleInfo locale;

	/**
	* A book on the base engine: with the pro engine's Mapper entry blank, the book falls back on
	* the base one.
	*/
	static BookImpl baseBook(Group group)
	{
		// The map entry is static and shared by every book in the JVM. The finally block puts the
		// saved entry back even if building the book throws, so later books are not left on the
		// base engine.
		String pro = Mapper.m_strMap[12];
		Mapper.m_strMap[12] = "";
		try
		{
			BookImpl book = new BookImpl(group);
			book.initBook();
			return book;
		}
		finally
		{
			Mapper.m_strMap[12] = pro;
		}
	}

	@Before
	public void setUp() throws F1Exception
	{
		group = new Group(java.util.Locale.US, java.util.Locale.US);
		book = baseBook(group);
		sheet = book.sheets[0];
		engine = (CalcEngine) book.getCalcEngine();
		// The test compares the exact class rather than using instanceof, so a subclass engine
		// here would fail the test.
		assertEquals(CalcEngine.class, engine.getClass());
		locale = group.getBasicLocaleInfo();
		sheet.setEntry(0, 0, "1");
		sheet.setEntry(0, 1, "2");
		sheet.setEntry(1, 0, "abc");
	}

	private NumericValue evaluate(String text) throws F1Exception
	{
		// Row 9, column 9 is J10, which is below and right of every cell the expressions read. The
		// final flag is false, unlike the true passed when array formulas are evaluated later.
		return (NumericValue) engine.evaluate(text, sheet, 9, 9, false, locale);
	}

	private double number(String text) throws F1Exception
	{
		NumericValue v = evaluate(text);
		// Any type code other than 1, such as text or an error, fails the test, and the formula
		// text is the failure message.
		assertEquals(text, 1, v.type);
		return v.value;
	}

	private boolean logical(String text) throws F1Exception
	{
		NumericValue v = evaluate(text);
		assertEquals(text, 3, v.type);
		return v.value != 0;
	}

	@Test
	public void parsesAndShowsFormulas() throws F1Exception
	{
		book.insertSheets(1, 1);
		book.defineName(null, "Sheet1!$A$1:$B$1", 0, 0, "data", null, locale);
		// Each text must print back unchanged. "Sheet2!A1" depends on the sheet inserted above,
		// and "SUM(data)" depends on the name just defined.
		for (String text : new String[] { "A1+B1*2", "SUM($A$1:B3)", "IF(A1>0,\"yes\",1)", "{1,2;3,4}", "Sheet2!A1", "SUM(data)" })
		{
			Formula formula = engine.parse(text, book, sheet, 4, 4, 2, locale);
			assertEquals(text, engine.unparse(formula, book, sheet, 4, 4, locale).toString());
		}
		for (String text : new String[] { "1+", "SUM(" })
		{
			// fail throws an AssertionError, not an F1Exception, so if parsing succeeds the error
			// escapes the empty catch and the test fails.
			try
			{
				engine.parse(text, book, sheet, 4, 4, 2, locale);
				fail(text);
			}
			catch (F1Exception expected)
			{
			}
		}
	}

	@Test
	public void evaluatesOperatorsReferencesAndFunctions() throws F1Exception
	{
		// The seeded cells decide the results. -A1*2 is -1*2. 5% compares with a 1e-15 tolerance
		// because 0.05 has no exact binary form. The comparisons are 1 against 2. (A1,B1) is a
		// union with sum 3. "A1:B1 B1" is an intersection that leaves only B1, which is 2. C9 is
		// empty and adds 0.
		assertEquals(7, number("1+2*3"), 0);
		assertEquals(9, number("(1+2)*3"), 0);
		assertEquals(-2, number("-A1*2"), 0);
		assertEquals(0.05, number("5%"), 1e-15);
		assertEquals("abcx", evaluate("A2&\"x\"").text.toString());
		assertTrue(logical("A1<B1"));
		assertTrue(logical("A1<=B1"));
		assertFalse(logical("A1>=B1"));
		assertFalse(logical("A1>B1"));
		assertFalse(logical("A1=B1"));
		assertTrue(logical("A1<>B1"));
		assertEquals(3, number("SUM(A1:B1)"), 0);
		assertEquals(3, number("SUM((A1,B1))"), 0);
		assertEquals(2, number("SUM(A1:B1 B1)"), 0);
		assertEquals(1, number("C9+A1"), 0);
		assertEquals("yes", evaluate("IF(A1>0,\"yes\",1)").text.toString());
		NumericValue error = evaluate("1/0");
		assertEquals(4, error.type);
		assertEquals(2, error.errorCode());
		// A2 holds the text "abc", so adding 1 to it gives an error, not a number.
		assertEquals(3, evaluate("A2+1").errorCode());
		// an infinite operator result is #NUM!
		assertEquals(6, evaluate("4*1E308").errorCode());
		assertTrue(logical("ISERROR(1E308*-10)"));
	}

	@Test
	public void arrayFormulasWorkElementByElement() throws F1Exception
	{
		// This loop overwrites A2's "abc" with 2, so column A holds 1..3 and column B holds 4..6.
		for (int row = 0; row < 3; row++)
		{
			sheet.setEntry(row, 0, Integer.toString(row + 1));
			sheet.setEntry(row, 1, Integer.toString(row + 4));
		}
		// 0xE: plain references, array entry, array-evaluation tokens inserted
		for (String text : new String[] { "SUM({1,2,3}*2)", "SUM(A1:A3*2)" })
		{
			Formula formula = engine.parse(text, book, sheet, 9, 9, 0xE, locale);
			// Both formulas double 1+2+3 element by element before summing, giving 12. The later
			// SUMPRODUCT gives 1*4+2*5+3*6=32.
			assertEquals(text, 12, ((NumericValue) engine.evaluate(formula, sheet, 9, 9, true)).value, 0);
		}
		assertEquals(32, number("SUMPRODUCT(A1:A3*B1:B3)"), 0);
	}

	@Test
	public void recalculatesInDependencyOrder() throws Exception
	{
		// A6 depends on B6, which comes after it in row order, so A6 is correct only if recalc
		// follows dependencies. With A1..A3 at 1,2,3: A4=6, B4=12, B6=60, A6=61. After A2 becomes
		// 5: 9, 18, 91.
		sheet.setEntry(1, 0, "2");
		sheet.setEntry(2, 0, "3");
		sheet.setEntry(3, 0, "=SUM(A1:A3)");
		sheet.setEntry(3, 1, "=A4*2");
		sheet.setEntry(5, 0, "=B6+1");
		sheet.setEntry(5, 1, "=A4*10");
		engine.recalc(book, false, true);
		assertEquals("6", sheet.getText(3, 0));
		assertEquals("12", sheet.getText(3, 1));
		assertEquals("61", sheet.getText(5, 0));
		sheet.setEntry(1, 0, "5");
		engine.recalc(book, false, true);
		assertEquals("9", sheet.getText(3, 0));
		assertEquals("18", sheet.getText(3, 1));
		assertEquals("91", sheet.getText(5, 0));

		// a formula may name a name not yet defined; deleting a name gives its formulas #NAME?
		sheet.setEntry(0, 4, "=Rate+1");
		engine.recalc(book, false, true);
		assertEquals("#NAME?", sheet.getText(0, 4));
		// Rate then points at A1, which holds 1, so E1 becomes 2.
		book.defineName(null, "Sheet1!$A$1", 0, 0, "Rate", null, locale);
		engine.recalc(book, false, true);
		assertEquals("2", sheet.getText(0, 4));
		book.deleteDefinedName("Rate");
		engine.recalc(book, false, true);
		assertEquals("#NAME?", sheet.getText(0, 4));
	}

	@Test
	public void aRangeOverSheetsWaitsForTheFormulasOfEachSheet() throws Exception
	{
		// This adds Sheet2 and Sheet3. When each E1 is 1, the sum over A1:A3 of the three sheets
		// is 1 (A1) + 1 (A3) + 10 + 100 = 112, and the "abc" in A2 adds nothing. When each E1 is
		// 2, it is 1+2+20+200=223.
		book.insertSheets(1, 2);
		sheet.setEntry(0, 3, "=SUM(Sheet1:Sheet3!A1:A3)");
		// A1 of this sheet holds 1; each sheet's formula sits above the row where the walk of the
		// sheet before it waited
		sheet.setEntry(2, 0, "=E1*1");
		book.sheets[1].setEntry(0, 0, "=E1*10");
		book.sheets[2].setEntry(0, 0, "=E1*100");
		for (int s = 0; s < 3; s++)
			book.sheets[s].setEntry(0, 4, "1");
		engine.recalc(book, false, true);
		assertEquals("112", sheet.getText(0, 3));
		for (int s = 0; s < 3; s++)
			book.sheets[s].setEntry(0, 4, "2");
		engine.recalc(book, false, true);
		assertEquals("223", sheet.getText(0, 3));
	}

	@Test
	public void anInterruptedRecalcIsFinishedByTheNext() throws Exception
	{
		// the third look for a waiting thread finds one, as when a window waits on the book lock
		final int[] looks = { 0 };
		Group waited = new Group(java.util.Locale.US, java.util.Locale.US)
		{
			public void checkInterrupted() throws InterruptedException
			{
				// Only the third call throws. Later calls count past 3 and return normally.
				if (++looks[0] == 3)
					throw new InterruptedException();
			}
		};
		BookImpl book = baseBook(waited);
		SheetImpl sheet = book.sheets[0];
		sheet.setEntry(0, 0, "10");
		sheet.setEntry(0, 1, "=A1*2");
		for (int row = 1; row < 5; row++)
			sheet.setEntry(row, 0, "1");
		book.getCalcEngine().recalc(book, false, true);
		sheet.setEntry(0, 0, "17");
		// The count restarts so that the third check falls inside the interruptible recalc below,
		// whatever checks the first recalc made.
		looks[0] = 0;
		try
		{
			book.getCalcEngine().recalc(book, true, true);
			fail("the waiting thread interrupts the recalc");
		}
		catch (InterruptedException expected)
		{
		}
		// After A1 becomes 17, this recalc must still finish the cells the interrupted one left,
		// so B1 shows 17*2=34.
		book.getCalcEngine().recalc(book, true, true);
		assertEquals("34", sheet.getText(0, 1));
	}

	@Test
	public void circularReferencesStopAndConverge() throws Exception
	{
		// A7 and B7 refer to each other. The first recalc runs with iteration off. A7 is then
		// entered again so it is recalculated with iterate on and converges to the fixed point of
		// x = x/4 + 1, which is 4/3.
		sheet.setEntry(6, 0, "=B7/2+1");
		sheet.setEntry(6, 1, "=A7/2");
		engine.recalc(book, false, true);
		book.iterate = true;
		sheet.setEntry(6, 0, "=B7/2+1");
		engine.recalc(book, false, true);
		NumericValue a7 = new NumericValue();
		sheet.getCellValue(6, 0, a7);
		assertEquals(4.0 / 3, a7.value, 0.01);

		// each of maxIterations iterations calculates the whole chain once: x = 0.9x + 1 from 0
		for (int limit : new int[] { 1, 2, 10 })
		{
			book.maxIterations = limit;
			sheet.setEntry(11, 0, "=B12*0.9+1");
			sheet.setEntry(11, 1, "=A12");
			engine.recalc(book, false, true);
			sheet.getCellValue(11, 0, a7);
			assertEquals("A12 after " + limit, 10 * (1 - Math.pow(0.9, limit)), a7.value, 1e-9);
			sheet.getCellValue(11, 1, a7);
			assertEquals("B12 after " + limit, 10 * (1 - Math.pow(0.9, limit)), a7.value, 1e-9);
		}
	}
}

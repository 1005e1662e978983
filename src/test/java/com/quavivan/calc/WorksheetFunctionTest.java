/*
 * Tests worksheet functions by typing each formula into column H from row 21, below any data the
 * test enters, and recalculating once. The test then compares the text each cell shows with the
 * expected text. It also prints each formula back through the engine, so every formula string must
 * be written exactly as the engine prints it, without the leading "=" that check adds. Data tables
 * start at A1 and are entered with enter before check runs.
 */
package com.quavivan.calc;

import static org.junit.Assert.*;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/**
 * The math and trig, text, logical and information, lookup and reference, and date and time
 * functions, typed into the cells of a book and recalculated. Expected values follow each
 * function's public definition.
 */
public class WorksheetFunctionTest
{
	private BookImpl book;
	private SheetImpl sheet;

	@Before
	public void setUp()
	{
		// US settings, for the currency symbol and the separators the texts show.
		book = new BookImpl(new Group(Locale.US, Locale.US));
		book.initBook();
		sheet = book.sheets[0];
	}

	/**
	 * Types rows of entries from A1 on, the cells of a row separated by |.
	 */
	private void enter(String... rows) throws Exception
	{
		for (int r = 0; r < rows.length; r++)
		{
			// The limit of -1 keeps trailing empty strings, so a row ending in | still sets its
			// last cells to empty.
			String[] cells = rows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++)
				sheet.setEntry(r, c, cells[c]);
		}
	}

	/**
	 * Types each formula into column H from row 21, recalculates, and checks that each cell
	 * shows the text after its formula and that the formula reads back as it was typed.
	 */
	private void check(String... formulasAndTexts) throws Exception
	{
		for (int i = 0; i < formulasAndTexts.length; i += 2)
			sheet.setEntry(20 + i / 2, 7, "=" + formulasAndTexts[i]);
		book.getCalcEngine().recalc(book, false, true);
		for (int i = 0; i < formulasAndTexts.length; i += 2)
		{
			String formula = formulasAndTexts[i];
			int row = 20 + i / 2;
			assertEquals(formula, formulasAndTexts[i + 1], sheet.getText(row, 7));
			// The printed formula must match the typed text exactly, with the same case, no
			// spaces, and the same number spelling.
			assertEquals(formula, book.getCalcEngine().unparse(sheet.getCell(row, 7).getFormula(), book, sheet, row, 7,
					book.getLocale()).toString());
		}
	}

	@Test
	public void mathAndTrig() throws Exception
	{
		// A1:A3 hold 2, 3 and 4 for PRODUCT, which gives 24.
		enter("2", "3", "4");
		// INT(-2.5) rounds down to -3, while TRUNC(-2.7) cuts toward zero to -2. MOD(-7,3) takes
		// the divisor's sign and gives 2. ROUND(-1234.5,-2) rounds to hundreds, giving -1200.
		// EXP(1000) overflows a double and gives #NUM!.
		check("ROUND(2.345,2)", "2.35",
				"ROUND(-1234.5,-2)", "-1200",
				"ROUNDUP(3.2,0)", "4",
				"ROUNDDOWN(-3.78,1)", "-3.7",
				"TRUNC(-2.7)", "-2",
				"TRUNC(3.14159,2)", "3.14",
				"INT(-2.5)", "-3",
				"MOD(-7,3)", "2",
				"MOD(5,0)", "#DIV/0!",
				"POWER(2,10)", "1024",
				"POWER(0,0)", "#NUM!",
				"POWER(0,-1)", "#DIV/0!",
				"FACT(5)", "120",
				"FACT(-1)", "#NUM!",
				"SQRT(16)", "4",
				"SQRT(-1)", "#NUM!",
				"LN(0)", "#NUM!",
				"LOG(8,2)", "3",
				"LOG10(1000)", "3",
				"EXP(1000)", "#NUM!",
				"CEILING(4.3,2)", "6",
				"FLOOR(4.3,2)", "4",
				"EVEN(3)", "4",
				"ODD(2)", "3",
				"ABS(-3)", "3",
				"SIGN(-2)", "-1",
				"DEGREES(PI())", "180",
				"SIN(PI()/2)", "1",
				"ACOSH(1)", "0",
				"ACOSH(0.5)", "#NUM!",
				"ISERROR(ATANH(-1))", "TRUE",
				"ROMAN(1999)", "MCMXCIX",
				"PRODUCT(A1:A3)", "24");
	}

	@Test
	public void text() throws Exception
	{
		// A3's leading, inner and trailing runs of spaces show TRIM collapsing them to "a b".
		enter("hello world", "a-b-c", "  a   b  ");
		// In "hello world" the second "o" is character 8, so FIND starting at 6 finds it. FIND is
		// case-sensitive and misses "O", while SEARCH ignores case and gives 5. In "w?r" the ?
		// matches the "o" of "wor" at 7. FIXED with TRUE rounds to hundreds and drops the group
		// separator.
		check("LEFT(A1,2)", "he",
				"RIGHT(A1,3)", "rld",
				"MID(\"spreadsheet\",3,4)", "read",
				"MID(A1,0,2)", "#VALUE!",
				"LEN(A1)", "11",
				"SUBSTITUTE(A2,\"-\",\"+\")", "a+b+c",
				"SUBSTITUTE(A2,\"-\",\"+\",2)", "a-b+c",
				"REPLACE(\"abcdef\",2,3,\"X\")", "aXef",
				"FIND(\"o\",A1,6)", "8",
				"FIND(\"O\",A1)", "#VALUE!",
				"SEARCH(\"O\",A1)", "5",
				"SEARCH(\"w?r\",A1)", "7",
				"TEXT(1234.567,\"#,##0.00\")", "1,234.57",
				"DOLLAR(1234.567)", "$1,234.57",
				"FIXED(1234.567,1)", "1,234.6",
				"FIXED(1234.567,-2,TRUE)", "1200",
				"VALUE(\"12.5\")", "12.5",
				"VALUE(\"50%\")", "0.5",
				"VALUE(\"abc\")", "#VALUE!",
				"VALUE(\"1,234.5\")", "1234.5",
				"\"1,234\"+0", "1234",
				"UPPER(A1)", "HELLO WORLD",
				"PROPER(A1)", "Hello World",
				"TRIM(A3)", "a b",
				"REPT(\"ab\",3)", "ababab",
				"CONCATENATE(\"a\",1,TRUE)", "a1TRUE",
				"EXACT(\"a\",\"A\")", "FALSE",
				"CODE(\"A\")", "65",
				"CHAR(66)", "B",
				"ASC(1/0)", "#DIV/0!",
				"DBCS(1/0)", "#DIV/0!");
	}

	@Test
	public void logicalAndInformation() throws Exception
	{
		enter("1", "abc", "TRUE", "#N/A");
		com.f1j.paint.FontSpec underlined = new com.f1j.paint.FontSpec("Arial", 200, false, false);
		underlined.superscript = true; // the underline flag, as CellFormat keeps it
		// CELL("underline",A1) then reads 1, while A2 keeps its default format and reads 0.
		sheet.getCell(0, 0).format = new com.f1j.spreadsheet.CellAttributes(underlined, book.getDefaultFormat().numberFormat);
		// A1 holds 1, A2 "abc", A3 TRUE and A4 #N/A, and A5 is empty. ISERR is FALSE for #N/A
		// while ISERROR is TRUE. ERROR.TYPE of a cell without an error gives #N/A. IF with no
		// third argument gives FALSE.
		check("AND(TRUE,1>2)", "FALSE",
				"CELL(\"underline\",A1)", "1",
				"CELL(\"underline\",A2)", "0",
				"AND(A1,A3)", "TRUE",
				"AND(\"x\")", "#VALUE!",
				"OR(FALSE,0,A1)", "TRUE",
				"NOT(0)", "TRUE",
				"IF(A1<0,\"p\")", "FALSE",
				"ISBLANK(A5)", "TRUE",
				"ISNUMBER(A2)", "FALSE",
				"ISTEXT(A2)", "TRUE",
				"ISNONTEXT(A5)", "TRUE",
				"ISLOGICAL(A3)", "TRUE",
				"ISERR(A4)", "FALSE",
				"ISERR(1/0)", "TRUE",
				"ISERROR(A4)", "TRUE",
				"ISNA(A4)", "TRUE",
				"ISREF(A1)", "TRUE",
				"ISREF(1)", "FALSE",
				"ERROR.TYPE(1/0)", "2",
				"ERROR.TYPE(A4)", "7",
				"ERROR.TYPE(A1)", "#N/A",
				"TYPE(A2)", "2",
				"TYPE({1,2})", "64",
				"NA()", "#N/A");
	}

	@Test
	public void lookupAndReference() throws Exception
	{
		enter("apple|10|x", "banana|20|y", "cherry|30|z");
		// The name n points at B3, which holds 30, so 1+INDIRECT("n") is 31.
		book.defineName(null, "Sheet1!$B$3", 0, 0, "n", null, book.getLocale());
		// Approximate VLOOKUP takes the last first-column entry not above the key: "banana" for
		// "blueberry", giving 20. HLOOKUP finds 20 in B2 and returns the cell one row down, B3=30.
		// MATCH(25,B1:B3) stops at 20, position 2. A descending match finds 30, position 1. 5 is
		// below every value in B1:B3, so MATCH gives #N/A. A column index of 0 makes INDEX return
		// the whole column, 10+20+30=60.
		check("VLOOKUP(\"banana\",A1:C3,3,FALSE)", "y",
				"VLOOKUP(\"blueberry\",A1:C3,2)", "20",
				"VLOOKUP(\"kiwi\",A1:C3,2,FALSE)", "#N/A",
				"VLOOKUP(\"banana\",A1:C3,4,FALSE)", "#REF!",
				"HLOOKUP(20,B2:C3,2,FALSE)", "30",
				"MATCH(25,B1:B3)", "2",
				"MATCH(25,{30,20,10},-1)", "1",
				"MATCH(\"b\",{\"a\",\"b\",\"c\"},0)", "2",
				"MATCH(5,B1:B3)", "#N/A",
				"INDEX(A1:C3,2,3)", "y",
				"INDEX({1,2;3,4},2,1)", "3",
				"SUM(INDEX(B1:C3,0,1))", "60",
				"INDEX(A1:A3,5)", "#REF!",
				"INDEX({1;2;3},5)", "#REF!",
				"LOOKUP(25,B1:B3,C1:C3)", "y",
				"LOOKUP(2.5,{1,2,3},{\"a\",\"b\",\"c\"})", "b",
				"OFFSET(A1,1,1)", "20",
				"SUM(OFFSET(A1,0,1,3,1))", "60",
				"OFFSET(A1,-1,0)", "#REF!",
				"INDIRECT(\"B2\")", "20",
				"1+INDIRECT(\"n\")", "31",
				"INDIRECT(\"zz\")", "#REF!",
				"ROW(C5)", "5",
				"COLUMN(C5)", "3",
				"ROWS(A1:C3)", "3",
				"ROWS({1,2,3;4,5,6})", "2",
				"COLUMNS({1,2,3;4,5,6})", "3",
				"ADDRESS(5,3)", "$C$5",
				"ADDRESS(5,3,4)", "C5",
				"ADDRESS(5,3,1,TRUE,\"Data\")", "Data!$C$5",
				"ADDRESS(0,3)", "#VALUE!",
				"CHOOSE(2,\"a\",\"b\",\"c\")", "b",
				"CHOOSE(4,\"a\",\"b\",\"c\")", "#VALUE!");
	}

	@Test
	public void dateAndTime() throws Exception
	{
		// Month 14 rolls into the next year: 45323 is 28 days before 45351. WEEKDAY gives 5 with
		// the default numbering and 4 with type 2. DAYS360 counts 2*30 + (1-30) = 31. The "Y"
		// result is 2 because the end date is one day short of the third anniversary. TIMEVALUE
		// gives 18.5/24, shown to 15 significant digits.
		check("DATE(2024,2,29)", "45351",
				"DATE(2023,14,1)", "45323",
				"DATE(-1,1,1)", "#NUM!",
				"TIME(18,0,0)", "0.75",
				"TIME(0,-1,0)", "#NUM!",
				"YEAR(45351)", "2024",
				"MONTH(45351)", "2",
				"DAY(45351)", "29",
				"HOUR(0.75)", "18",
				"MINUTE(TIME(1,2,3))", "2",
				"SECOND(TIME(1,2,3))", "3",
				"WEEKDAY(45351)", "5",
				"WEEKDAY(45351,2)", "4",
				"WEEKDAY(45351,4)", "#NUM!",
				"DAYS360(DATE(2024,1,30),DATE(2024,3,1))", "31",
				"DATEDIF(DATE(2000,6,15),DATE(2003,6,14),\"Y\")", "2",
				"DATEDIF(DATE(2000,6,15),DATE(2003,6,14),\"M\")", "35",
				"DATEDIF(DATE(2000,6,15),DATE(2003,6,14),\"D\")", "1094",
				"DATEDIF(DATE(2000,6,15),DATE(2003,6,14),\"MD\")", "30",
				"DATEDIF(DATE(2000,6,15),DATE(2003,6,14),\"YM\")", "11",
				"DATEDIF(DATE(2000,6,15),DATE(2003,6,14),\"YD\")", "364",
				"DATEDIF(DATE(2003,1,1),DATE(2000,1,1),\"Y\")", "#NUM!",
				"DATEDIF(1,2,NA())", "#N/A",
				"DATEVALUE(\"2/29/2024\")", "45351",
				"TIMEVALUE(\"6:30 PM\")", "0.770833333333333");
		// NOW and TODAY against the clock: serial days from 30 December 1899, local time.
		long millis = System.currentTimeMillis();
		// The time zone offset turns UTC milliseconds into local time, dividing by 86400000 gives
		// days, and adding 25569 moves the count from the Unix epoch to the serial origin.
		double clock = (millis + TimeZone.getDefault().getOffset(millis)) / 86400000.0 + 25569;
		sheet.setEntry(0, 0, "=NOW()");
		sheet.setEntry(1, 0, "=TODAY()");
		book.getCalcEngine().recalc(book, false, true);
		NumericValue value = new NumericValue();
		sheet.getCellValue(0, 0, value);
		// The one-day tolerance covers the time between reading the clock and the recalc.
		assertEquals(clock, value.value, 1);
		sheet.getCellValue(1, 0, value);
		assertEquals(Math.floor(clock), value.value, 1);
	}
}

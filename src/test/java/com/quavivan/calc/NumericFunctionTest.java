package com.quavivan.calc;

import static org.junit.Assert.*;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;

import org.junit.Before;
import org.junit.Test;

/**
 * The financial, statistical, matrix and database functions, typed into the cells of a book and
 * recalculated. Expected values follow each function's public definition.
 */
public class NumericFunctionTest
{
	private BookImpl book;
	private SheetImpl sheet;

	@Before
	public void setUp()
	{
		book = new BookImpl(new Group());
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
			String[] cells = rows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++)
				sheet.setEntry(r, c, cells[c]);
		}
	}

	/**
	 * Types each formula into column K from row 21, recalculates, and compares each cell with
	 * the value after its formula: a number within 1e-9, or the text the cell shows.
	 */
	private void check(Object... formulasAndValues) throws Exception
	{
		for (int i = 0; i < formulasAndValues.length; i += 2)
			sheet.setEntry(20 + i / 2, 10, (String) formulasAndValues[i]);
		book.getCalcEngine().recalc(book, false, true);
		NumericValue value = new NumericValue();
		for (int i = 0; i < formulasAndValues.length; i += 2)
		{
			String formula = (String) formulasAndValues[i];
			Object expected = formulasAndValues[i + 1];
			if (expected instanceof Number)
			{
				sheet.getCellValue(20 + i / 2, 10, value);
				assertEquals(formula, 1, value.type);
				assertEquals(formula, ((Number) expected).doubleValue(), value.value, 1e-9);
			}
			else
				assertEquals(formula, expected, sheet.getText(20 + i / 2, 10));
		}
	}

	/**
	 * Evaluates text as an array formula at K21 and gives its values by rows, "1,2;3,4", or the
	 * one value that is not an array.
	 */
	private String arrayFormula(String text) throws Exception
	{
		com.f1j.ss.CalcEngine engine = book.getCalcEngine();
		Operand result = (Operand) engine.evaluate(engine.parse(text, book, sheet, 20, 10, 0x7, book.getLocale()), sheet, 20, 10, true);
		if (result.type != 10)
			return result.getStringValue();
		ArrayConstant array = result.array;
		StringBuilder values = new StringBuilder();
		for (int r = 0; r < array.rows(); r++)
			for (int c = 0; c < array.cols(); c++)
				values.append(c > 0 ? "," : r > 0 ? ";" : "").append(array.cell(r, c).getStringValue());
		return values.toString();
	}

	@Test
	public void financialFunctions() throws Exception
	{
		enter("-200", "120", "144");
		check("=PV(0.05,2,-210)", 200 + 200 / 1.05,
			"=FV(0.05,2,-200)", 410,
			"=PMT(0.1,2,0,-210)", 100,
			"=NPER(0.1,-100,0,210)", 2,
			"=RATE(2,-100,0,210)", 0.1,
			"=PMT(0.1,2,1000)", -12100 / 21.0,
			"=IPMT(0.1,2,2,1000)", -1100 / 21.0,
			"=PPMT(0.1,2,2,1000)", -11000 / 21.0,
			"=NPV(0.2,A2:A3)", 200,
			"=IRR(A1:A3)", 0.2,
			"=MIRR(A1:A3,0.1,0.2)", 0.2,
			"=SLN(1200,200,5)", 200,
			"=SYD(1200,200,4,2)", 300,
			// rate 1 - 0.1^(1/3) rounded to 0.536: 5360 in the first year, 4640 * 0.536 in the second
			"=DB(10000,1000,3,2)", 2487.04,
			"=DDB(2400,300,10,2)", 384,
			// declining balance for 6 periods (2000 * (1 - 0.8^6)), then straight line down to salvage
			"=VDB(2000,20,10,0,6)", 1475.712,
			"=VDB(2000,20,10,0,10)", 1980,
			"=VDB(2000,20,10,6,10)", 504.288,
			"=SLN(1200,200,0)", "#DIV/0!",
			"=IPMT(0.1,3,2,1000)", "#NUM!",
			"=PV(\"x\",2,3)", "#VALUE!",
			"=VDB(2000,20,10,0,11)", "#NUM!",
			"=IRR(A2:A3)", "#NUM!");
	}

	@Test
	public void statisticalFunctions() throws Exception
	{
		enter("2|apple|1|3|-5",
			"4|pear|2|6|-3",
			"4|apricot|3|7|4",
			"4|TRUE|4|10|6",
			"5", "5", "7", "9");
		// A1:A8 has mean 5, squared deviations summing to 32, cubes to 42 and fourth powers to 356
		double s = Math.sqrt(32 / 7.0);
		check("=AVERAGE(A1:A8)", 5,
			"=MIN(A1:A8)", 2,
			"=MAX(A1:B8)", 9,
			"=COUNT(A1:B8)", 8,
			"=COUNTA(A1:B8)", 12,
			"=COUNTIF(A1:A8,4)", 3,
			"=COUNTIF(A1:A8,\">4\")", 4,
			"=COUNTIF(B1:B8,\"ap*\")", 2,
			"=SUMIF(A1:A8,\"<5\")", 14,
			"=SUMIF(B1:B4,\"ap*\",C1:C4)", 4,
			// empty cells within the used rows and columns meet "" and "<>text"
			"=COUNTIF(B1:C8,\"\")", 8,
			"=COUNTIF(B1:C8,\"<>apple\")", 15,
			"=SUMIF(E5:E8,\"\",A5:A8)", 26,
			"=STDEV(A1:A8)", s,
			"=VAR(A1:A8)", 32 / 7.0,
			"=MEDIAN(A1:A8)", 4.5,
			"=MODE(A1:A8)", 4,
			"=LARGE(A1:A8,2)", 7,
			"=SMALL(A1:A8,7)", 7,
			"=PERCENTILE(A1:A8,0.1)", 3.4,
			"=QUARTILE(A1:A8,3)", 5.5,
			"=RANK(7,A1:A8)", 2,
			"=RANK(4,A1:A8,1)", 2,
			// C1:D4 pairs x 1..4 with y 3, 6, 7, 10: Sxy 11, Sxx 5, Syy 25
			"=CORREL(C1:C4,D1:D4)", 11 / Math.sqrt(125),
			"=SLOPE(D1:D4,C1:C4)", 2.2,
			"=INTERCEPT(D1:D4,C1:C4)", 1,
			"=FORECAST(5,D1:D4,C1:C4)", 12,
			"=INDEX(LINEST(D1:D4,C1:C4),1,2)", 1,
			"=TREND(D1:D4,C1:C4,6)", 14.2,
			"=GEOMEAN(2,8,4)", 4,
			"=HARMEAN(2,3,6)", 3,
			"=KURT(A1:A8)", 8 * 9 / (7.0 * 6 * 5) * 356 / (s * s * s * s) - 3 * 49 / (6.0 * 5),
			"=SKEW(A1:A8)", 8 / (7.0 * 6) * 42 / (s * s * s),
			"=SUBTOTAL(4,E1:E2)", -3,
			"=SUBTOTAL(9,A1:A8)", 40,
			"=SUMPRODUCT(C1:C4,D1:D4)", 76,
			// bins 4 and 6: four values up to 4, two above 4 up to 6, two above 6
			"=INDEX(FREQUENCY(A1:A8,E3:E4),2)", 2,
			"=SUMX2PY2(C1:C4,D1:D4)", 224,
			"=SUMX2MY2(C1:C4,D1:D4)", -164,
			"=SUMXMY2(C1:C4,D1:D4)", 72,
			"=STDEV(5)", "#DIV/0!",
			"=LARGE(A1:A8,9)", "#NUM!",
			"=PERCENTILE(A1:A8,1.5)", "#NUM!",
			"=CORREL(C1:C4,D1:D3)", "#N/A",
			"=STEYX(D1:D3,{5,5,5})", "#DIV/0!",
			"=GEOMEAN(B1:B3)", "#NUM!",
			"=HARMEAN(B1:B3)", "#NUM!");
	}

	@Test
	public void matrixFunctions() throws Exception
	{
		enter("2|1|1", "7|4|3");
		check("=MDETERM(A1:B2)", 1);
		assertEquals("2,7;1,4", arrayFormula("TRANSPOSE(A1:B2)"));
		assertEquals("5;19", arrayFormula("MMULT(A1:B2,C1:C2)"));
		assertEquals("4,-1;-7,2", arrayFormula("MINVERSE(A1:B2)"));
		assertEquals("#VALUE!", arrayFormula("MMULT(A1:B2,A1:C1)"));
		assertEquals("#VALUE!", arrayFormula("MINVERSE(A1:C2)"));
		assertEquals("#NUM!", arrayFormula("MINVERSE({1,2;2,4})"));
	}

	@Test
	public void databaseFunctions() throws Exception
	{
		enter("Name|Region|Sales||Region|Sales|Sales",
			"ann|north|100||north|>150|>1000",
			"bob|south|200||south|",
			"cy|north|300",
			"dan|east|400");
		// The criteria rows are alternatives: north with sales above 150 (cy), or south (bob).
		check("=DSUM(A1:C5,\"Sales\",E1:F3)", 500,
			"=DAVERAGE(A1:C5,3,E1:F3)", 250,
			"=DCOUNT(A1:C5,\"Sales\",E1:F3)", 2,
			"=DGET(A1:C5,\"Name\",E1:F2)", "cy",
			"=DGET(A1:C5,\"Name\",E1:E2)", "#NUM!",
			"=DGET(A1:C5,\"Name\",G1:G2)", "#VALUE!",
			"=DSUM(A1:C5,\"Cost\",E1:F3)", "#VALUE!",
			"=DAVERAGE(A1:C5,\"Name\",E1:F3)", "#DIV/0!");
	}
}

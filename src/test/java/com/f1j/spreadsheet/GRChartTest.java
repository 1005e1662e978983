/*
 * Before each test, setUp fills A1:C4 of the first sheet of a fresh US-locale book and adds a
 * chart object made with type code 5. Most tests first call setLinkRange, which builds the series,
 * their names and the category formula from that range. They then read the chart back through its
 * series formulas and values, its model and engine, copies, a saved and reloaded book, and the
 * per-user chart book, kept under a temporary folder set as user.home.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;

import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.LockableBase;
import com.seldelor.util.NumericValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A chart object on a sheet of a real book: series from a range of the sheet, values that follow
 * the cells, titles and type, drawing, copy.
 */
public class GRChartTest
{
	/**
	 * The last row and column indexes of a sheet; fixup takes them as the far corner of the area
	 * it moves, so the area runs to the sheet's end.
	 */
	private static final int LAST_ROW = 1073741823;
	private static final int LAST_COL = 32767;

	/**
	 * A fresh folder for each test, set as user.home in
	 * aChartSheetGoesIntoTheUserBookAndLoadsBack; JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private BookImpl book;
	private SheetImpl sheet;
	private GRChart chart;

	@Before
	public void setUp() throws F1Exception
	{
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		sheet = book.sheets[0];
		fill(sheet);
		chart = (GRChart) sheet.addGRObject((short) 5, 4, 1, 10, 16);
	}

	// A1 blank, names in B1:C1, categories in A2:A4, numbers in B2:C4
	static void fill(SheetImpl sheet) throws F1Exception
	{
		String[][] cells = { { "", "North", "South" }, { "Jan", "1", "4" }, { "Feb", "2", "5" }, { "Mar", "3", "6" } };
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 3; c++)
				sheet.setEntry(r, c, cells[r][c]);
	}

	private double value(int series, int point)
	{
		// A holder with one slot: fillValues writes the single point asked for into items[0], a
		// NumericValue for the numeric cells used here.
		LockableBase values = new LockableBase();
		values.resize(1, false);
		chart.fillValues(series, point, values);
		return ((NumericValue) values.items[0]).value;
	}

	@Test
	public void linkRangeMakesSeriesWithNamesAndCategories() throws Exception
	{
		// With false, columns B and C each become a series, row 1 gives the names and column A the
		// categories; value(1, 1) is column C's second number, 5.
		chart.setLinkRange("A1:C4", false);
		assertEquals(2, chart.getSeriesCount());
		assertEquals("Sheet1!$B$1", chart.getSeriesName(0));
		assertEquals("Sheet1!$C$1", chart.getSeriesName(1));
		assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
		assertEquals("Sheet1!$C$2:$C$4", chart.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$A$2:$A$4", chart.getCategoryFormula());
		assertFalse(chart.isSeriesInRows());
		assertEquals("Sheet1!$A$1:$C$4", chart.getLinkRange());
		assertEquals(3, chart.getPointCount(0));
		assertEquals(5, value(1, 1), 0);
		assertEquals("South", chart.getSeriesCell(1).getStringValue());
		assertEquals("Feb", chart.getCategoryValue(1).getStringValue());

		// With true, each of rows 2 to 4 becomes a series and B1:C1 the categories, so series 1 is
		// the Feb row.
		chart.setLinkRange("A1:C4", true);
		assertEquals(3, chart.getSeriesCount());
		assertTrue(chart.isSeriesInRows());
		assertEquals("Sheet1!$B$3:$C$3", chart.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$A$3", chart.getSeriesName(1));
		assertEquals("Sheet1!$B$1:$C$1", chart.getCategoryFormula());
	}

	@Test
	public void seriesAreAddedUpToTheLimitAndRemovedWithDefaultNamesRenumbered() throws Exception
	{
		for (int i = 0; i < 3; i++)
			chart.addSeries();
		assertEquals("Series 3", chart.getSeriesCell(2).getStringValue());
		assertNull(chart.getDefaultSeriesName(2));
		// Removing series 0 renumbers the default names: the former "Series 3" is now at index 1
		// and named "Series 2".
		chart.removeSeries(0);
		assertEquals(2, chart.getSeriesCount());
		assertEquals("Series 2", chart.getSeriesCell(1).getStringValue());
		while (chart.getSeriesCount() < 255)
			chart.addSeries();
		try
		{
			chart.addSeries();
			fail();
		}
		catch (F1Exception e)
		{
			// The 256th series is refused with error 1, and the count stays at 255.
			assertEquals(1, e.getError());
		}
		assertEquals(255, chart.getSeriesCount());
	}

	@Test
	public void categoriesOfAChartWithoutSeriesAreRefused() throws Exception
	{
		assertEquals(0, chart.getSeriesCount());
		// With no series each category setter is refused; once one series exists, the same formula
		// is accepted.
		FormattedTextObjectTest.assertRefused(() -> chart.setCategoryValues("Sheet1!$A$2:$A$4"));
		FormattedTextObjectTest.assertRefused(() -> chart.setCategoryFormula("Sheet1!$A$2:$A$4"));
		FormattedTextObjectTest.assertRefused(() -> chart.setCategoryFormulaLocal("Sheet1!$A$2:$A$4"));
		chart.addSeries();
		chart.setCategoryFormula("Sheet1!$A$2:$A$4");
		assertEquals("Sheet1!$A$2:$A$4", chart.getCategoryFormula());
	}

	@Test
	public void valuesFollowTheSheetAndFormulasMoveWithIt() throws Exception
	{
		chart.setLinkRange("A1:C4", false);
		com.quavivan.calc.CalcEngine engine = (com.quavivan.calc.CalcEngine) book.getCalcEngine();
		// Row 2, column 1 is B3, Feb's North value and point 1 of series 0. After the
		// recalculation both the chart and its engine's axis model see 20.
		sheet.setEntry(2, 1, "20");
		engine.recalc(book, false, true);
		assertEquals(20, value(0, 1), 0);
		assertEquals(20, chart.getChartEngine().getAxisModel().getSeries(0).getPoint(1).getValue(), 0);

		// a row inserted above the data: the cells go down a row, the series formulas follow
		for (int row = 3; row >= 0; row--)
			for (int col = 0; col < 3; col++)
				sheet.setEntry(row + 1, col, sheet.getText(row, col));
		for (int col = 0; col < 3; col++)
			sheet.setEntry(0, col, "");
		// The cells were moved by hand, so fixup only rewrites references: those into the area
		// from row 0 to the sheet's end now point one row lower, as an inserted row would make
		// them.
		engine.fixup(book, 0, 0, 0, 0, LAST_ROW, LAST_COL, book, 0, 1, 0, 0, LAST_ROW, LAST_COL, 0, null);
		engine.recalc(book, false, true);
		// B2:B4 became B3:B5 and A2:A4 became A3:A5; point 1 still reads 20 because the 20 moved
		// with its row to B4.
		assertEquals("Sheet1!$B$3:$B$5", chart.getSeriesYValueFormula(0));
		assertEquals("Sheet1!$A$3:$A$5", chart.getCategoryFormula());
		assertEquals(20, value(0, 1), 0);

		try
		{
			// A malformed range is refused, and the two existing series are kept.
			chart.setLinkRange("A1:", false);
			fail();
		}
		catch (F1Exception e)
		{
			assertEquals(2, chart.getSeriesCount());
		}
	}

	@Test
	public void titlesAndTypeAreKept() throws Exception
	{
		chart.setLinkRange("A1:C4", false);
		chart.setTitle("Sales");
		chart.setAxisTitle((short) 0, 0, "Month");
		chart.setAxisTitle((short) 1, 0, "Units");
		assertEquals("Sales", chart.getTitle());
		assertEquals("Month", chart.getAxisTitle((short) 0, 0));
		assertEquals("Units", chart.getAxisTitle((short) 1, 0));
		// The title formula is stored with its sheet name; its cell is B1, so the title cell reads
		// "North".
		chart.setTitleFormula("=B1");
		assertEquals("=Sheet1!B1", chart.getTitleFormula());
		assertEquals("North", chart.getTitleCell().getStringValue());

		// The type is shared: set on the model it shows on the chart and its engine, and set on
		// the chart it shows on the model.
		chart.getChartModel().setChartType((short) 6);
		assertEquals(6, chart.getChartType());
		assertEquals(6, chart.getChartEngine().getChartType());
		chart.setChartType((short) 3);
		assertEquals(3, chart.getChartModel().getChartType());
	}

	@Test
	public void aCopyOnAnotherSheetRefersToTheSameCells() throws Exception
	{
		chart.setLinkRange("A1:C4", false);
		chart.setTitle("Sales");
		book.insertSheets(1, 1);
		SheetImpl other = book.sheets[1];
		// The copy lands on the inserted sheet, yet its formulas still name Sheet1, so it reads
		// the original cells.
		GRChart copy = (GRChart) chart.copy(other, book.createCopyInfo(other, sheet));
		assertEquals(chart.getFormulaCount(), copy.getFormulaCount());
		assertEquals(2, copy.getSeriesCount());
		assertEquals("Sheet1!$C$2:$C$4", copy.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$A$2:$A$4", copy.getCategoryFormula());
		assertEquals("Sales", copy.getTitle());
		// refreshIfDirty loads the copy's values before they are read; the 6 is C4's number, the
		// last point of series 1.
		copy.refreshIfDirty();
		assertEquals(6, ((NumericValue) copy.getSeriesAt(1).rangeAt(1).getCell(0, 2)).value, 0);
	}

	@Test
	public void aBookWithAChartReadsBack() throws Exception
	{
		chart.setLinkRange("A1:C4", false);
		chart.setTitle("Sales");
		chart.setAxisTitle((short) 1, 0, "Units");
		chart.setChartType((short) 6);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		assertTrue(book.write(out, (short) 13, false, new WriteParams()));

		BookImpl back = new BookImpl(book.getGroup());
		back.readFromBlob(out.toByteArray());
		SheetImpl sheet = back.sheets[0];
		assertEquals("South", sheet.getText(0, 2));
		GRChart read = (GRChart) sheet.getFirstGRObject();
		assertEquals(2, read.getSeriesCount());
		assertEquals("Sheet1!$C$2:$C$4", read.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$B$1", read.getSeriesName(0));
		assertEquals("Sheet1!$A$2:$A$4", read.getCategoryFormula());
		assertEquals(6, read.getChartType());
		assertEquals("Sales", read.getTitle());
		assertEquals("Units", read.getAxisTitle((short) 1, 0));
		assertEquals(chart.getPos().getX2(), read.getPos().getX2(), 0);
		assertEquals(6, read.getChartEngine().getAxisModel().getSeries(1).getPoint(2).getValue(), 0);
	}

	@Test
	public void aChartSheetGoesIntoTheUserBookAndLoadsBack() throws Exception
	{
		// The real user.home is kept and put back in finally, so later tests see it even when this
		// one fails.
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		try
		{
			home.newFolder(".f1j");
			chart.setLinkRange("A1:C4", false);
			// false selects the user chart book and true the template book; the user book starts
			// with no chart sheets.
			chart.loadBook(false);
			assertEquals(0, chart.getSheetCount2(false));
			chart.addChartSheet("Sales pie", "My sales");
			chart.saveUserFile();
			chart.releaseBook(false);

			// After releaseBook a new loadBook reads the saved file back, so the name and text
			// come from what saveUserFile wrote.
			chart.loadBook(false);
			assertEquals(1, chart.getSheetCount2(false));
			assertEquals("My sales", chart.getSheetText(0, false));
			assertEquals("Sales pie", chart.getChartName(0, false));
			assertEquals(2, chart.getChartAt(0, false).getSeriesCount());

			// the template book: a chart sheet for each chart type
			chart.loadBook(true);
			assertEquals(9, chart.getSheetCount2(true));
			assertEquals("Pie", chart.getChartName(5, true));
			assertEquals(6, chart.getChartAt(5, true).getChartType());
			// a chart's settings applied to a chart sheet of it
			chart.setChartType((short) 1);
			// runOnChart applies the engine's settings to the chart sheet at index 5 of the
			// template book, turning that pie chart to type 1.
			chart.runOnChart(chart.getChartEngine(), 5, true);
			assertEquals(1, chart.getChartAt(5, true).getChartType());
		}
		finally
		{
			System.setProperty("user.home", userHome);
		}
	}
}

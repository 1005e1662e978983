/*
 * Checks that a chart with two series over three categories, painted at 400 by 300, places and
 * colours its columns, bars, lines, areas and bubbles by their values, finds items by hit test and
 * puts value labels outside the bars. Each test builds an engine with chart, then calls draw,
 * which paints it through ChartPainterTest.draw and stores the painter, the first sub group and
 * that group's trailing value axis in fields. Later assertions read those fields and the pixels of
 * ChartPainterTest.image. Every test is skipped without a display.
 */
package com.elrevia.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.paint.BoundsSink;
import com.seldelor.util.FormatBuffer;

import org.junit.Before;
import org.junit.Test;

public class AxisChartTest
{
	/**
	 * Set by each draw call and overwritten by the next one, so read them only after the draw they
	 * belong to.
	 */
	ChartPainter painter;
	ChartSubGroup band;
	ValueAxis values;

	@Before
	public void needsDisplay()
	{
		// Painting needs a screen, so a headless run skips the tests rather than failing them.
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	// East 3, 5, 2 and West 1, 4, 6 over Q1 to Q3
	static ChartEngine chart(int type)
	{
		ChartEngine engine = new ChartEngine();
		engine.setChartType((short) type);
		engine.addSeries("East", new double[] {3, 5, 2});
		engine.addSeries("West", new double[] {1, 4, 6});
		engine.setCategories(new String[] {"Q1", "Q2", "Q3"});
		return engine;
	}

	/**
	 * Returns item series of the plot renderer, whose first sub group must be a ChartSeriesGroup
	 * with a ValueAxis as its trailing axis.
	 */
	ChartNode draw(ChartEngine engine, int series) throws Exception
	{
		painter = ChartPainterTest.draw(new ChartPainter(engine), 400, 300);
		assertFalse(painter.failed);
		band = ((ChartSeriesGroup) painter.getPlotRenderer()).getSubGroup(0);
		values = (ValueAxis) band.trailing;
		return painter.getPlotRenderer().getItem(series);
	}

	int rgb(int colour)
	{
		return ChartPainterTest.rgb(colour);
	}

	int pixel(int x, int y)
	{
		return ChartPainterTest.image.getRGB(x, y);
	}

	@Test
	public void columnsAndBarsStandForTheirValues() throws Exception
	{
		ChartBarSeries east = (ChartBarSeries) draw(chart(3), 0);
		// the axis runs 0 to 6 by 2, with a gridline at each step
		FormatBuffer buffer = new FormatBuffer();
		// Four labels from "0" to "6" mean the axis steps by 2: 0, 2, 4, 6.
		assertEquals("0", values.dataSet.getValue(0, buffer));
		assertEquals("6", values.dataSet.getValue(3, buffer));
		assertEquals(4, values.count);
		int zero = values.toPosition(0, true), six = values.toPosition(6, true);
		// Sampled 3 pixels inside the band's right edge at the height of value 4, where a gridline
		// crosses.
		int gridline = pixel(band.bounds.x + band.bounds.width - 3, values.toPosition(4, true));
		assertEquals(rgb(23), gridline);
		// selected, the gridlines give a handle at the right end of each line
		com.f1j.paint.PaintState state = new com.f1j.paint.PaintState();
		// Painting the selected gridlines collects one handle per line; the first sits at the
		// band's right edge and at value 6.
		values.topBounds.paint(state);
		assertEquals(4, state.handles.count);
		assertEquals(band.bounds.x + band.bounds.width, state.handles.x[0]);
		assertEquals(values.toPosition(6, true), state.handles.y[0]);
		double[] v = {3, 5, 2};
		for (int i = 0; i < 3; i++)
		{
			BoundsSink bar = east.getItemBounds(i);
			// A bar's height is its share of the zero-to-six span: if that span is 240 pixels,
			// East's 5 gives 200, within 1 pixel.
			assertEquals(v[i] * (zero - six) / 6, bar.height, 1);
			// Each column stands on the zero line, so its bottom edge equals zero.
			assertEquals(zero, bar.y + bar.height);
			assertTrue(i == 0 || bar.x > east.getItemBounds(i - 1).x);
			assertEquals(rgb(ItemStyles.fillFor(0)), pixel(bar.x + bar.halfWidth(), bar.y + bar.halfHeight()));
		}
		// the bars of a bar chart run across, Q1 at the bottom
		ChartBarSeries west = (ChartBarSeries) draw(chart(0), 1);
		zero = values.toPosition(0, true);
		six = values.toPosition(6, true);
		// Across the page, positions grow to the right, so the span is six minus zero; West's Q3
		// value of 6 takes all of it.
		assertEquals(6 * (six - zero) / 6, west.getItemBounds(2).width, 1);
		assertEquals(zero, west.getItemBounds(2).x);
		// A larger y is lower on screen, so Q1 lies below Q3.
		assertTrue(west.getItemBounds(0).y > west.getItemBounds(2).y);
	}

	@Test
	public void aFreshPainterDrawsTheColumnsOnlyWhereTheyArePlaced() throws Exception
	{
		// no column at 0, 0 before the layout: the chart's top left corner keeps the frame's black
		draw(chart(3), 1);
		// 0xFF000000 is opaque black.
		assertEquals(0xFF000000, pixel(0, 0));
	}

	@Test
	public void linesAndAreasRunThroughTheValues() throws Exception
	{
		LineSeries line = (LineSeries) draw(chart(1), 0);
		AxisScaleLayout categories = (AxisScaleLayout) band.mainAxis;
		for (int i = 0; i < 3; i++)
		{
			// Each line point sits at its category's midpoint and at its value's position.
			assertEquals(categories.midpointAt(i), line.line.x[i]);
			assertEquals(values.toPosition(new double[] {3, 5, 2}[i], true), line.line.y[i]);
		}
		// The midpoint of the first segment lies on the drawn line, so it takes the series' line
		// colour.
		int x = (line.line.x[0] + line.line.x[1]) / 2, y = (line.line.y[0] + line.line.y[1]) / 2;
		assertEquals(rgb(ItemStyles.lineFor(0)), pixel(x, y));
		// an area fills down to the axis; stacked, West stands on East
		ChartEngine engine = chart(2);
		((SeriesModel) engine.series.items[0]).setStacked(true);
		((SeriesModel) engine.series.items[1]).setStacked(true);
		AreaSeries west = (AreaSeries) draw(engine, 1);
		// Stacked, West's Q1 point stands at East's 3 plus its own 1, and its Q3 point at 2 plus
		// 6.
		assertEquals(values.toPosition(3 + 1, true), west.line.y[0]);
		assertEquals(values.toPosition(2 + 6, true), west.line.y[2]);
		AreaSeries east = (AreaSeries) painter.getPlotRenderer().getItem(0);
		// Halfway between East's Q2 point and the zero line lies inside East's fill.
		int between = (east.line.y[1] + values.toPosition(0, true)) / 2;
		assertEquals(rgb(ItemStyles.fillFor(0)), pixel(east.line.x[1], between));
		assertEquals(rgb(ItemStyles.fillFor(1)), pixel(west.line.x[1], (west.line.y[1] + east.line.y[1]) / 2));
	}

	@Test
	public void aStackedAreaStandsOnTheSumOfTheSeriesBelow() throws Exception
	{
		// East 3, 5, -2, 4 and West 1, 4, 6, 2 stacked: at Q3 West runs from -2 up to -2 + 6
		ChartEngine engine = chart(2);
		engine.setSeriesValues(0, new double[] {3, 5, -2, 4}, null);
		engine.setSeriesValues(1, new double[] {1, 4, 6, 2}, null);
		engine.setCategories(new String[] {"Q1", "Q2", "Q3", "Q4"});
		((SeriesModel) engine.series.items[0]).setStacked(true);
		((SeriesModel) engine.series.items[1]).setStacked(true);
		AreaSeries west = (AreaSeries) draw(engine, 1);
		assertEquals(values.toPosition(4, true), west.line.y[2]);
		// The outline point at index 5 is expected at -2, the base that West stands on at Q3,
		// where East is negative.
		assertEquals(values.toPosition(-2, true), west.area.y[5]);
	}

	@Test
	public void bubblesAreSizedByTheirSizes() throws Exception
	{
		ChartEngine engine = chart(9);
		engine.setSeriesValues(0, new double[] {3, 5, 2}, new double[] {1, 4, 9});
		BubbleSeries east = (BubbleSeries) draw(engine, 0);
		BoundsSink small = east.getMarkerBounds(0), large = east.getMarkerBounds(2);
		// The middle bubble is centred at the height of its value, 5.
		assertEquals(values.toPosition(5, true), east.getMarkerBounds(1).y + east.getMarkerBounds(1).halfHeight(), 1);
		// Sizes 1 and 9 give a squared width ratio of 9, so bubble area follows size.
		assertEquals(9.0, (double) large.width * large.width / (small.width * small.width), 1.0);
		assertEquals(rgb(ItemStyles.fillFor(0)), pixel(large.x + large.halfWidth(), large.y + large.halfHeight()));
	}

	@Test
	public void hitsNegativeAndEmptyValues() throws Exception
	{
		ChartEngine engine = chart(3);
		engine.setSeriesValues(1, new double[] {-2, Double.NaN, 6}, null);
		ChartBarSeries west = (ChartBarSeries) draw(engine, 1);
		BoundsSink bar = west.getItemBounds(2);
		// Hits the centre of West's Q3 bar and expects that item back.
		HitTest h = new HitTest(bar.x + bar.halfWidth(), bar.y + bar.halfHeight());
		painter.render(null, h);
		assertSame(west.getItemAt(2), h.getResult());
		// -2 hangs below the axis; the empty value draws nothing
		int zero = values.toPosition(0, true);
		// A negative bar hangs from the zero line down to -2, which still lies inside the band.
		assertEquals(zero, west.getItemBounds(0).y);
		assertEquals(values.toPosition(-2, true), west.getItemBounds(0).y + west.getItemBounds(0).height);
		assertTrue(zero < band.bounds.y + band.bounds.height);
		// The NaN value gives a bar of zero height.
		assertEquals(0, west.getItemBounds(1).height);
	}

	@Test
	public void labelsAtTheOutsideEndSitPastTheBars() throws Exception
	{
		for (int type : new int[] {3, 0})
		{
			ChartEngine engine = chart(type);
			// Shows the value of East's Q2 point, with its position set.
			ChartStyle style = ((SeriesModel) engine.series.items[0]).getPoint(1).getStyle();
			style.showValue = true;
			style.positionSet = true;
			ChartBarSeries east = (ChartBarSeries) draw(engine, 0);
			BoundsSink bar = east.getItemBounds(1);
			ChartPoint label = east.getRenderer(1);
			// A column's label sits above the bar, with a smaller y; a bar's label sits to its
			// right.
			if (type == 3)
				assertTrue(label.y + label.height <= bar.y);
			else
				assertTrue(label.x >= bar.x + bar.width);
		}
	}
}

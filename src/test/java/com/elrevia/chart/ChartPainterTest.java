/*
 * Draws pie charts into an in-memory image and checks pixels and layout: slice fills, the legend
 * and its frame, the title, a doughnut's hole, a grid of five pies, and the output for an invalid
 * or empty model. The static helpers are also used by the other chart tests. Each call to context
 * replaces the shared image, adapter and draw context, so any pixel check reads the most recent
 * draw.
 */
package com.elrevia.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.awt.Adapter;
import com.f1j.awt.AwtFactory;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.swing.JBook;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.Test;

public class ChartPainterTest
{
	/**
	 * The image written by the latest context call; it is replaced on every draw.
	 */
	static BufferedImage image;
	/**
	 * The adapter of the latest context, used by rgb to turn palette indexes into pixel values.
	 */
	static Adapter adapter;
	/**
	 * The latest draw context, read by other tests that render again into the same image.
	 */
	static DrawContext dc;

	// needs a display: CI runs the tests under xvfb-run
	@Before
	public void needsDisplay()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	/**
	 * Makes a new RGB image of the given size and a context drawing into it through a fresh book's
	 * adapter.
	 */
	static DrawContext context(int w, int h)
	{
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		JBook book = new JBook();
		adapter = (Adapter) book.getAdapter();
		dc = AwtFactory.getInstance().acquireContext(book, image.createGraphics(), adapter, true, adapter.getGroup());
		return dc;
	}

	// a pie of 1, 1 and 2 named North, South and West, with a title
	static ChartEngine pie()
	{
		ChartEngine engine = new ChartEngine();
		engine.setChartType((short) 6);
		engine.addSeries("Sales", new double[] {1, 1, 2});
		engine.setCategories(new String[] {"North", "South", "West"});
		engine.setTitle("Sales by region");
		return engine;
	}

	static ChartPainter draw(ChartPainter painter, int w, int h)
	{
		// The bounds are set before drawing so that layout runs for a w by h chart.
		painter.setBounds(0, 0, w, h);
		painter.draw(context(w, h));
		return painter;
	}

	/**
	 * Gives the pixel value that palette colour index colour draws as in the current image.
	 */
	static int rgb(int colour)
	{
		return adapter.getColor(colour).getRGB();
	}

	/**
	 * Scans the box with exclusive right and bottom edges, stopping at the first pixel equal to
	 * rgb.
	 */
	static boolean has(int rgb, BoundsSink b)
	{
		for (int x = b.x; x < b.x + b.width; x++)
			for (int y = b.y; y < b.y + b.height; y++)
				if (image.getRGB(x, y) == rgb)
					return true;
		return false;
	}

	@Test
	public void drawsAndLaysOutAPie() throws Exception
	{
		ChartPainter painter = draw(new ChartPainter(pie()), 400, 300);
		// failed stays false when the model drew without error.
		assertFalse(painter.failed);
		PieChartView view = (PieChartView) painter.getPlotRenderer().getItem(0);
		BoundsSink pie = view.getPlotBounds();
		// The centre and radius come from the laid-out plot bounds, so the sample points follow
		// any layout change.
		int cx = pie.x + pie.halfWidth(), cy = pie.y + pie.halfHeight(), r = pie.halfWidth();
		// from the top clockwise: 1/4, 1/4, then the half on the left
		assertEquals(rgb(ItemStyles.fillFor(2)), image.getRGB(cx - r / 2, cy));
		assertEquals(rgb(ItemStyles.fillFor(0)), image.getRGB(cx + r / 2, cy - r / 2));
		assertEquals(rgb(ItemStyles.fillFor(1)), image.getRGB(cx + r / 2, cy + r / 2));
		// the legend has an entry per point, inside the chart and right of the pie
		ChartLegend legend = painter.legend;
		// The legend count is 3 for three points, which shows it lists points and not the single
		// series.
		assertEquals(3, painter.getBorderStyle().getCount());
		assertTrue(legend.width > 0 && legend.x > pie.x + pie.width && legend.x + legend.width <= 400 && legend.y + legend.height <= 300);
		assertTrue(has(rgb(ItemStyles.fillFor(2)), legend));
		// its frame lies on its bounds, round the entries
		assertEquals(rgb(0), image.getRGB(legend.x, legend.y + legend.halfHeight()));
		assertEquals(rgb(0), image.getRGB(legend.x + legend.halfWidth(), legend.y + legend.height - 1));
		// the title is drawn above the pie
		BoundsSink top = new BoundsSink();
		top.setBounds(0, 0, 400, pie.y);
		assertTrue(has(rgb(0), top));
		// the chart's size goes back to the model in twips: 400 pixels at 96 dpi are 6000
		assertEquals(6000, painter.getModel().getBounds().width);
	}

	@Test
	public void aDoughnutLeavesItsHoleUnfilled() throws Exception
	{
		ChartEngine engine = pie();
		engine.setChartType((short) 7);
		ChartPainter painter = draw(new ChartPainter(engine), 400, 300);
		BoundsSink ring = ((PieChartView) painter.getPlotRenderer().getItem(0)).getPlotBounds();
		int cx = ring.x + ring.halfWidth(), cy = ring.y + ring.halfHeight(), r = ring.halfWidth();
		// In the middle of the ring the pixel is palette colour 1 and not any slice fill.
		assertEquals(rgb(1), image.getRGB(cx, cy));
		// Three pixels inside the left edge lies within slice 2, the left half.
		assertEquals(rgb(ItemStyles.fillFor(2)), image.getRGB(cx - r + 3, cy));
	}

	@Test
	public void fivePiesShareThePlotInAGrid() throws Exception
	{
		ChartEngine engine = pie();
		for (int i = 0; i < 4; i++)
			engine.addSeries("S" + i, new double[] {1, 2});
		ChartPainter painter = draw(new ChartPainter(engine), 600, 300);
		ChartGroup grid = painter.getPlotRenderer();
		// two rows of three; the last row of two is centred
		BoundsSink first = ((PieChartView) grid.getItem(0)).getPlotBounds();
		BoundsSink fourth = ((PieChartView) grid.getItem(3)).getPlotBounds();
		BoundsSink fifth = ((PieChartView) grid.getItem(4)).getPlotBounds();
		// The fourth pie starts below the first, so it lies on the second row.
		assertTrue(fourth.y > first.y + first.height);
		assertTrue(fourth.x > first.x && fifth.x > fourth.x + fourth.width);
		for (int i = 0; i < 5; i++)
		{
			BoundsSink b = ((PieChartView) grid.getItem(i)).getPlotBounds();
			// Each plot must have a size and lie within the grid's width.
			assertTrue(b.width > 0 && b.x >= grid.x && b.x + b.width <= grid.x + grid.width);
		}
	}

	@Test
	public void anInvalidModelDrawsTheMessage()
	{
		ChartEngine engine = new ChartEngine();
		engine.setChartType((short) 6);
		// An engine with no series is invalid; some black text must appear inside a 2-pixel inset,
		// and no plot items are made.
		ChartPainter painter = draw(new ChartPainter(engine, new DragState(null)), 400, 100);
		BoundsSink all = new BoundsSink();
		all.setBounds(2, 2, 396, 96);
		assertTrue(has(rgb(0), all));
		assertEquals(0, painter.getPlotRenderer().getCount());
	}

	@Test
	public void aPieOfNoPointsDrawsItsTitleWithAnEmptyLegend()
	{
		ChartEngine engine = new ChartEngine();
		engine.setChartType((short) 6);
		engine.addSeries("Sales", new double[0]);
		engine.setTitle("Sales by region");
		ChartPainter painter = draw(new ChartPainter(engine), 400, 300);
		// Without points the legend has no entries, but the title is still drawn.
		assertEquals(0, painter.getBorderStyle().getCount());
		assertTrue(has(rgb(0), painter.title));
		// no message is drawn in the corner left of the title
		BoundsSink corner = new BoundsSink();
		corner.setBounds(2, 2, painter.title.x - 4, painter.title.height);
		// The corner box runs from the inset to just left of the title; any black there would mean
		// a message was drawn.
		assertFalse(has(rgb(0), corner));
	}
}

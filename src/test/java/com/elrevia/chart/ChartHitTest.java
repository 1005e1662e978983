package com.elrevia.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;

import org.junit.Before;
import org.junit.Test;

public class ChartHitTest
{
	ChartPainter painter;
	PieChartView view;
	BoundsSink pie;
	int cx, cy, r;

	@Before
	public void drawPie()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		painter = ChartPainterTest.draw(new ChartPainter(ChartPainterTest.pie()), 400, 300);
		view = (PieChartView) painter.getPlotRenderer().getItem(0);
		pie = view.getPlotBounds();
		cx = pie.x + pie.halfWidth();
		cy = pie.y + pie.halfHeight();
		r = pie.halfWidth();
	}

	ChartElement hit(int x, int y)
	{
		HitTest h = new HitTest(x, y);
		painter.render(null, h);
		return h.getResult();
	}

	@Test
	public void findsThePointTheLegendOrTheChart()
	{
		ChartElement e = hit(cx - r / 2, cy);
		assertEquals(11, e.getKind());
		assertEquals(2, ((DataPoint) e).value.getIndex());
		assertEquals(1, ((DataPoint) hit(cx + r / 2, cy + r / 2)).value.getIndex());
		ChartLegend legend = painter.legend;
		assertEquals(4, hit(legend.x + 2, legend.y + 2).getKind());
		assertSame(painter, hit(cx, pie.y + pie.height + 12));
		// a query finds the series by its index
		HitTest q = new HitTest(9, 0, 0);
		painter.render(null, q);
		assertSame(view, q.getResult());
	}

	@Test
	public void aSelectedSliceGivesItsHandlesAndOutline()
	{
		PaintState state = new PaintState();
		view.getItemAt(1).paint(state);
		// the two ends of the first edge, the end of the arc and the middle of the chord
		assertEquals(4, state.handles.count);
		assertEquals(cx, state.handles.x[0]);
		assertEquals(cy, state.handles.y[0]);
		assertEquals(1, state.outlines.size());
		assertTrue(((PointArray) state.outlines.elementAt(0)).sameAs(view.sectorAt(1)));
		// drawn over the chart when the view's selection
		HitTest selection = new HitTest(0, 0);
		selection.setSelection(view.getItemAt(1));
		painter.render(ChartPainterTest.dc, selection);
		assertEquals(ChartPainterTest.rgb(0), ChartPainterTest.image.getRGB(cx, cy));
	}

	@Test
	public void aSliceDraggedOutIsExploded()
	{
		DragState host = new DragState(null);
		host.graphics = ChartPainterTest.dc;
		host.setPainter(painter);
		DataPoint slice = view.getItemAt(0);
		HitResult drag = slice.hitTest(new HitQuery(painter, host));
		assertSame(slice, drag.getOwner());
		// the slice's middle is at -45 degrees: drag 40 pixels out along it
		int x = cx + r / 2, y = cy - r / 2;
		drag.beginDrag(x, y);
		drag.onDrag(x + 28, y - 28);
		int hx = view.sectorAt(0).x[0], hy = view.sectorAt(0).y[0];
		assertEquals(cx + 28, hx);
		assertEquals(cy - 27, hy);
		drag.onRelease();
		double distance = Math.sqrt((hx - cx) * (hx - cx) + (hy - cy) * (hy - cy));
		assertEquals((int) (distance * 100 / r + 0.5), slice.value.getExplosion());
		// drawn again with that slice out by its explosion and the others in place
		int shift = r * slice.value.getExplosion() / 100;
		assertEquals(cx + (int) (shift * Math.cos(Math.PI / 4) + 0.5), view.sectorAt(0).x[0]);
		assertEquals(cx, view.sectorAt(1).x[0]);
	}
}

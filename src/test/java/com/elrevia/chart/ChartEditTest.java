/*
 * Tests editing of a drawn pie chart. Dragging the title or a value label stores an offset in the
 * model, and later layouts reapply it. An edit action moves the model between its saved and
 * changed states. Chart events set dirty flags that one repaint consumes, and a change marked
 * before a repaint reaches the next paint. Each test gets its pie and draw context from
 * ChartPainterTest, whose shared image holds whatever was drawn last.
 */
package com.elrevia.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.Point;

import org.junit.Before;
import org.junit.Test;

public class ChartEditTest
{
	@Before
	public void needsDisplay()
	{
		// The tests draw through an AWT graphics context, so they are skipped rather than failed
		// without a display.
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	@Test
	public void aMovedTitleOrLabelKeepsItsPlace()
	{
		ChartEngine engine = ChartPainterTest.pie();
		// Showing the values of all three points gives the pie child label views, one of which is
		// dragged below.
		for (int i = 0; i < 3; i++)
			((SeriesModel) engine.series.items[0]).getPoint(i).getStyle().showValue = true;
		ChartPainter painter = ChartPainterTest.draw(new ChartPainter(engine), 400, 300);
		// the title moved 50 pixels right keeps 50 pixels of the plot area in 1/4000 of its width
		ChartLabel title = painter.title;
		Point area = new Point();
		painter.measureInto(area);
		int x = title.x;
		title.setHovered(true);
		title.x += 50;
		title.layoutElement();
		title.setHovered(false);
		// The offset is stored as a rounded fraction of the plot width. For an area 400 pixels
		// wide, (50 * 4000 + 200) / 400 = 500.
		assertEquals((50 * 4000 + area.x / 2) / area.x, engine.getGroupModel().getLayout().getOffset().x);
		title.updateLayout(ChartPainterTest.dc);
		title.updateBounds();
		// A delta of 1 allows for the pixel lost when the offset is converted to 1/4000 units and
		// back.
		assertEquals(x + 50, title.x, 1);
		// a pie label moved away keeps its angle and distance from the pie's centre
		AngledLabelLayout label = ((PieChartView) painter.getPlotRenderer().getItem(0)).getChildView(0);
		// A label with no width was never laid out, so the drag below would prove nothing.
		assertTrue(label.width > 0);
		label.setHovered(true);
		label.translate(30, -20);
		label.layoutElement();
		label.setHovered(false);
		Point offset = label.getLayoutSpec().getOffset();
		assertTrue(offset.x != 0 || offset.y != 0);
		int centreX = label.x + label.halfWidth(), centreY = label.y + label.halfHeight();
		// The label is put back at its default centre so that applyOffset alone must restore the
		// dragged centre. This shows the offset is kept relative to the default position.
		label.x = label.defaultX - label.halfWidth();
		label.y = label.defaultY - label.halfHeight();
		label.applyOffset();
		assertEquals(centreX, label.x + label.halfWidth(), 1);
		assertEquals(centreY, label.y + label.halfHeight(), 1);
	}

	@Test
	public void anEditIsUndoneAndRedone() throws Exception
	{
		ChartEngine engine = ChartPainterTest.pie();
		// The action is made before the changes, so it holds the state with explosion 0 and values
		// 1, 1, 2.
		ChartEditAction edit = new ChartEditAction(engine, "Explode");
		engine.setExplosion(30);
		engine.setSeriesValues(0, new double[] {5, 5, 5}, null);
		// apply returns the model to the state saved when the action was made: point 2 again has
		// 2, not the new 5.
		edit.apply();
		assertEquals(0, engine.getAxisModel().getExplosion());
		assertEquals(2, engine.getAxisModel().getSeries(0).getFormatting().getPoint(2).getX(), 0);
		// redo brings back the explosion and values set after the action was made.
		edit.redo();
		assertEquals(30, engine.getAxisModel().getExplosion());
		assertEquals(5, engine.getAxisModel().getSeries(0).getFormatting().getPoint(2).getX(), 0);
	}

	@Test
	public void chartEventsMarkAndRepaintTheirParts()
	{
		// Slot 0 counts repaints of a box and slot 1 counts full repaints made by the host.
		final int[] repaints = new int[2];
		DragState host = new DragState(null)
		{
			public void repaint(BoundsSink box)
			{
				repaints[0]++;
			}

			public void repaintAll()
			{
				repaints[1]++;
			}
		};
		ChartPainter painter = ChartPainterTest.draw(new ChartPainter(ChartPainterTest.pie(), host), 400, 300);
		assertFalse(painter.plotDirty || painter.legendDirty);
		painter.onChartEvent(new ChartEvent(painter, ChartEvent.LAYOUT_LEGEND | ChartEvent.REPAINT_LEGEND));
		assertTrue(painter.legendDirty);
		assertFalse(painter.plotDirty);
		assertEquals(4, host.getDirtyFlags());
		// The second call finds nothing dirty, so only one box repaint is counted.
		painter.repaintIfNeeded();
		painter.repaintIfNeeded();
		assertEquals(1, repaints[0]);
		assertEquals(0, repaints[1]);
		// a repaint of the chart covers its parts
		painter.onChartEvent(new ChartEvent(painter, ChartEvent.REPAINT_CHART | ChartEvent.REPAINT_PLOT));
		// A chart repaint replaces the plot's box repaint: the box count stays at 1 and one full
		// repaint is added.
		painter.repaintIfNeeded();
		assertEquals(1, repaints[0]);
		assertEquals(1, repaints[1]);
	}

	@Test
	public void aChangeMarkedBeforeARepaintIsLaidOutAtTheNextPaint()
	{
		ChartEngine engine = ChartPainterTest.pie();
		DragState view = new DragState(null);
		view.paint(engine, ChartPainterTest.context(400, 300), 400, 300);
		// the legend is hidden, and the view repaints before it paints again
		engine.setLegendVisible(false);
		// The flag value 4 is the same one the legend event set on the host in the test above.
		view.markDirty(4);
		view.repaintAll();
		view.paint(engine, ChartPainterTest.context(400, 300), 400, 300);
		// The image is taken now because the next draw makes a new shared image.
		java.awt.image.BufferedImage drawn = ChartPainterTest.image;
		// the pie takes the legend's room, as a new painter lays it out
		ChartPainter fresh = ChartPainterTest.draw(new ChartPainter(engine), 400, 300);
		BoundsSink pie = ((PieChartView) fresh.getPlotRenderer().getItem(0)).getPlotBounds();
		int cx = pie.x + pie.halfWidth(), cy = pie.y + pie.halfHeight(), r = pie.halfWidth();
		// The point at three quarters of the radius to the right lies in slice 0 of the new
		// layout. It shows slice 0's fill only if the view's paint used that layout.
		assertEquals(ChartPainterTest.rgb(ItemStyles.fillFor(0)), drawn.getRGB(cx + r * 3 / 4, cy - r / 4));
	}
}

/*
 * Checks geometry helpers without a chart model: the point list of a pie wedge, squaring a box, a
 * test against a line through an edge point, and marker sizes in pixels. Only the marker test
 * needs a display.
 */
package com.elrevia.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PointArray;

import org.junit.Test;

public class ChartGeometryTest
{
	@Test
	public void arcsSquaresAndSides()
	{
		PointArray arc = new PointArray();
		BoundsSink box = new BoundsSink();
		box.setBounds(0, 0, 100, 100);
		// a wedge from 0 to 90 degrees in steps of 7: the centre, 13 steps and the end
		ChartPainter.buildArc(arc, box, 0, 90, true);
		// The steps fall at 0, 7, … 84 degrees, which is 13 points; the centre and the 90 degree
		// end make 15.
		assertEquals(15, arc.count);
		assertEquals(50, arc.x[0]);
		assertEquals(50, arc.y[0]);
		assertEquals(100, arc.x[1]);
		assertEquals(50, arc.y[1]);
		// At 90 degrees the point is at the bottom (50, 100), so angles turn clockwise on screen
		// as y grows downward.
		assertEquals(50, arc.x[14]);
		assertEquals(100, arc.y[14]);
		box.setBounds(0, 0, 300, 100);
		GridLayout.squareBounds(box);
		// The square takes the shorter side, 100, and is centred: x = (300 - 100) / 2.
		assertEquals(100, box.x);
		assertEquals(100, box.width);
		assertEquals(100, box.height);
		// past the line through (10, 0) square to the centre's direction
		assertTrue(PieChartView.segmentsIntersect(10, 0, 12, 5, 0, 0));
		// For (10, 0) the line is x = 10: (12, 5) is past it and (8, 5) is not.
		assertFalse(PieChartView.segmentsIntersect(10, 0, 8, 5, 0, 0));
		assertTrue(PieChartView.segmentsIntersect(10, 10, 20, 20, 0, 0));
		// For (10, 10) the line is x + y = 20. (20, 0) lies on it and does not count, while (20,
		// 20) with a sum of 40 does.
		assertFalse(PieChartView.segmentsIntersect(10, 10, 20, 0, 0, 0));
	}

	@Test
	public void markersAreSizedByShape()
	{
		// markerBounds converts twips through a draw context, so a display is needed.
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		DrawContext dc = ChartPainterTest.context(10, 10);
		ItemBrush brush = new ItemBrush();
		brush.automatic = false;
		brush.shape = 1;
		brush.size = 150;
		BoundsSink b = new BoundsSink();
		// 150 twips are 10 pixels: a square is made odd and two smaller
		ChartPainter.markerBounds(dc, 50, 50, -1, brush, b, 0);
		assertEquals(9, b.width);
		// The 9-pixel square is centred on x = 50: 50 - 4 = 46.
		assertEquals(46, b.x);
		brush.shape = 2;
		brush.size = 165;
		ChartPainter.markerBounds(dc, 50, 50, -1, brush, b, 0);
		// 165 twips are 11 pixels, yet this shape comes out 10 wide.
		assertEquals(10, b.width);
		brush.shape = 6;
		brush.size = 315;
		ChartPainter.markerBounds(dc, 50, 50, -1, brush, b, 0);
		// 315 twips are 21 pixels; this shape keeps that width with a height of only 2.
		assertEquals(21, b.width);
		assertEquals(2, b.height);
	}
}

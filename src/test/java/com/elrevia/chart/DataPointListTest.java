/*
 * Checks that sorting a point list by value is stable.
 */
package com.elrevia.chart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataPointListTest
{
	@Test
	public void sortKeepsEqualValuesInOrder()
	{
		DataPointList list = new DataPointList();
		list.setDimension(3);
		list.addPoint(3, 0);
		list.addPoint(1, 0);
		list.addPoint(3, 1);
		// The points are (value 3, x 0), (value 1, x 0) and (value 3, x 1). After sorting, the two
		// 3s must keep x 0 then x 1.
		list.sortByValue();
		assertEquals(1, list.getPoint(0).getY(), 0);
		assertEquals(3, list.getPoint(1).getY(), 0);
		assertEquals(0, list.getPoint(1).getX(), 0);
		assertEquals(1, list.getPoint(2).getX(), 0);
	}
}

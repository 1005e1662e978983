package com.elrevia.chart;

import java.util.EventObject;

/**
 * A chart event with its source object.
 * 
 */

public class ChartEvent extends EventObject
{
	/**
	 * The constructor is package-private, so events are created from this package.
	 */
	ChartEvent(Object target)
	{
		super(target);
	}
}

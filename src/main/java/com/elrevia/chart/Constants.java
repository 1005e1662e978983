package com.elrevia.chart;

/**
 * The constants of charts that an owner of a chart takes in; it uses none yet.
 */
public interface Constants
{
}

package com.f1j.spreadsheet;

/**
 * The manual page breaks of a sheet in one direction: the first count entries of positions, each
 * the row or column that starts a page, in ascending order.
 */
public class PageBreakList
{
	public int count;
	public int[] positions = new int[0];
} // class PageBreakList

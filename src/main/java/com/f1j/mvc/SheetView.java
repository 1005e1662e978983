package com.f1j.mvc;

/**
 * The view of a sheet that a view container shows.
 */
public class SheetView
{
	/**
	 * True when a view repaints at once for each change, as a drag moves, rather than drawing the
	 * moved outline in XOR and repainting at the end.
	 */
	public static boolean immediateRepaint;
}

package com.f1j.mvc;

/**
 * The view of a sheet that a view container shows.
 */
public class SheetView
{
}

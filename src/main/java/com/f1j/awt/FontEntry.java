package com.f1j.awt;

/**
 * An AWT font with its metrics.
 */
public class FontEntry
{
	public java.awt.Font font;
	public java.awt.FontMetrics metrics;
}

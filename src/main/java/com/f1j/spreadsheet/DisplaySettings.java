package com.f1j.spreadsheet;

/**
 * How a sheet is shown: its zoom in percent.
 */
public class DisplaySettings
{
	private int zoom = 100;

	public int getZoom()
	{
		return zoom;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
	}
} // class DisplaySettings

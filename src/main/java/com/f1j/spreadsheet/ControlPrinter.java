package com.f1j.spreadsheet;

/**
 * Draws form controls where no platform component shows them, as when printing.
 */
public class ControlPrinter
{
	/**
	* Draw an option button in a box of w by h pixels at the origin: a circle, filled in the
	* middle when selected, and the label beside it.
	*/
	public void printRadioButton(com.f1j.paint.DrawContext g, int w, int h, String label, boolean selected)
	{
		int d = Math.min(h, 13);
		int top = (h - d) / 2;
		g.applyCursor(0, 0);
		g.applyRow(0);
		g.drawOval(0, top, d, d);
		if (selected)
			g.fillOval(d / 4, top + d / 4, d - d / 2, d - d / 2);
		g.setTextColor(0);
		g.drawChars(label.toCharArray(), 0, label.length(), d + 4, top + (d + g.getAscent() - g.getDescent()) / 2);
	}
} // class ControlPrinter

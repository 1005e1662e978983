package com.f1j.mvc;

import com.elrevia.chart.ChartEngine;
import com.f1j.paint.DrawContext;
import com.f1j.ui.ChartComponent;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.RadioComponent;
import com.seldelor.util.Group;

/**
 * The link between a view and the book it shows. The platform side of a
 * view extends this class.
 */
public abstract class Adapter
{
	/**
	 * The group of the book this adapter shows.
	 */
	protected Group group;

	/**
	 * Returns the group of the book this adapter shows.
	 */
	public Group getGroup()
	{
		return group;
	}

	/**
	 * Returns a new platform option button.
	 */
	public abstract RadioComponent createRadioButton();

	/**
	 * Returns a new platform editor of text boxes on a background of a palette colour.
	 */
	public abstract MultiFontTextArea createMultiFontTextArea(int bkColorIdx);

	/**
	 * Returns a new platform component that shows a chart.
	 */
	public abstract ChartComponent createChart(ChartEngine engine);

	/**
	 * Returns the locale id of the user interface.
	 */
	public int getUILocale()
	{
		return group.getUILocaleId();
	}

	/**
	 * Returns a drawing context on the component that shows the view.
	 */
	public abstract DrawContext getDrawContext();

	/**
	 * Gives a drawing context back for reuse.
	 */
	public abstract void release(DrawContext dc);

	/**
	 * Tells the user of an error.
	 */
	public abstract void showError(Exception e);

	/**
	 * Sets the mouse cursor of the view: 0 the default, 1003 the one for moving.
	 */
	public abstract void setCursor(int id);

	/**
	 * Asks for the view to be repainted soon, on the thread that paints.
	 */
	public abstract void requestRepaint();
}

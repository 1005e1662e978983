package com.f1j.ui;

import com.elrevia.chart.DragState;
import com.f1j.mvc.Adapter;
import com.f1j.spreadsheet.GRChart;

/**
 * The platform component that shows a chart object in a sheet window.
 */
public interface ChartComponent extends ComponentHandle
{
	/**
	 * Return the chart's view: what it draws on, its selection and its controller.
	 */
	DragState getView();

	Adapter getAdapter();

	/**
	 * Open the dialog that sets the chart's type and the range of its data.
	 */
	void launchWizard(GRChart chart);
}

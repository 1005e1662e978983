package com.elrevia.chart;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;

/**
 * The line and fill of a chart object on its sheet.
 */
public class ChartDrawSet
{
	public CellValue brush = new CellValue();
	public CellCursor pen = new CellCursor();
}

package com.elrevia.chart;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.TextAttributes;
import com.seldelor.util.FormatBuffer;

/**
 * Source of the data drawn by a legend entry: the marker, the fill and the
 * label text with its style.
 * 
 */

public interface LegendModel
{
	int getPadding();
	int getGap();
	int getLength();
	CellValue getBorderStyle();
	FormatBuffer formatLabel(FormatBuffer buffer);
	TextAttributes getTextStyle();
	ItemBrush getItems();
	CellCursor getFill();
	/**
	 * Chooses between the line-and-marker drawing and a plain box in LegendBox.
	 */
	boolean isVisible();
	boolean isExpanded();
	boolean hasTitle();
}

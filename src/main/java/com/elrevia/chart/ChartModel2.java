package com.elrevia.chart;

import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

/**
 * The data model of a chart series as used by the chart rendering code.
 * 
 */

public interface ChartModel2
{
	int getRowCount();
	boolean supportsType(short type);
	double getScale();
	int getDepth();
	Axis getAxis();

	/**
	 * Return the style model of the series
	 */

	ChartStyle getStyle();
	ChartValue getPoint(int index);
	int getSeriesCount();
	/**
	 * Return the automatic colour of the series
	 */
	int getAutoColor();
	String[] getLabels();
	Marker getMarker(int index);
	Format getFormat();
	/**
	 * ChartNode.fillRange writes this into ranges[0], and getLabel shows it plus one.
	 */
	int getLastIndex();
	String getTitle();
	int getType();
	DataPointList getFormatting();
	/**
	 * ChartNode.setModel takes each point's ChartValue from this list's values.
	 */
	LockableBase getData();
	int getFlags();
	short getKind();
	int getWidth();
	int getHeight();
	boolean isReversed();
	boolean isStacked();
	boolean isVisibleLine();
	void resize(int depth) throws F1Exception;
	void setAutoScale(boolean scaling);
	void setFormat(Format format)  throws F1Exception;
	void setStacked(boolean stacked);
	void setIndex(int state)  throws F1Exception;
	void setKind(short kind);
	void setDepth(int offset);
}

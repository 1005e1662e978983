package com.elrevia.chart;

/**
 * A drag of a chart part, begun where a hit test found the part.
 */
public interface HitResult
{
	void beginDrag(int x, int y);

	void onDrag(int x, int y);

	void onRelease();

	ChartElement getOwner();
}

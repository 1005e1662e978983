package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point;
import com.f1j.paint.PointArray;

// Places a data label around a pie slice
class AngledLabelLayout extends ChartPoint {

	AngledLabelLayout(ChartPainter chart, DataPoint dp) {
		super(chart, dp);
	}

	// labels of this layout may be rotated
	boolean supportsRotation() {
		return true;
	}

	/**
	 * Only labels at layout position 1 report an extent; horizontal selects width, otherwise
	 * height.
	 */
	int getExtent(boolean horizontal) {
		if (!isDrawable() || getLayoutPosition() != 1) return 0;
		if (hasLayoutPosition()) {
			return horizontal ? width : height;
		}
		return horizontal ? width : height;
	}

	// returns true if the angle is within 45 degrees of the horizontal axis
	private boolean isNearHorizontal(double angle) {
		if (angle >= -45 && angle <= 45) return true;
		if (angle >= 135 && angle <= 225) return true;
		if (angle >= 315 && angle <= 360) return true;
		if (angle >= -180 && angle <= -135) return true;
		return false;
	}

	// Place the label at the middle of the outline
	void placeAtMedian(DrawContext c, PointArray pa) {
		if (isDrawable()) {
			measure(c);

			// midpoint between the points at three quarters and one quarter of the outline
			int x1 = pa.x[pa.count * 75 / 100];
			int y1 = pa.y[pa.count * 75 / 100];
			int x2 = pa.x[pa.count * 25 / 100];
			int y2 = pa.y[pa.count * 25 / 100];
			int xx = (x1 + x2) * 50/100;
			int yy = (y1 + y2) * 50/100;

			x = xx - halfWidth();
			y = yy - halfHeight();

			// Here the default holds the label's centre, not its top-left corner; placeOnCircle
			// and applyLayout rely on that.
			defaultX = x + halfWidth();
			defaultY = y + halfHeight();

			if (hasLayoutPosition()) {
				layoutElement();		// Move label
			} else {
				applyOffset();		// Apply stored offset
			}

			setPosition(xx, yy);
		}
	}
	
	// Calculate and set the label bounds and label position
	void placeAtAngle(DrawContext c, BoundsSink bounds, double angle) {
		if (isDrawable()) {
			// Half the bounds width is the radius, e.g. width 200 at angle 0 puts the anchor 100
			// px right of the centre.
			int weldBoxWidth = bounds.halfWidth();

			int xx = bounds.x + bounds.halfWidth();
			int yy = bounds.y + bounds.halfHeight();

			int anchorX = (int) (xx + weldBoxWidth * Math.cos(angle * Math.PI / 180) + 0.5);
			int anchorY = (int) (yy + weldBoxWidth * Math.sin(angle * Math.PI / 180) + 0.5);

			// The label goes on the anchor's side away from the centre, and is centered on an axis
			// where anchor and centre line up.
			x = (xx >  anchorX) ? (anchorX - width) :
				((xx == anchorX) ? (anchorX - halfWidth()) :
				anchorX);

			y = (yy >  anchorY) ? (anchorY - height) :
				((yy == anchorY) ? (anchorY - halfHeight()) :
				anchorY);

			// Angles that are not multiples of 45 degrees need the label moved along the edge
			if (((int) angle) % 45 != 0) {
				double extendUp = weldBoxWidth * Math.sin(Math.PI / 4);

				if (isNearHorizontal(angle)) {
					double extendH = weldBoxWidth * Math.sin(angle * Math.PI / 180);

					y = adjustEdge(y, halfHeight(), extendH, extendUp);

					// Cross is the label edge facing the pie's centre line; clampToCircle then
					// pushes the label out to the circle at that edge.
					x = clampToCircle(x, width, x > xx, extendH < 0 ? y + height : y, weldBoxWidth, yy, xx);
				} else {
					double extendW 
						= (weldBoxWidth * Math.cos(angle * Math.PI / 180));

					x = adjustEdge(x, halfWidth(), extendW, extendUp);
					y = clampToCircle(y, height, y > yy, extendW < 0 ? x + width : x, weldBoxWidth, xx, yy);
				}
			}

			defaultX = x + halfWidth();
			defaultY = y + halfHeight();

			if (hasLayoutPosition()) {
				// Layout this label w.r.t attribute Element
				switch(getLayoutPosition()) {
					case 2:
						// Case 2 centres the label 75% of the way from centre to anchor, case 3
						// halfway; other positions keep the default.
						x = xx + ((anchorX - xx) * 75/100) - halfWidth();
						y = yy + ((anchorY - yy) * 75/100) - halfHeight();
						break;

					case 3:		// at mid point
						x = xx + ((anchorX - xx) * 50/100) - halfWidth();
						y = yy + ((anchorY - yy) * 50/100)- halfHeight();
						break;
				}

				// Move label per layout relative to its default position
				layoutElement();

			} else {	// in default layout mode
				applyOffset();
			}

			setPosition(anchorX, anchorY);
		}
	}

	/**
	 * When the end point changes, the leader line is collapsed to the new point unless omitted.
	 */
	void setPosition(int x, int y) {
		super.setPosition(x, y);

		if (hasLeaderLine()) {
			int previousX = leaderLine.right;
			int previousY = leaderLine.bottom;
			if (x != previousX || y != previousY) {
				// Do not draw a leader line if:
				boolean omitLine;
				// Without a layout position, the line is left as it was when segmentsIntersect
				// reports true for the old and new ends against the plot centre.
				if (hasLayoutPosition()) {
					omitLine = false;
				} else {
					BoundsSink plot = ((PieChartView) getView()).getPlotBounds();
					omitLine = PieChartView.segmentsIntersect(
							x, y, previousX, previousY, 
							plot.x + plot.halfWidth(), 
							plot.y + plot.halfHeight());
				}

				if (!omitLine) {
					leaderLine.set(x, y, x, y);
				}
			}
		}
	}

	/**
	 * offset.x is degrees around the pie centre and offset.y thousandths of the plot width along
	 * the radius.
	 */
	void applyOffset() {
		Point offset = getLayoutSpec().getOffset();

		// Apply offset adjustment to label position
		PieChartView ph = (PieChartView) getView();
		BoundsSink pa = ph.getPlotBounds();

		placeOnCircle(offset.x, offset.y,
				pa.x + pa.halfWidth(), pa.y + pa.halfHeight(), pa.width);

		chart.clampToBounds(this);	// Make sure label is fully visible
	}

	// Rotate the default position around the center and move it along the radius
	private void placeOnCircle(int degreeDelta, int radiusDelta, int xx, int yy, int weldBoxWidth) {
		if ((degreeDelta != 0) || (radiusDelta != 0)) {
			int anchorX = defaultX;
			int anchorY = defaultY;

			// The current angle is truncated to whole degrees before the delta is added.
			int angle = 
				(int) (Math.atan2(anchorY - yy, anchorX - xx) * 180.0 / Math.PI) + degreeDelta;
			int chordLength =
				(int) Math.sqrt((anchorY - yy) * (anchorY - yy) + (anchorX - xx) * (anchorX - xx)) + 
					radiusDelta * weldBoxWidth / 1000;

			int xxx = xx + (int) (chordLength * Math.cos(angle * Math.PI / 180.0) + 0.5);
			int yyy = yy + (int) (chordLength * Math.sin(angle * Math.PI / 180.0) + 0.5);

			x = xxx - halfWidth();
			y = yyy - halfHeight();
		}
	}

	// Push a coordinate out so the label stays outside the circle
	private int clampToCircle(int value, int size, boolean positiveSide, int cross, int radius, int crossCenter, int center) {
		double edge = positiveSide ?
			Math.sqrt(radius * radius - (cross - crossCenter) * (cross - crossCenter)) + center :
			-Math.sqrt(radius * radius - (cross - crossCenter) * (cross - crossCenter)) + center - size;

		if (positiveSide) {
			if (edge > value) {
				return (int) (edge + 0.5);
			}
			return value;
		}
		if (edge < value) {
			return (int) (edge + 0.5);
		}
		return value;
	}

	// Shift a coordinate in proportion to the extent along the edge
	private int adjustEdge(int value, int halfSize, double hypotenuseSegment, double wholeHypotenuse) {
		double b = (hypotenuseSegment > 0 ?
					(value - (1 - hypotenuseSegment / wholeHypotenuse)   * halfSize + 0.5) :
					(value + (halfSize + hypotenuseSegment / wholeHypotenuse  * halfSize) + 0.5));

		return (int) b;
	}

	//  Calculate and store the layoutSpecs offset w.r.t default pos
	void applyLayout(LayoutOffset offset) {
		int degreeOffset = 0;		// movement around the center
		int r = 0;	// movement along the radius

		boolean offsetChanged = !offset.isDefault();
		if (offsetChanged) {
			PieChartView ph = (PieChartView) getView();
			BoundsSink pa = ph.getPlotBounds();
			int plotWidth = pa.width;

			// Get Center of pie
			int centerX = pa.x + pa.halfWidth();
			int centerY = pa.y + pa.halfHeight();

			int labelCenterX = x + halfWidth();
			int labelCenterY = y + halfHeight();

			// Get label angle from center
			double labelAngle = Math.atan2(labelCenterY - centerY, labelCenterX - centerX) * 180.0 / Math.PI;

			// Subtract off angle for default placement
			double angleDelta = labelAngle - (int) (Math.atan2(defaultY - centerY, defaultX - centerX) * 180.0 / Math.PI);

			// Add/subtract 0.5 for positive, negative numbers to round properly
			degreeOffset = (angleDelta < 0.0) ? (int) (angleDelta - 0.5) : (int) (angleDelta + 0.5);

			// effect = label distance from center - default distance, in thousandths of the plot width
			double effect = 1000.0 * (
						Math.sqrt((labelCenterY - centerY) * 
						(labelCenterY - centerY) + 
						(labelCenterX - centerX) * (labelCenterX - centerX)) -

						(int) Math.sqrt((defaultY - centerY) * 
						(defaultY - centerY) + 
						(defaultX - centerX) * (defaultX - centerX))) / plotWidth;

			// Rounds half away from zero, like degreeOffset.
			r = (effect < 0) ? ((int) (effect - 0.5)) : ((int) (effect + 0.5));

			// Re-snaps the label to the rounded offset so the drawing matches what is stored.
			placeOnCircle(degreeOffset, r, centerX, centerY, plotWidth);
		}

		// Save parameters!
		Point location = offset.getOffset();
		location.x = degreeOffset;
		location.y = r;
	}
}

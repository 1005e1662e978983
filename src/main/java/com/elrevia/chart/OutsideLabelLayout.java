package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point;

// Places a bar's data label either beside the bar or within it
class OutsideLabelLayout extends ChartPoint {
	/**
	 * Set by layoutLabel and read by applyOffset and applyLayout, so stored offsets are applied
	 * and recovered with the same sign flips.
	 */
	private boolean reversed;

	OutsideLabelLayout(ChartPainter chart, DataPoint dp) {
		super(chart, dp);
	}

	// Calculate and set the label bounds and label position
	void layoutLabel(DrawContext c, BoundsSink bounds, boolean reversed) {
		if (isDrawable()) {
			this.reversed = reversed;

			// Constants
			boolean isHorizontal = chart.getModel().isHorizontal();
			int leftInset = chart.leftInset;
			int topInset  = chart.topInset;

			measure(c);

			// Label centered on the bar
			int centeredX = bounds.x + bounds.halfWidth() - halfWidth();
			int centeredY = bounds.y + bounds.halfHeight() - halfHeight();

			// Label just outside the bar
			int outsideX;
			int outsideY;
			if (isHorizontal) {
				outsideX = centeredX;
				// Horizontal charts: reversed puts the label below the bar's bottom edge,
				// otherwise above its top edge.
				outsideY = reversed ?
					(bounds.y + bounds.height + topInset + 1) :
					(bounds.y - height - topInset);
			} else {
				outsideX = reversed ?
					(bounds.x - width - leftInset) :
					(bounds.x + bounds.width + leftInset + 1);
				outsideY = centeredY;
			}

			// Rotation 1 starts outside the bar; every other rotation starts centered.
			if (textFormat.getRotation() == 1) {
				x = outsideX; y = outsideY;
			} else {
				x = centeredX; y = centeredY;
			}

			// Save the default position
			defaultX = x; 
			defaultY = y;

			if (hasLayoutPosition()) {	// Layout this label w.r.t attribute Element
				// Set labels position
				switch(getLayoutPosition()) {
					case 1:
						x = outsideX; y = outsideY;
						break;
					// Cases 2 and 4 mirror each other: inside the bar against opposite ends, and
					// reversed swaps the ends.
					case 2:
						if (isHorizontal) {
							x = centeredX;
							y = reversed ?
								bounds.y + bounds.height - height - topInset :
								bounds.y + topInset + 1; 
						} else {
							x = reversed ? bounds.x + leftInset + 1 : bounds.x + bounds.width - width - leftInset;
							y = centeredY;
						}
						break;
					case 3:
						x = centeredX;
						y = centeredY;
						break;
					case 4:
						if (isHorizontal) {
							x = centeredX;
							y = reversed ?
								bounds.y + topInset + 1 :
								bounds.y + bounds.height - height - topInset;
						} else {
							x = reversed ? bounds.x + bounds.width - width - leftInset : bounds.x + leftInset + 1;
							y = centeredY;
						}
						break;
				}

				// Move label per layout relative to its default position
				layoutElement();

			} else {
				applyOffset();
			}

			// The anchor sits 3 pixels past the bar's end on the label side, wherever the label
			// itself ended up.
			if (isHorizontal) {
				setPosition(bounds.x + bounds.halfWidth(), reversed ? bounds.y + bounds.height + 3 : bounds.y - 3);
			} else {
				setPosition(reversed ? bounds.x - 3 : bounds.x + bounds.width + 3, bounds.y + bounds.halfHeight());
			}
		}
	}  

	// Apply user's offset to our bounds
	void applyOffset() {
		Point offset = getLayoutSpec().getOffset();

		int offsetX = (int) offset.x;
		int offsetY = (int) offset.y;
		if ((offsetX != 0) || (offsetY != 0)) {
			BoundsSink bar = getView().getBounds();
			int barWidth = bar.width;
			int barHeight = bar.height;

			int labelXAmt = 0, labelYAmt = 0;	// they move this much

			if (chart.getModel().isHorizontal()) {
				// offsets are in thousandths of the bar size; round it
				labelXAmt = (int)((offsetX * barWidth + (offsetX < 0 ? -1000 : 1000) / 2) / 1000);
				labelYAmt = (int)((offsetY * barHeight + (offsetY < 0 ? -1000 : 1000) / 2) / 1000);

				// Label may be moved up or down
				if (reversed) labelYAmt = -labelYAmt;
			} else {
				// Vertical bars swap axes: the stored y offset moves the label in x and the stored
				// x offset moves it in y.
				labelXAmt = (int)((offsetY * barWidth + (offsetY < 0 ? -1000 : 1000) / 2) / 1000);
				labelYAmt = (int)((offsetX * barHeight + (offsetX < 0 ? -1000 : 1000) / 2) / 1000);

				if (!reversed) labelXAmt = -labelXAmt;
				labelYAmt = -labelYAmt;
			}

			// Update bounds
			x += labelXAmt;
			y += labelYAmt;

		}
		// Runs even with a zero offset, so the label is always clamped.
		chart.clampToBounds(this);
	}

	// Calculate and store the layoutSpecs offset. Moves label from default pos.
	void applyLayout(LayoutOffset offset) {
		int offsetX = 0;
		int offsetY = 0;

		// A default offset stores 0,0 even if the label was dragged.
		boolean offsetChanged = !offset.isDefault();
		if (offsetChanged) {
			int labelXAmt = x - defaultX, labelYAmt = y - defaultY;

			if ((labelXAmt != 0) || (labelYAmt != 0)) {
				BoundsSink bar = getView().getBounds();
				int barWidth = bar.width;
				int barHeight = bar.height;	// size of the bar

				if (chart.getModel().isHorizontal()) {
					// convert from pixels to thousandths of the bar size
					offsetX = (int) ((1000 * labelXAmt + ((labelXAmt < 0) ? -barWidth : barWidth) / 2) / barWidth);

					offsetY = (int) ((1000 * labelYAmt + ((labelYAmt < 0) ? -barHeight : barHeight) / 2) / barHeight);

					// These sign flips match applyOffset, so a stored offset reproduces this move.
					if (reversed) offsetY = -offsetY;
				} else {
					offsetY = (int) ((1000 * labelXAmt + ((labelXAmt < 0) ? -barWidth : barWidth) / 2) / barWidth);
					if (!reversed) offsetY = -offsetY;

					offsetX = -((int) ((1000 * labelYAmt + ((labelYAmt < 0) ? -barHeight : barHeight) / 2) / barHeight));
				}
			}
		}

		// Save parameters!
		Point location = offset.getOffset();
		location.x = offsetX;
		location.y = offsetY;
	}
}

/*
 * Positions and paints a title element whose data and enabled flag come from the chart's getColors
 * model. updateLayout centres it across the chart near the top of the plot and records that spot
 * as its origin; updateBounds then shifts it by the stored offset scaled to the measured chart
 * size, and applyLayout turns the current displacement from the origin back into that offset.
 * Offsets are in units of 1/4000 of the measured extent, so the two conversions undo each other up
 * to rounding.
 */
package com.elrevia.chart;

import com.f1j.paint.DrawContext;
import com.f1j.paint.Point;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

class ChartLabel extends ChartElement2 {
	/**
	 * Origin set by updateLayout and used by applyLayout as the zero point of the offset.
	 */
	int originX, originY;
	ChartLabel(ChartPainter h) {
		super(h);
	}
	void beginPaint(DrawContext cl) {
		cl.getCommandFactory().create((short) 104).setSource(this);
	}
	void handleEvent(DrawContext cl, HitTest t) {
		if (cl==null) {
			if (t.isQuery()) {
				t.visit(this);
			} else if (isDrawable() && super.chart.intersectsClip(this)) {
				setSelected(t);
			}
			return;
		} 
		if (isDrawable() && super.chart.intersectsClip(this)) {
			paintWithSelection(cl);
		}
	}
	Axis getStyle() {
		return getData();
	}
	PropertyModel getAttributes() {
		return getData();
	}
	LayoutOffset getLayoutSpec() {
		return getData().getLayout();
	}
	public Format getFormat() {
		return getData().getFormat();
	}
	public Object getSource() {
		return getData();
	}
	public String getLabel() {
		return super.chart.getLabel(9);
	}
	public short getKind() {
		return 2;
	}
	GroupModel getData() {
		return super.chart.getColors();
	}
	public boolean isPlaceholder() {
		return true;
	}
	boolean isDrawable() {
		return getData().isEnabled();
	}
	void updateLayout(DrawContext cl) {
		paintScaled(cl,78,48);
		// Example: chart width 400 and label width 100 give x 150; chart height 500 and plotY 20
		// give y 20 + 10 = 30.
		this.x = originX = (super.chart.width - width) / 2;
		y = originY = super.chart.plotY + super.chart.height*2/100;
	}
	void updateBounds() {
		Point loc = getLayoutSpec().getOffset();
		int visX = loc.x;
		int visY = loc.y;
		if (visX !=0 || visY != 0) {
			Point dims = super.chart.obtainRect();
			super.chart.measureInto(dims);
			int edgeW = dims.x;
			int edgeH = dims.y;
			super.chart.releaseRect();
			// Rounds half away from zero. Example: offset 1000 with width 400 gives (400000 +
			// 2000) / 4000 = 100, and -1000 gives -100; the chart then clamps the result.
			this.x += (visX*edgeW+(visX<0?-4000:4000)/2)/4000;
			y += (visY*edgeH+(visY<0?-4000:4000)/2)/4000;	
		}
		super.chart.clampToBounds(this);
	}
	public void setFormat(Format f) throws F1Exception {
		getData().setFormat(f);
	}
	void applyLayout(LayoutOffset l) {
		int dx = this.x - originX;
		int dy = y - originY;
		int visX = 0;
		int visY = 0;
		// The offset stays 0 when the layout is none or the label sits at its origin. Example: dx
		// 100 with width 400 gives (400000 + 200) / 400 = 1000.
		if (!l.isNone() && (dx!=0 || dy!=0)) {
			Point dims = super.chart.obtainRect();
			super.chart.measureInto(dims);
			int edgeW = dims.x;
			int edgeH = dims.y;
			super.chart.releaseRect();
			visX = (dx*4000+(dx<0?-edgeW:edgeW)/2)/edgeW;
			visY = (dy*4000+(dy<0?-edgeH:edgeH)/2)/edgeH;
		}
		Point loc = l.getOffset();
		loc.x = visX;
		loc.y = visY;
	}
}

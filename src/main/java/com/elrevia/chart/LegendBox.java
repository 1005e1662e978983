/*
 * Lays out and draws one legend entry: a marker area at the left and a text area beside it.
 * setModel and then drawLabels must run first; drawLabels measures the label through the drawing
 * context, places both areas relative to the entry and sizes the entry. After that, setBounds or
 * translate move the entry and both areas together, and drawContent paints them.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawCommand;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextAttributes;
import com.seldelor.util.FormatBuffer;

/**
 * Provide layout and painting methods for a legend entry, made of a marker
 * area and a text area.
 * 
 */

class LegendBox extends BoundsSink
{
	private ChartPainter			owner;
	private LegendModel		model;
	private BoundsSink	markerBounds;
	private BoundsSink	textBounds;

	LegendBox(ChartPainter chart)
	{
		this.owner = chart;
		this.markerBounds = new BoundsSink();
		this.textBounds = new BoundsSink();
	}

	void drawTitle(DrawContext p, int edgeX, boolean alignRight)
	{
		DrawCommand command = p.getCommandFactory().create((short) 103);
		BoundsSink destination;

		if (alignRight)
			destination = this;
		else
		{
			destination = this.owner.getTempRect();
			// Resets the shared temporary rectangle so the command carries an empty area instead
			// of whatever it last held.
			destination.setBounds(0, 0, 0, 0);
		}

		command.setArea(destination);
		command.setIndex(edgeX);

		command.setName(model.formatLabel(owner.getFormatBuffer()).toString());
	}

	void drawContent(DrawContext p)
	{
		int m, x, y, mx, my;

		if (model.isVisible())
		{
			x = this.markerBounds.x;
			// mx and my mark the centre of the marker area; the line runs from its left edge to
			// its right edge at mid-height.
			mx = this.markerBounds.x + this.markerBounds.halfWidth();
			y = my = this.markerBounds.y + this.markerBounds.halfHeight();
			m = this.markerBounds.x + this.markerBounds.width;

			/**
			 * Draw the fill, and a line through the middle of the marker area
			 */

			owner.useBorder(p, this.model.getFill(),
				model.getLength(), model.getPadding());
			p.drawLine(x, y, m, my);

			/**
			 * Draw the marker inside of the marker area
			 */

			if (model.hasTitle())
			{
				// The marker uses the smaller side of the area, e.g. 20 by 13 gives 13.
				m = Math.min(this.markerBounds.width, this.markerBounds.height);

				int gap = model.getGap();
				ItemBrush hint = model.getItems();
				// The owner's temporary rectangle receives the marker bounds computed below and is
				// then read by drawMarker.
				BoundsSink dr = owner.getTempRect();

				ChartPainter.markerBounds(p, mx, my, m, hint, dr, gap);

				owner.drawMarker(p, hint, dr, gap);
			}

		}
		else
		{
			/**
			 * Draw a box in the marker area.
			 */

			p.setCursor(this.model.getFill());
			owner.useRotatedFill(p, this.model.getBorderStyle(), model.getLength(), false);

			ChartPainter.drawBox(p,
				this.markerBounds.x, this.markerBounds.y,
				this.markerBounds.width, this.markerBounds.height, true);
		}

		// The label is drawn in both branches, after the marker or box.
		p.drawText(model.formatLabel(owner.getFormatBuffer()), textBounds, createTextStyle());
	}

	private TextAttributes createTextStyle()
	{
		// Sets centre-free fixed alignment, no rotation, word wrap, auto size and clipping on the
		// attributes the model returns, then returns them.
		TextAttributes item = model.getTextStyle();

		item.setHorizontalAlignment(1);
		item.setVerticalAlignment(0);
		item.setRotation(0);
		item.setWordWrap(true);
		item.setAutoSize(true);
		item.setClipped(true);

		return item;
	}

	void setModel(LegendModel model)
	{
		this.model = model;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		// The sub-areas are shifted by x and y rather than set, so this relies on them still being
		// relative, as drawLabels leaves them.
		super.setBounds(x, y, w, h);

		this.textBounds.translate(x, y);
		this.markerBounds.translate(x, y);
	}

	void drawLabels(DrawContext p, int mw, int mh, boolean shift)
	{
		int lineHeight, markerHeight, markerWidth, indent, maxWidth, maxHeight;

		lineHeight = p.getLineHeight();
		p.getDescent();

		// With a line height of 20, the marker height is 13; without shift the width is also 13
		// and the indent is 30, so the text may use mw minus 30 minus rightInset.
		markerHeight = lineHeight * 65 / 100;
		markerWidth = shift ? this.owner.titleX : markerHeight;

		indent = lineHeight * 150 / 100 + (markerWidth - markerHeight);
		maxWidth = mw - (indent + this.owner.rightInset);
		maxHeight = mh;

		FormatBuffer buffer = model.formatLabel(owner.getFormatBuffer());
		TextAttributes format = createTextStyle();

		/* -------- Learn the size of the text */

		this.textBounds.width = maxWidth;
		this.textBounds.height = maxHeight;
		// The first pass measures the text within the limits, and formatText writes the resulting
		// extent back into textBounds.
		p.formatText(buffer, textBounds, format, 32768);

		/**
		 * If the text extent is still too large then lay it out again within
		 * the limits
		 */

		if (this.textBounds.width > maxWidth
			|| this.textBounds.height > maxHeight)
		{
			// Only on overflow are both dimensions clamped to the limits and the text laid out
			// again with another flag.
			this.textBounds.width = Math.min(this.textBounds.width, maxWidth);
			this.textBounds.height = Math.min(this.textBounds.height, maxHeight);

			p.formatText(buffer, textBounds,
				format, 67108864);
		}

		this.textBounds.x = indent - this.owner.rightInset;
		this.textBounds.y = 1 + this.owner.rightInset;

		// Centres the marker in the indent, e.g. indent 30 and width 13 give x 8, and puts its
		// bottom one pixel above the end of the first text line.
		this.markerBounds.x = (indent - markerWidth) / 2;
		this.markerBounds.y = this.textBounds.y + lineHeight - markerHeight - 1;
		this.markerBounds.width = markerWidth;
		this.markerBounds.height = markerHeight;

		/**
		 * The entry's own bounds, relative to the legend
		 */

		this.x = 0;
		this.y = 0;
		this.width = indent + this.textBounds.width + this.owner.rightInset;
		this.height = this.textBounds.height + this.owner.plotX;
	}

	public void translate(int x, int y)
	{
		super.translate(x, y);

		this.markerBounds.translate(x, y);
		this.textBounds.translate(x, y);
	}
}

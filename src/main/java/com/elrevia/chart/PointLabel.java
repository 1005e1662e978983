/*
 * Lays out and paints an axis title, reading its text, look, format and layout offset from the
 * title group of the axis model. layoutCenter sizes it with paintScaled and places it against the
 * axis bounds. paintWithHit then either paints it or, when given no drawing context, records a
 * hit-test selection. isDrawable guards both, so the title is skipped when the axis has no model
 * or its title group is disabled.
 */
package com.elrevia.chart;

import com.f1j.paint.DrawContext;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;

/**
 * The title of an axis, centred beside it.
 */
class PointLabel extends ChartElement2
{
	private ChartAxisBase axis;

	PointLabel(ChartAxisBase axis)
	{
		super(axis.environment);
		this.axis = axis;
	}

	private GroupModel getData()
	{
		return this.axis.model.title;
	}

	/**
	 * Size the title and put it outside the axis: left of a vertical one, below a horizontal one.
	 */
	void layoutCenter(DrawContext dc)
	{
		if (!isDrawable())
			return;
		paintScaled(dc, 50, 20);
		com.f1j.paint.Rect b = this.axis.bounds;
		if (this.axis.horizontal)
		{
			this.x = this.chart.x + this.chart.plotX;
			this.y = (b.top + b.bottom - this.height) / 2;
		}
		else
		{
			this.x = (b.left + b.right - this.width) / 2;
			this.y = this.chart.y + this.chart.height - this.height - this.chart.plotY;
		}
	}

	void paintWithHit(DrawContext dc, HitTest h)
	{
		if (!isDrawable())
			return;
		// A null context marks a hit-test pass, so selection is set instead of painting.
		if (dc == null)
			setSelected(h);
		else
			paintWithSelection(dc);
	}

	boolean isDrawable()
	{
		// The model is checked first because getData reads its title field.
		return this.axis.model != null && getData().isEnabled();
	}

	Axis getStyle()
	{
		return getData();
	}

	PropertyModel getAttributes()
	{
		return getData();
	}

	LayoutOffset getLayoutSpec()
	{
		return getData().getLayout();
	}

	public Format getFormat()
	{
		return getData().getFormat();
	}

	public Object getSource()
	{
		return getData();
	}

	public String getLabel()
	{
		return this.chart.getLabel(9);
	}

	public short getKind()
	{
		return 2;
	}

	public boolean isPlaceholder()
	{
		return true;
	}

	public void setFormat(Format format) throws F1Exception
	{
		getData().setFormat(format);
	}
}

package com.elrevia.chart;

import com.f1j.paint.DrawCommand;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.Obj;

/**
 * A data point of a chart node, with its value and renderer
 * 
 */

class DataPoint extends Obj implements ChartElement
{
	ChartValue value;
	ChartNode parent;
	ChartPoint renderer;

	/**
	 * Leaves parent and value unset; attach supplies them before use.
	 */
	DataPoint()
	{
		this.renderer = new ChartPoint();
	}

	/**
	 * Construct a point of the node, with a renderer made by the node
	 */

	DataPoint(ChartNode parent)
	{
		this.parent = parent;
		// The parent creates the renderer, so ChartNode subclasses can change its type through
		// newRenderer.
		this.renderer = this.parent.newRenderer(this);
	}

	/**
	 * Write the drawing command of the point
	 * @param output Drawing context
	 * @param list Points of the record
	 */

	void writeMarker(DrawContext output, PointArray list)
	{
		DrawCommand touch;

		touch = output.getCommandFactory().create((short) 106);
		touch.setIndex(this.value.getIndex());
		touch.setName(this.value.formatName(parent.context.getFormatBuffer()).toString());
		touch.setValue(this.value.formatValue(parent.context.getFormatBuffer()).toString());

		touch.setPoints(list);
		output.addCommand(touch);
	}

	/**
	 * @param query Query object
	 * @return HitResult
	 */

	public HitResult hitTest(HitQuery query)
	{
		return new PieSliceDragHandler(this, query);
	}

	/**
	 * 
	 * @param ranges Range array
	 */

	public void fillRange(int[] ranges)
	{
		// ranges needs at least two entries: the point index goes to ranges[1], then the parent
		// writes ranges[0].
		ranges[1] = this.value.getIndex();
		this.parent.fillRange(ranges);
	}

	/**
	 * Return the index of the point within the parent node
	 */

	int getIndex()
	{
		return this.parent.indexOf(this);
	}

	/**
	 * 
	 * @return Format
	 */

	public Format getFormat()
	{
		return this.value.getFormat();
	}

	public Object getSource()
	{
		return this.value;
	}

	/**
	 * Return the point label
	 */

	public String getLabel()
	{
		return this.buildLabel(true);
	}

	/**
	 * 
	 * @param withValue Whether to add the value
	 */

	String buildLabel(boolean withValue)
	{
		ChartPainter consumer = this.parent.context;
		// The point number shown is its index plus one.
		String text = consumer.getString(1, this.parent.getLabel(), String.valueOf(this.value.getIndex() + 1));

		if (withValue)
			text = consumer.getString(2, text,
				value.formatValue(consumer.getFormatBuffer()).toString());

		return text;
	}

	/**
	 * 
	 * @return short
	 */

	public short getKind()
	{
		return 11;
	}

	/**
	 * Let the parent paint this point, if it is found in the parent
	 * @param point Paint state
	 */

	public void paint(PaintState point)
	{
		int index = getIndex();

		// An index of -1 skips painting this point.
		if (index != -1)
			this.parent.paintItem(point, index);
	}

	/**
	 * 
	 * @param value Value <CODE>ChartValue</CODE>
	 * @param feed Feed boolean
	 */

	void setValue(ChartValue value, boolean feed)
	{
		this.value = value;
		// The renderer is rebound to the new value's style on every call.
		this.renderer.bind(this.value.getStyle(), feed);
	}

	/**
	 * Set the parent and take the value at the index from its model
	 */

	void attach(ChartNode parent, int index)
	{
		this.parent = parent;
		this.value = this.parent.model.getPoint(index);
		this.renderer.attach(this, this.value.getStyle());
	}

	/**
	 * True when the point's label is shown
	 */

	boolean isDrawable()
	{
		return this.renderer.isDrawable();
	}

	/**
	 * Hit-test the point's label; true when it is shown and the point is in it
	 */

	boolean hitTest(HitTest query)
	{
		return isDrawable() && this.renderer.setSelected(query);
	}

	/**
	 * Draw the point's label, with its box and text
	 */

	void paintMarker(DrawContext output)
	{
		if (isDrawable())
			this.renderer.paintWithSelection(output);
	}

	/**
	 * True for type 6, and for type 7 only in the last series
	 * @return boolean
	 */

	public boolean isPlaceholder()
	{
		// Type 6 always counts as a placeholder, type 7 only in the last series of the group, and
		// all other types never do.
		int kind = value.getChartType();

		if (kind == 7)
			return this.parent.isLast();
		else
		if (kind != 6)
			return false;

		return true;
	}

	/**
	 * @return boolean
	 */

	public boolean hasChildren()
	{
		return true;
	}

	/**
	 * 
	 * @param format Format
	 */

	public void setFormat(Format format) throws F1Exception
	{
		this.value.setFormat(format);
	}
}

package com.elrevia.chart;


/**
 * The model of an axis: its data, its labels' look and title, its tick marks (major leading,
 * minor trailing), its gridlines (major left, minor right), its line, its direction and band size,
 * and for a value axis its minimum, maximum and major unit when they are fixed.
 */
public class ChartSpec extends ChartLayout
{
	AxisData dataSet;
	PropertyModel properties = new PropertyModel();
	GroupModel title = new GroupModel();
	LabelSpec leadingSpec = new LabelSpec(2, 100);
	LabelSpec trailingSpec = new LabelSpec(0, 60);
	LabelSpec labelStyle = new LabelSpec(0, 0);
	ChartLayout leftSpec;
	ChartLayout rightSpec = new ChartLayout(false);
	boolean visible = true;
	boolean labels = true;
	boolean secondary;
	boolean reversed;
	int offsetX, offsetY;
	int size = 1;
	boolean autoScale = true;
	double min, max, major;

	ChartSpec(AxisData dataSet, boolean gridlines)
	{
		super(true);
		this.dataSet = dataSet;
		this.leftSpec = new ChartLayout(gridlines);
		this.leftSpec.border.update(1, 23, 0, false);
	}

	public AxisData getDataSet()
	{
		return this.dataSet;
	}

	public PropertyModel getProperties()
	{
		return this.properties;
	}

	public LabelSpec getLeadingSpec()
	{
		return this.leadingSpec;
	}

	public LabelSpec getTrailingSpec()
	{
		return this.trailingSpec;
	}

	/**
	 * Return the major gridlines.
	 */
	public ChartLayout getLeftSpec()
	{
		return this.leftSpec;
	}

	/**
	 * Return the minor gridlines.
	 */
	public ChartLayout getRightSpec()
	{
		return this.rightSpec;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	public boolean hasLabels()
	{
		return this.labels;
	}

	/**
	 * True when the axis runs down the plot, its values placed along y.
	 */
	public boolean isHorizontal()
	{
		return (this.dataSet.kind == 1) == this.dataSet.engine.isAutoLayout();
	}

	public boolean isSecondary()
	{
		return this.secondary;
	}

	public int getOffsetX()
	{
		return this.offsetX;
	}

	public int getOffsetY()
	{
		return this.offsetY;
	}

	public LabelSpec getLabelStyle()
	{
		return this.labelStyle;
	}

	/**
	 * Return the share of the plot the axis' band takes.
	 */
	public int getSize()
	{
		return this.size;
	}
}

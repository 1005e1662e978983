package com.elrevia.chart;

import com.f1j.paint.FontSpec;
import com.f1j.paint.TextFormat;
import com.seldelor.util.FormatBuffer;

/**
 * The look of a part that shows a text: the text, its font, colour and layout, and where the
 * part was moved to.
 */
public class PropertyModel extends Axis
{
	String text = "";
	FontSpec font = new FontSpec("SansSerif", 200, false, false);
	int textColor;
	TextFormat textAttributes = new TextFormat();
	LayoutOffset layout = new LayoutOffset();

	public TextFormat getTextAttributes()
	{
		return this.textAttributes;
	}

	/**
	 * Append the text of the part to a buffer and return the buffer.
	 */
	public FormatBuffer formatText(FormatBuffer buffer)
	{
		buffer.appendString(this.text);
		return buffer;
	}

	public FontSpec getFont()
	{
		return this.font;
	}

	public int getTextColor()
	{
		return this.textColor;
	}

	public LayoutOffset getLayout()
	{
		return this.layout;
	}

	void copyFrom(PropertyModel src)
	{
		super.copyFrom(src);
		this.text = src.text;
		this.font.copyFrom(src.font);
		this.textColor = src.textColor;
		this.layout.copyFrom(src.layout);
	}
}

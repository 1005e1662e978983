/*
 * Measures text with a FontMetrics chosen by setFont, which must be called before either width
 * method. If the draw context has a native Graphics, the metrics come from
 * GraphicsContext.setFont. Otherwise they come from the FontProvider, and the lookup is repeated
 * only when the font or the computed size changes.
 */
package com.f1j.awt;

import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.paint.TextLayoutBase;
import com.seldelor.util.Mapper;
import com.seldelor.util.Obj;

import java.awt.FontMetrics;

public class TextLayout extends TextLayoutBase
{
	public static final long serialVersionUID = 1L;

	transient int currentSize;
	transient FontSpec currentFont;
	transient boolean rotationSupported = Obj.isJava2orBetter();

	transient FontProvider fontProvider;

	private transient FontMetrics metrics;

	public TextLayout(Adapter adapter)
	{
		fontProvider = (FontProvider)
		        adapter.getGroup().loadInstance(Mapper.m_strMap[3]);
	}

	public int width(char[] text, int off, int len)
	{
		return metrics.charsWidth(text, off, len);
	}

	public int width(char c)
	{
		return metrics.charWidth(c);
	}

	public void setFont(FontSpec font, DrawContext dc, int zoom,
		int resolution)
	{
		super.font = font;
		super.scale = zoom;
		super.pointSize = resolution;
		invalidate();
		GraphicsContext gc = (GraphicsContext)dc;
		// Integer arithmetic: resolution 96, zoom 100 and size 200 give (1920000+72000)/144000 =
		// 13.
		int size =
			(resolution * zoom * font.size + (72 * 1000)) / (144 * 1000);
		if (gc != null && gc.getNativeContext() != null)
		{
			gc.setFont(font, zoom, resolution);
			metrics = gc.metrics;
			// Clearing currentFont forces a fresh provider lookup on the next call that has no
			// draw context.
			currentFont = null;
			super.ascent = metrics.getMaxAscent();
			super.descent = metrics.getMaxDescent();
			super.lineHeight = super.ascent + super.descent;
			return;
		}
		if ((font != currentFont || currentSize != size))
		{
			currentSize = size;
			currentFont = font;
			metrics = fontProvider.lookup(font.getFaceName(), size,
				font.isBold(), font.isItalic()).metrics;
			super.ascent = metrics.getMaxAscent();
			super.descent = metrics.getMaxDescent();
			super.lineHeight = super.ascent + super.descent;
		}
	}

	public boolean canRotateText()
	{
		return rotationSupported;
	}
}

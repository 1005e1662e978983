package com.f1j.awt;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.paint.PointArray;
import com.f1j.ui.ImageSink;
import com.seldelor.util.Group;
import com.seldelor.util.Locale;
import com.seldelor.util.Mapper;
import com.seldelor.util.Obj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * This is the AWT implementation of a DrawContext.
 * 
 * Attach a Graphics object to this context using attach().
 */
public class GraphicsContext extends DrawContext
{
	private FontProvider fontMap;

	private String[] fontNames;
	private int lastFontIndex = -1;

	private String sansFontName;
	private String serifFontName;
	private boolean hasSansFont;
	private boolean hasSerifFont;
	private boolean useLogicalFonts; // Java 1.3 and beyond

	private BoundsSink clipBounds = new BoundsSink();

	private Shape[] clipStack = new Shape[8];
	private int clipDepth;

	protected Graphics graphics;

	protected java.awt.Component component;

	private int screenResolution;

	/**
	 * This is the cached adapter reference.
	 */
	protected Adapter adapter;

	protected boolean xorMode = false;

	private int ascent;
	private int descent;
	private int lineHeight;

	FontMetrics metrics;

	public void copyArea(int x, int y, int w, int h, int dx, int dy)
	{
		graphics.copyArea(x, y, w, h, dx, dy);
	}

	/**
	 * Disposes the Graphics only when this context owns it. A Graphics supplied by the caller is
	 * dropped without being disposed.
	 */
	public void release()
	{
		super.release();
		component = null;
		if (graphics != null)
		{
			if (ownsGraphics)
			{
				graphics.dispose();
			}
			graphics = null;
		}
	}

	/**
	 * Draws a raster image within the context.
	 * @param im the Object being imaged
	 * @param x,y,w,h the bounding box of image on screen
	 */
	public void drawImage(ImageSink im, int x, int y, int w, int h, Object obs)
	{
		im.drawImage(this, x, y, w, h, obs);
	}

	/**
	 * This primitive is used for drawing text strings directly to the
	 * backing store. The text is drawn with the specified spatial
	 * origin in the current color and font.
	 */
	public void drawChars(char text[], int off, int len, int x, int y)
	{
		// Reapplies the text color, since an earlier fill or line call may have left a different
		// color on the Graphics.
		setColorIndex(colorIndex);
		graphics.drawChars(text, off, len, x, y);
	}

	/**
	 * This primitive is used for drawing rotated text strings. This
	 * implementation ignores the angle and draws the text unrotated.
	 */
	public void drawRotatedChars(char text[], int off, int len, int x, int y, double thetaRadians)
	{
		drawChars(text, off, len, x, y);
	}

	/**
	 * This primitive is used for drawing a filled segment of a
	 * circle in the current fill color.  The segment is specified
	 * with bounding box and start and sweep angles:
	 * @param x,y,w,h,start,sweep the segment's bounding box and angular extent
	 */
	public void fillArc(int x, int y, int w, int h, int start, int sweep)
	{
		applyFillColor();
		// AWT outlines cover one extra pixel in each direction, so the width and height are
		// reduced by one to keep the shape inside the w×h box.
		graphics.fillArc(x, y, w - 1, h - 1, start, sweep);
	}

	/**
	 * This primitive is used for drawing a filled oval in the current
	 * fill color.
	 * @param x,y,w,h the bounding box of the oval
	 */
	public void fillOval(int x, int y, int w, int h)
	{
		applyFillColor();
		graphics.fillOval(x, y, w, h);
	}

	/**
	 * This primitive is used for drawing a filled polygon in the
	 * current fill color.
	 * @param polygon the PointArray that defines the polygon
	 */
	public void fillPolygonShape(PointArray polygon)
	{
		fillPolygon(polygon.x, polygon.y, polygon.count);
	}

	/**
	 * This primitive is used for drawing a filled polygon in the
	 * current fill color.
	 * @param xs,ys,nPts the vectors that define the polygon
	 */
	public void fillPolygon(int[] xs, int[] ys, int nPts)
	{
		applyFillColor();
		graphics.fillPolygon(xs, ys, nPts);
	}

	/**
	 * This primitive is used for drawing a filled rectangle in the
	 * current fill color.
	 * @param x,y,w,h the rectangle's bounding box
	 */
	public void fillRect(int x, int y, int w, int h)
	{
		applyFillColor();
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Match order: a case-insensitive exact match first, then the first list name containing s,
	 * then the first list name contained in s. Both partial tests are case sensitive. Returns null
	 * when nothing matches. Only exact matches are remembered.
	 */
	private String matchFontName(String s)
	{
		// The index of the last exact match is remembered so that a font
		// requested over and over again is found with a single comparison.
		if (lastFontIndex != -1)
		{
			if (s.equalsIgnoreCase(fontNames[lastFontIndex]))
			{
				return fontNames[lastFontIndex];
			}
		}

		int partialCase = -1;
		int reversePartialCase = -1;
		// For example, with s "Arial" and the list ["Arial Black", "Arial"], the exact match at
		// index 1 wins over the partial match at index 0.
		for (int i = 0; i < fontNames.length; i++)
		{
			if (s.equalsIgnoreCase(fontNames[i]))
			{
				lastFontIndex = i;
				return fontNames[i];
			}

			if (partialCase == -1 && fontNames[i].indexOf(s) >= 0)
			{
				partialCase = i;
			}

			if (reversePartialCase == -1 && s.indexOf(fontNames[i]) >= 0)
			{
				reversePartialCase = i;
			}
		}

		if (partialCase != -1)
		{
			return fontNames[partialCase];
		}

		if (reversePartialCase != -1)
		{
			return fontNames[reversePartialCase];
		}

		return null;
	}

	/**
	 * This primitive is used for drawing an outlined segment of a
	 * circle in the current line color, unless the line style is hidden.
	 * @param x,y,w,h,start,sweep the segment's bounding box and angular extent
	 */
	public void drawArc(int x, int y, int w, int h, int start, int sweep)
	{
		if (!lineStyle.isModeNone())
		{
			applyLineColor();
			// Same one-pixel reduction as in fillArc, so the outline stays within the bounding
			// box.
			graphics.drawArc(x, y, w - 1, h - 1, start, sweep);
		}
	}

	/**
	 * This primitive is used for drawing an outlined oval in the
	 * current line color, unless the line style is hidden.
	 * @param x,y,w,h the bounding box of the oval
	 */
	public void drawOval(int x, int y, int w, int h)
	{
		if (!lineStyle.isModeNone())
		{
			applyLineColor();
			graphics.drawOval(x, y, w - 1, h - 1);
		}
	}

	/**
	 * This primitive is used for drawing an outlined polygon in the
	 * current line color, unless the line style is hidden.
	 * @param polygon the PointArray that defines the polygon
	 */
	public void drawPolygon(PointArray polygon)
	{
		if (!lineStyle.isModeNone())
		{
			applyLineColor();
			graphics.drawPolygon(polygon.x, polygon.y, polygon.count);
		}
	}

	/**
	 * This primitive is used for drawing a connected set of line
	 * segments in the current line color, unless the line style is hidden.
	 * @param xs,ys,nPts the vectors that define the polyline
	 */
	public void drawPolyline(int[] xs, int[] ys, int nPts)
	{
		if (!lineStyle.isModeNone())
		{
			applyLineColor();
			graphics.drawPolyline(xs, ys, nPts);
		}
	}

	/**
	 * This primitive is used for drawing an outlined rectangle in the
	 * current line color, unless the line style is hidden.
	 * @param x,y,w,h the rectangle's bounding box
	 */
	public void drawRect(int x, int y, int w, int h)
	{
		if (!lineStyle.isModeNone())
		{
			applyLineColor();
			graphics.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * Resolves the font using java fonts.
	 * @param font requested font
	 * @return resolved java font
	 */
	public FontEntry resolveFont(final FontSpec font, int size)
	{
		String fontName = font.getFaceName();
		boolean bold = font.isBold();
		boolean italic = font.isItalic();
		// Trailing style suffixes are stripped repeatedly and case-insensitively. For example,
		// "Times.Bold.Italic" becomes "Times" with both bold and italic set. Stripping stops at
		// the first unknown suffix. Requiring i > 0 means a leading dot never empties the name.
		int i = fontName.lastIndexOf('.');
		while (i > 0)
		{
			String s = fontName.substring(i).toUpperCase();
			if (s.equals(".BOLD"))
			{
				fontName = fontName.substring(0, i);
				bold = true;
			}
			else if (s.equals(".ITALIC"))
			{
				fontName = fontName.substring(0, i);
				italic = true;
			}
			else if (s.equals(".BOLDITALIC") || s.equals(".ITALICBOLD"))
			{
				fontName = fontName.substring(0, i);
				italic = true;
				bold = true;
			}
			else
			{
				break;
			}
			i = fontName.lastIndexOf('.');
		}

		String faceName = matchFontName(fontName);

		// Fallback order is the locale's sans-serif font, then its serif font, then the AWT
		// logical name "sansserif".
		if (faceName == null)
		{
			if (hasSansFont)
			{
				faceName = sansFontName;
			}
			else if (hasSerifFont)
			{
				faceName = serifFontName;
			}
			else
			{
				faceName = "sansserif";
			}
		}

		return fontMap.lookup(faceName, size, bold, italic);
	}

	/**
	 * This method returns the current clipping rectangle.  It is
	 * guaranteed not to be null.
	 */
	public BoundsSink currentClip()
	{
		// The same BoundsSink is returned every time, so each call overwrites the previous result.
		Rectangle r = graphics.getClipBounds();

		if (r != null)
		{
			clipBounds.x = r.x;
			clipBounds.y = r.y;
			clipBounds.width = r.width;
			clipBounds.height = r.height;
		}
		else
		{
			// With no clip set, the result is a box from -32000 that spans 64000 in each
			// direction.
			clipBounds.x = clipBounds.y = -32000;
			clipBounds.height = clipBounds.width = 64000;
		}
		return clipBounds;
	}

	/**
	 * This method returns the Graphics object this context is
	 * wrapping.
	 */
	public Object getNativeContext()
	{
		return graphics;
	}

	/**
	 * This primitive is used to get the maximum extent of font
	 * ascenders.
	 */
	public int getAscent()
	{
		return ascent;
	}

	/**
	 * This primitive is used to get the maximum extent of font
	 * descenders.
	 */
	public int getDescent()
	{
		return descent;
	}

	/**
	 * This primitive is used to get the maximum extent of font
	 * lines.
	 */
	public int getLineHeight()
	{
		return lineHeight;
	}

	/**
	 * This primitive is used to get the width of a character.
	 */
	public int charWidth(char c)
	{
		return metrics.charWidth(c);
	}

	/**
	 * This primitive is used to get the width of a string.
	 */
	public int stringWidth(String s)
	{
		return metrics.stringWidth(s);
	}

	/**
	 * This primitive is used to get the width of a string.
	 *
	 * @param charArray char array
	 * @param start     first char of our string in char array
	 * @param len       length of our string
	 */
	public int charsWidth(char[] charArray, int start, int len)
	{
		return metrics.charsWidth(charArray, start, len);
	}

	/**
	 * Installs a Java graphics context into the DrawContext.
	 * @param component
	 *            the component associated with the graphics context
	 * @param gfx
	 *            the AWT Graphics to draw with
	 * @param theAdapter
	 *            the Adapter to pull data from
	 * @param printing
	 *            passed on to the base class
	 * @param group
	 *            an instance factory used to create instances of certain kinds
	 *            of objects
	 */
	public void attach(Object component, Object gfx,
		com.f1j.mvc.Adapter theAdapter, boolean printing, Group group)
	{
		super.attach(component, gfx, theAdapter, printing, group);
		this.component = (java.awt.Component)component;
		// The graphics field must be set before the printing test below, which reads it.
		graphics = (Graphics) gfx;
		adapter = (Adapter)theAdapter;

		setPrinting(graphics instanceof PrintGraphics);

		if (isPrinting())
		{
			// For printing, the clip is reset to the full page. The fixed Obj.SCREEN_YPI is used
			// instead of the toolkit's screen resolution.
			Dimension size = ((PrintGraphics)graphics).getPrintJob()
			        .getPageDimension();
			graphics.setClip(0, 0, size.width, size.height);
		}

		screenResolution = isPrinting() ? Obj.SCREEN_YPI : this.component
		        .getToolkit().getScreenResolution();

		setResolution(screenResolution, screenResolution);
		fontMap = (FontProvider)group.loadInstance(Mapper.m_strMap[3]);
		setLogicalFonts(false);
		adapter.initColors();

		int localeId = group.getUILocaleId();

		serifFontName = Locale.s_localeInfoFactory
			.getDocFontSerif(localeId);
		sansFontName = Locale.s_localeInfoFactory
			.getDocFontSansSerif(localeId);
		// fontNames must be loaded before matchFontName is called on the locale fonts below.
		fontNames = AwtFactory.getInstance().getFontList2();
		useLogicalFonts = Obj.isJava1dot3orBetter();

		hasSerifFont = matchFontName(serifFontName) != null;
		hasSansFont = matchFontName(sansFontName) != null;
	}

	/**
	 * This primitive is used for drawing a straight line segment in
	 * the current line color, unless the line style is hidden.
	 * @param x0,y0,x1,y1 the segment's endpoints.
	 */
	public void drawLine(int x0, int y0, int x1, int y1)
	{
		if (!lineStyle.isModeNone())
		{
			applyLineColor();
			graphics.drawLine(x0, y0, x1, y1);
		}
	}

	/**
	 * This primitive is used to pop a clip state off of an internal stack.
	 */
	public void popClip()
	{
		// Pops must pair with earlier pushes. Popping at depth zero, or pushing more than 8
		// levels, indexes outside clipStack.
		graphics.setClip(clipStack[--clipDepth]);
		// Clears the slot so the popped Shape is not kept reachable.
		clipStack[clipDepth] = null;
	}

	/**
	 * This primitive is used to push a clip state onto an internal stack.
	 */
	public void pushClip()
	{
		clipStack[clipDepth++] = graphics.getClip();
	}

	/**
	 * This primitive is used to intersect the draw context's active
	 * clipping area with a rectangle.
	 */
	public void clipRect(int x, int y, int w, int h)
	{
		graphics.clipRect(x, y, w, h);
	}

	/**
	 * This primitive is used to set the color attribute. The supplied
	 * color index is in adapter-space and is translated to an AWT color
	 * by the adapter.  Ignored while in xor mode.
	 */
	public void setColorIndex(int colorIndex)
	{
		// Does nothing in xor mode, so the xor drawing color stays black. Also does nothing before
		// an adapter is attached.
		if (!xorMode && adapter != null)
		{
			setColor(adapter.getColor(colorIndex));
		}
	}

	void setColor(java.awt.Color c)
	{
		graphics.setColor(c);
	}

	private FontSpec substitute;

	/**
	 * This primitive is used to set the font attribute.
	 * @param font the font to use
	 */
	public void setFont(FontSpec font, int zoom, int resolution)
	{
		if (useLogicalFonts)
		{
			// The locale's face name is replaced by a logical font only when that face is not
			// installed. This test uses a case-sensitive equals, unlike matchFontName. The single
			// substitute object is reused on every call.
			if (!hasSansFont && sansFontName.equals(font.getFaceName()))
			{
				if (substitute == null)
				{
					substitute = new FontSpec();
				}
				substitute.copyFrom(font);
				substitute.setFaceName("SansSerif");
				font = substitute;
			}
			else if (!hasSerifFont && serifFontName.equals(font.getFaceName()))
			{
				if (substitute == null)
				{
					substitute = new FontSpec();
				}
				substitute.copyFrom(font);
				substitute.setFaceName("Serif");
				font = substitute;
			}
		}
		int fontSize;
		// The zoom is left out when it is 100, or when getZoom() × zoom / 100 rounds to the
		// resolution. For example, resolution 96 and size 200 give (19,200 + 720) / 1,440 = 13.
		if (zoom == 100 || (getZoom() * zoom + 50) / 100 == resolution)
		{
			fontSize = (resolution * font.size + (72 * 10)) / (144 * 10);
		}
		else
		{
			fontSize =
				(resolution * zoom * font.size + (72 * 1000))
					/ (144 * 1000);
		}

		FontEntry fe = resolveFont(font, fontSize);
		graphics.setFont(fe.font);
		metrics = fe.metrics;
		ascent = metrics.getMaxAscent();
		descent = metrics.getMaxDescent();
		lineHeight = ascent + descent;
	}

	/**
	 * This primitive is used to set the draw context's mode to
	 * overwrite or paint.
	 */
	public void setPaintMode()
	{
		graphics.setPaintMode();
		xorMode = false;
	}

	/**
	 * This primitive is used to set the draw context's mode to xor.
	 */
	public void setXorMode()
	{
		// Drawing XORs against white with black as the color. The xorMode flag then blocks
		// setColorIndex until setPaintMode is called.
		graphics.setXORMode(Color.white);
		setColor(Color.black);
		xorMode = true;
	}

	/**
	 * This primitive is used to translate or move the internal
	 * coordinate system by a vector.
	 */
	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	protected void applyFillColor()
	{
		setColorIndex(fillStyle.getRow());
	}

	protected void applyLineColor()
	{
		if (!lineStyle.isModeNone())
		{
			setColorIndex(lineStyle.getRow());
		}
	}
}

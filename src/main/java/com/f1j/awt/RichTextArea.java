/*
 * An AWT text area that keeps a TextRuns list of per-character fonts next to its plain text. Each
 * edit (insert, remove, setTxt, setFnt) changes the text through setText first and then updates
 * the runs over the same character range. The whole-component AWT font and foreground follow
 * inputFont, which toAwtFont turns into a pixel size from the screen resolution and the scale
 * percentage. The selection setters rewrite the run font one character at a time, so each
 * character keeps its other attributes.
 */
package com.f1j.awt;

import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.TextRuns;
import com.f1j.ui.TextInput;
import com.seldelor.util.Locale;

import java.awt.Dimension;
import java.awt.Font;

/**
 * An AWT textarea that supports per-character fonts, kept as
 * text runs.
 */
public class RichTextArea extends TextArea implements TextInput
{
	public static final long serialVersionUID = 1L;

	private transient Dimension preferredSize;
	private transient TextRuns runs = new TextRuns();
	private transient Adapter adapter;
	private transient int horzAlign = -79;
	private transient int scale = 100;
	private transient int topMargin = -79;
	private transient Insets2 borderMargin = new Insets2(0, 0, 0, 0);
	private transient FontSpec inputFont = TextRuns.defaultFont;
	/**
	 * -1 means the resolution has not been read yet; toAwtFont fills it in from the toolkit on
	 * first use.
	 */
	private transient int screenResolution = -1;

	/**
	 * Creates a new RTA object.
	 *
	 * @param defColor the color index of the background.
	 */
	public RichTextArea(com.f1j.mvc.Adapter adapter, int defColor)
	{
		this.adapter = (Adapter) adapter;
		// Colors are initialized before getColor is called for the foreground and background.
		this.adapter.initColors();
		FontSpec defaultFont = new FontSpec(Locale.s_localeInfoFactory
			.getDocFontSansSerif(adapter.getUILocale()), 200, false, false);
		// Level is the color index that applyFont passes to adapter.getColor, so level 0 gives the
		// same foreground as getColor(0).
		defaultFont.level = 0;
		setFont(toAwtFont(defaultFont));
		// applyFont also installs this spec as the default run font, besides the AWT font already
		// set above.
		applyFont(defaultFont);
		setHorzAlign(1);
		setForeground(this.adapter.getColor(0));
		setBackground(this.adapter.getColor(defColor));
	}

	private Font toAwtFont(FontSpec font)
	{
		if (font == null)
		{
			font = TextRuns.defaultFont;
		}
		int style = Font.PLAIN;
		if (font.isBold())
		{
			style |= Font.BOLD;
		}
		if (font.isItalic())
		{
			style |= Font.ITALIC;
		}
		// The resolution is read only once and kept for later conversions.
		if (screenResolution == -1)
		{
			screenResolution = this.getToolkit().getScreenResolution();
		}
		int size;
		if (scale != 100)
		{
			// With size 200, resolution 96 and scale 150, this gives 200*96*150/144000 = 20.0, and
			// adding 0.5 before truncation rounds it to 20.
			size = (int)((double)font.getSize() * screenResolution * scale / (72 * 2000)
				+ 0.5);
		}
		else
		{
			// With size 200 and resolution 96, this gives 200*96/1440 = 13.33, which rounds to 13.
			size = (int)((double)font.getSize() * screenResolution / (72 * 20) + 0.5);
		}
		return new Font(font.getFaceName(), style, size);
	}

	public Insets2 getBorderMargin()
	{
		return borderMargin;
	}

	public DrawContext getDC()
	{
		// The adapter supplies a draw context for this component's own Graphics, and the scale is
		// copied onto it so that drawing matches the text area's zoom.
		DrawContext result = adapter.getDC(this, getGraphics(), true);
		result.setScale(scale);
		return result;
	}

	public int getHorzAlign()
	{
		return horzAlign;
	}

	public FontSpec getInputFont()
	{
		return inputFont;
	}

	public Dimension getPreferredSize()
	{
		if (preferredSize == null)
		{
			// The superclass size is scaled by the scale percentage and cached until setScale
			// changes the scale, so 100x20 at scale 150 becomes 150x30.
			preferredSize = new Dimension(super.getPreferredSize());
			preferredSize.setSize(
				(int)((double)preferredSize.width * scale / 100. + 0.5),
				(int)((double)preferredSize.height * scale / 100. + 0.5));
		}
		return preferredSize;
	}

	public TextRuns getRuns()
	{
		return runs;
	}

	public String getTxt()
	{
		String result = getText();
		// Callers always get a non-null string, possibly empty.
		return result == null ? "" : result;
	}

	public void insert(int position, String addition)
	{
		String text = getText();
		// Positions below zero insert at the start, and positions past the end append.
		if (position <= 0)
		{
			text = addition + text;
		}
		else if (position >= text.length())
		{
			text += addition;
		}
		else
		{
			text = text.substring(0, position) + addition + text.substring(position);
		}
		// The text is replaced before the runs are shifted, and the input font is reapplied as
		// the default for the runs.
		setText(text);
		applyFont(inputFont);
		runs.insertRun(position, addition.length());
	}

	public void remove(int position, int count)
	{
		// A count of zero or less leaves both the text and the runs untouched.
		if (count > 0)
		{
			String text = getTxt();
			if (position <= 0)
			{
				text = text.substring(position + count);
			}
			else
			{
				text = text.substring(0, position) + text.substring(position + count);
			}
			if (text == null)
			{
				text = "";
			}
			// setText is skipped when the text would not change, but the runs are still adjusted.
			if (!getTxt().equals(text))
			{
				setText(text);
			}
			runs.removeRun(position, count);
		}
	}

	private boolean applyFont(FontSpec font)
	{
		if (font != null)
		{
			inputFont = font;
			setFont(toAwtFont(font));
			setForeground(adapter.getColor(font.level));
		}
		// The runs take the font as their default even when it is null; the result tells setTxt
		// whether anything changed.
		return runs.applyDefault(font);
	}

	public boolean setFnt(FontSpec font, int newStart, int newLimit)
	{
		// The component-wide font changes only when the range starts at 0 and reaches the end of
		// the text.
		if (font != null && newStart == 0 && (getTxt()).length() <= newLimit)
		{
			inputFont = font;
			setFont(toAwtFont(font));
			setForeground(adapter.getColor(font.level));
		}
		return runs.setRunFont(font, newStart, newLimit, getTxt().length());
	}

	public void setFontBold(boolean use)
	{
		int n = getTxt().length();
		FontSpec spec = new FontSpec();
		// Each selected character (the selection end is exclusive) keeps its current run font, with
		// only this one attribute changed.
		for (int i = getSelectionStart(); i < getSelectionEnd(); i++)
		{
			spec.copyFrom(runs.fontAt(runs.indexAt(i)));
			spec.bold = use;
			runs.setRunFont(spec, i, 1, n);
		}
	}

	public void setFontColor(int colorIndex)
	{
		int n = getTxt().length();
		FontSpec spec = new FontSpec();
		// Same per-character pattern as setFontBold; an empty selection changes nothing.
		for (int i = getSelectionStart(); i < getSelectionEnd(); i++)
		{
			spec.copyFrom(runs.fontAt(runs.indexAt(i)));
			spec.level = colorIndex;
			runs.setRunFont(spec, i, 1, n);
		}
	}

	public void setFontItalic(boolean use)
	{
		int n = getTxt().length();
		FontSpec spec = new FontSpec();
		for (int i = getSelectionStart(); i < getSelectionEnd(); i++)
		{
			spec.copyFrom(runs.fontAt(runs.indexAt(i)));
			spec.italic = use;
			runs.setRunFont(spec, i, 1, n);
		}
	}

	public void setFontName(String name)
	{
		int n = getTxt().length();
		FontSpec spec = new FontSpec();
		for (int i = getSelectionStart(); i < getSelectionEnd(); i++)
		{
			spec.copyFrom(runs.fontAt(runs.indexAt(i)));
			spec.setFaceName(name);
			runs.setRunFont(spec, i, 1, n);
		}
	}

	public void setFontSize(int size)
	{
		int n = getTxt().length();
		FontSpec spec = new FontSpec();
		for (int i = getSelectionStart(); i < getSelectionEnd(); i++)
		{
			spec.copyFrom(runs.fontAt(runs.indexAt(i)));
			spec.setSize((short) size);
			runs.setRunFont(spec, i, 1, n);
		}
	}

	public void setFontUnderline(boolean use)
	{
		int n = getTxt().length();
		FontSpec spec = new FontSpec();
		for (int i = getSelectionStart(); i < getSelectionEnd(); i++)
		{
			spec.copyFrom(runs.fontAt(runs.indexAt(i)));
			spec.superscript = use;
			runs.setRunFont(spec, i, 1, n);
		}
	}

	public boolean setHorzAlign(int align)
	{
		// Returns true only when the alignment actually changes.
		if (align == horzAlign)
		{
			return false;
		}
		horzAlign = align;
		return true;
	}

	public void setInputFont(FontSpec value)
	{
		inputFont = value;
	}

	public void setScale(int value)
	{
		if (value != scale)
		{
			scale = value;
			// Clearing the cache makes getPreferredSize recompute the size at the new scale.
			preferredSize = null;
		}
	}

	public boolean setTopMargin(int margin)
	{
		// Returns true only when the margin actually changes.
		if (topMargin != margin)
		{
			topMargin = margin;
			return true;
		}
		return false;
	}

	public boolean setTxt(String text, FontSpec font)
	{
		if (text == null)
		{
			text = "";
		}
		boolean changed = false;
		if (!getTxt().equals(text))
		{
			setText(text);
			// the new text takes the given font
			runs.setRunFont(font, 0, -1, text.length());
			changed = true;
		}

		// Returns true if either the text changed or applyFont reported a change in the default
		// font.
		if (!applyFont(font) && !changed)
		{
			return false;
		}
		return true;
	}
}

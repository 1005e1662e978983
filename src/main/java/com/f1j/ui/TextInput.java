package com.f1j.ui;

import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.TextRuns;

import java.awt.Dimension;

/**
 * A platform text editor of a text box: its text, the font runs over it and
 * the font changes of a selection.
 */
public interface TextInput
{
	Insets2 getBorderMargin();

	/** Returns a drawing context on the editor, for measuring. */
	DrawContext getDC();

	int getHorzAlign();

	FontSpec getInputFont();

	Dimension getPreferredSize();

	TextRuns getRuns();

	String getTxt();

	void insert(int position, String addition);

	void remove(int position, int count);

	/** Gives length characters from start a font; returns whether a font changed. */
	boolean setFnt(FontSpec font, int start, int length);

	void setFontBold(boolean use);

	void setFontColor(int colorIndex);

	void setFontItalic(boolean use);

	void setFontName(String name);

	/** Sets the size in twentieths of a point. */
	void setFontSize(int size);

	void setFontUnderline(boolean use);

	boolean setHorzAlign(int align);

	void setInputFont(FontSpec font);

	void setScale(int scale);

	boolean setTopMargin(int margin);

	/** Sets the text and its default font; returns whether either changed. */
	boolean setTxt(String text, FontSpec font);
}

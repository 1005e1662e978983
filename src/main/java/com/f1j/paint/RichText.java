package com.f1j.paint;

import com.f1j.ui.TextInput;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.TextBuffer;

/**
    The text of a text box: the characters, the font runs over them, the
    font of the whole text, the alignment and the orientation
    (0 horizontal, 1 stacked, 2 and 3 turned up or down).
*/
public class RichText {
    private TextBuffer text = new TextBuffer();
    private TextRuns runs = new TextRuns();
    private FontSpec font = TextRuns.defaultFont;
    private AlignmentSpec alignment = new AlignmentSpec();
    private int orientation;
    private boolean wordWrap, multiLine, clipped;

    public RichText() {
        alignment.setHorizontal(1);
        runs.addRun(font, 0);
    }

    /** Whether lines are broken at spaces to fit the width of the box. */
    public void setWordWrap(boolean wrap) {
        wordWrap = wrap;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    /** Whether line breaks in the text start new lines. */
    public void setMultiLine(boolean multi) {
        multiLine = multi;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    /** Whether text is cut at the edges of the box. */
    public void setClipped(boolean clip) {
        clipped = clip;
    }

    public boolean isClipped() {
        return clipped;
    }

    /**
        Sets the font of the whole text, which then has one run.
    */
    public void setFont(FontSpec font) {
        this.font = font;
        runs = new TextRuns();
        runs.addRun(font, 0);
    }

    public void copy(RichText source, CopyInfo info) {
        text.copyFrom(source.text);
        runs = new TextRuns();
        for (int i = 0; i < source.runs.count(); i++) {
            runs.addRun(source.runs.fontAt(i), source.runs.getPosition(i));
        }
        font = source.font;
        alignment.setHorizontal(source.alignment.getHorizontal());
        alignment.setVertical(source.alignment.getVertical());
        orientation = source.orientation;
        wordWrap = source.wordWrap;
        multiLine = source.multiLine;
        clipped = source.clipped;
    }

    /**
        Returns the data a view paints this text with.
    */
    public TextViewData getViewData() {
        return new TextViewData(this);
    }

    public int length() {
        return text.length;
    }

    public String getText() {
        return text.toString();
    }

    public TextBuffer getTextBuffer() {
        return text;
    }

    public TextRuns getRuns() {
        return runs;
    }

    public AlignmentSpec getAlignment() {
        return alignment;
    }

    public int getHorizontalAlignment() {
        return alignment.getHorizontal();
    }

    public void setHorizontalAlignment(int align) {
        alignment.setHorizontal(align);
    }

    public int getVerticalAlignment() {
        return alignment.getVertical();
    }

    public void setVerticalAlignment(int align) {
        alignment.setVertical(align);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
        Sets the text all in the font of the text (see setFont). Null is the
        empty text.
    */
    public void setText(String s) {
        text.setText(s == null ? "" : s);
        runs = new TextRuns();
        runs.addRun(font, 0);
    }

    /**
        Sets the text all in one font; null is the font of the text.
    */
    public void setText(String s, FontSpec runFont) {
        setText(s);
        if (runFont != null) {
            runs.setFontAt(0, runFont);
        }
    }

    /**
        Sets the text with runs: fonts[i] from offsets[i] on. Text before the
        first run is in the font of the text.
    */
    public void setText(String s, FontSpec[] fonts, int[] offsets) {
        text.setText(s);
        runs = new TextRuns();
        if (offsets.length == 0 || offsets[0] > 0) {
            runs.addRun(font, 0);
        }
        for (int i = 0; i < fonts.length; i++) {
            runs.addRun(fonts[i], offsets[i]);
        }
    }

    /**
        Gives len characters from pos a font.
    */
    public void setFont(FontSpec runFont, int pos, int len) {
        runs.setRunFont(runFont, pos, len, text.length);
    }

    /**
        The fonts of runs changed in place: neighbouring runs in equal fonts
        become one.
    */
    public void runsChanged() {
        runs.merge();
    }

    /**
        Puts the text, its runs and its alignment into an editor.
    */
    public void showIn(TextInput editor) {
        editor.setTxt(getText(), runs.fontAt(0));
        for (int i = 1; i < runs.count(); i++) {
            int end = i + 1 < runs.count() ? runs.getPosition(i + 1) : text.length;
            editor.setFnt(runs.fontAt(i), runs.getPosition(i), end - runs.getPosition(i));
        }
        editor.setHorzAlign(alignment.getHorizontal());
    }

    /**
        Takes the text, its runs and its alignment from an editor.
    */
    public void readFrom(TextInput editor) {
        text.setText(editor.getTxt());
        TextRuns edited = editor.getRuns();
        runs = new TextRuns();
        for (int i = 0; edited != null && i < edited.count(); i++) {
            runs.addRun(edited.fontAt(i), edited.getPosition(i));
        }
        if (runs.count() == 0) {
            runs.addRun(font, 0);
        }
        alignment.setHorizontal(editor.getHorzAlign());
    }
}

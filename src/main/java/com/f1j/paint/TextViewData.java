package com.f1j.paint;

import com.seldelor.util.TextBuffer;

/**
    Paints the text of a text box inside a box of a drawing context: each run
    in its own font and colour, with a margin between the box and the text,
    aligned in the box as the text's alignment says. A multi-line text breaks
    at line breaks, a text that wraps also at spaces to fit the width, and a
    clipped text is cut at the box.
*/
public class TextViewData {
    private RichText text;
    private int margin;
    /** The largest ascent and line height of the runs that the last draw measured. */
    private int ascent, lineHeight;

    public TextViewData(RichText text) {
        this.text = text;
    }

    /**
        Sets the margin inside the box in twips.
    */
    public void setMargin(int twips) {
        margin = twips;
    }

    public void paint(DrawContext dc, int x, int y, int w, int h) {
        int dx = dc.toPixelsX(margin);
        int dy = dc.toPixelsY(margin);
        BoundsSink box = new BoundsSink();
        box.setBounds(x + dx, y + dy, w - 2 * dx, h - 2 * dy);
        TextBuffer chars = text.getTextBuffer();
        // the lines: start, end and height of each
        int[] lines = new int[0];
        int height = 0;
        for (int pos = 0; pos < chars.length || lines.length == 0; ) {
            int end = pos;
            int fit = -1;
            while (end < chars.length && !(text.isMultiLine() && chars.chars[end] == '\n')) {
                end++;
                if (text.isWordWrap() && (end == chars.length || chars.chars[end] == ' ' || chars.chars[end] == '\n')
                        && (fit < 0 || draw(dc, pos, end, 0, 0, false) <= box.width)) {
                    fit = end;
                }
            }
            lines = java.util.Arrays.copyOf(lines, lines.length + 3);
            lines[lines.length - 3] = pos;
            lines[lines.length - 2] = pos = fit < 0 ? end : fit;
            draw(dc, lines[lines.length - 3], Math.max(pos, lines[lines.length - 3] + 1), 0, 0, false);
            height += lines[lines.length - 1] = lineHeight;
            while (text.isWordWrap() && pos < chars.length && chars.chars[pos] == ' ') {
                pos++;
            }
            if (pos < chars.length && chars.chars[pos] == '\n') {
                pos++;
            }
        }
        int vertical = text.getVerticalAlignment();
        int horizontal = text.getHorizontalAlignment();
        int top = box.y + (vertical == 1 || vertical == 2 ? (box.height - height) * vertical / 2 : 0);
        if (text.isClipped()) {
            dc.pushClip();
            dc.clipRect(box.x, box.y, box.width, box.height);
        }
        for (int i = 0; i < lines.length; i += 3) {
            int left = box.x;
            if (horizontal == 2 || horizontal == 3) {
                left += (box.width - draw(dc, lines[i], lines[i + 1], 0, 0, false)) * (horizontal - 1) / 2;
            }
            draw(dc, lines[i], Math.max(lines[i + 1], lines[i] + 1), 0, 0, false);
            draw(dc, lines[i], lines[i + 1], left, top + ascent, true);
            top += lines[i + 2];
        }
        if (text.isClipped()) {
            dc.popClip();
        }
    }

    /**
        Draws (or with draw false only measures) the characters from start to
        end, each run in its font and colour, from x on a baseline; returns
        their width.
    */
    private int draw(DrawContext dc, int start, int end, int x, int baseline, boolean draw) {
        TextRuns runs = text.getRuns();
        TextBuffer chars = text.getTextBuffer();
        int width = 0;
        ascent = lineHeight = 0;
        for (int pos = start; pos < end; ) {
            int run = runs.indexAt(pos);
            int next = run + 1 < runs.count() ? Math.min(end, runs.getPosition(run + 1)) : end;
            FontSpec font = runs.fontAt(run);
            dc.setFont(font);
            ascent = Math.max(ascent, dc.getAscent());
            lineHeight = Math.max(lineHeight, dc.getLineHeight());
            int length = Math.min(next, chars.length) - pos;
            if (draw && length > 0) {
                dc.setTextColor(font.getLevel());
                dc.drawChars(chars.chars, pos, length, x + width, baseline);
            }
            width += length > 0 ? dc.charsWidth(chars.chars, pos, length) : 0;
            pos = next;
        }
        return width;
    }
}

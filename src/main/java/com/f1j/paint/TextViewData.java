package com.f1j.paint;

import com.seldelor.util.TextBuffer;

/**
    Paints the text of a text box inside a box of a drawing context: in the
    font of its first run, with a margin between the box and the text. A
    text that wraps, is multi-line and is clipped (as a text box's is) is
    laid out by the context's drawText; any other is drawn a line at a time,
    broken only at line breaks and only when multi-line, and cut at the box
    only when clipped.
*/
public class TextViewData {
    private RichText text;
    private int margin;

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
        FontSpec font = text.getRuns().fontAt(0);
        dc.setFont(font);
        dc.setTextColor(font.getLevel());
        int dx = dc.toPixelsX(margin);
        int dy = dc.toPixelsY(margin);
        BoundsSink box = new BoundsSink();
        box.setBounds(x + dx, y + dy, w - 2 * dx, h - 2 * dy);
        TextBuffer chars = text.getTextBuffer();
        if (text.isWordWrap() && text.isMultiLine() && text.isClipped()) {
            dc.drawText(chars, box, 0);
            return;
        }
        if (text.isClipped()) {
            dc.pushClip();
            dc.clipRect(box.x, box.y, box.width, box.height);
        }
        int baseline = box.y + dc.getAscent();
        int start = 0;
        for (int i = 0; i <= chars.length; i++) {
            if (i == chars.length || (text.isMultiLine() && chars.chars[i] == '\n')) {
                dc.drawChars(chars.chars, start, i - start, box.x, baseline);
                baseline += dc.getLineHeight();
                start = i + 1;
            }
        }
        if (text.isClipped()) {
            dc.popClip();
        }
    }
}

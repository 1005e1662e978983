package com.f1j.paint;

/**
    Measures text for the layout of text boxes. A platform subclass supplies
    the font metrics.
*/
public abstract class TextLayoutBase implements java.io.Serializable {
    /** The font, zoom in percent and resolution in dots per inch of the measures. */
    public FontSpec font;
    public int scale;
    public int pointSize;
    /** The metrics of the font in pixels. */
    public int ascent, descent, lineHeight;
    /** False once the text must be laid out again. */
    protected boolean valid;

    /**
        Marks the layout as out of date.
    */
    public void invalidate() {
        valid = false;
    }

    public abstract int width(char[] text, int off, int len);

    public abstract int width(char c);

    /**
        Sets the font to measure with, at a zoom and resolution; dc, when not
        null, gives the metrics of its device.
    */
    public abstract void setFont(FontSpec font, DrawContext dc, int zoom, int resolution);

    public abstract boolean canRotateText();
}

package com.f1j.paint;

/**
    Font runs over a text: run i starts at a character position and uses
    its font up to the start of the next run.
*/
public class TextRuns {
    private FontSpec[] fonts = new FontSpec[4];
    private int[] starts = new int[4];
    private int count;
    /** The font of characters that have no font of their own. */
    private FontSpec base;

    /** The font of a new book's text, Arial 10 point. */
    public static FontSpec defaultFont = new FontSpec("Arial", 200, false, false);

    /**
        Makes font the default: runs in the old default take it, and text
        without runs starts a run in it. Returns whether anything changed.
    */
    public boolean applyDefault(FontSpec font) {
        if (font == null || (base != null && base.compare(font) == 0)) {
            return false;
        }
        if (count == 0) {
            addRun(copy(font), 0);
        }
        for (int i = 0; i < count; i++) {
            if (base != null && fonts[i].compare(base) == 0) {
                fonts[i] = copy(font);
            }
        }
        base = copy(font);
        return true;
    }

    /**
        Moves the runs after pos on by the length of text inserted there.
    */
    public void insertRun(int pos, int len) {
        for (int i = 0; i < count; i++) {
            if (starts[i] > pos) {
                starts[i] += len;
            }
        }
    }

    /**
        Takes count characters out at pos: runs inside them go and the runs
        after them move back.
    */
    public void removeRun(int pos, int removed) {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            int start = starts[i];
            if (start >= pos + removed) {
                start -= removed;
            } else if (start > pos) {
                start = pos;
            }
            if (kept > 0 && starts[kept - 1] == start) {
                kept--;
            }
            fonts[kept] = fonts[i];
            starts[kept++] = start;
        }
        count = kept;
        merge();
    }

    /**
        Gives the characters from start a font: n of them, or all to the end
        of a text of textLength characters when n is -1. Returns whether a
        font changed.
    */
    public boolean setRunFont(FontSpec font, int start, int n, int textLength) {
        int end = n < 0 ? textLength : Math.min(start + n, textLength);
        if (font == null || start >= end) {
            return false;
        }
        FontSpec[] each = new FontSpec[textLength];
        for (int i = 0; i < textLength; i++) {
            each[i] = count > 0 ? fonts[indexAt(i)] : base;
        }
        boolean changed = false;
        FontSpec f = copy(font);
        for (int i = start; i < end; i++) {
            changed |= each[i] == null || each[i].compare(f) != 0;
            each[i] = f;
        }
        if (changed) {
            count = 0;
            for (int i = 0; i < textLength; i++) {
                if (count == 0 || fonts[count - 1] != each[i]) {
                    addRun(each[i], i);
                }
            }
            merge();
        }
        return changed;
    }

    /**
        Makes neighbouring runs in equal fonts one run.
    */
    public void merge() {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (kept > 0 && fonts[kept - 1] != null && fonts[i] != null
                    && fonts[kept - 1].compare(fonts[i]) == 0) {
                continue;
            }
            fonts[kept] = fonts[i];
            starts[kept++] = starts[i];
        }
        count = kept;
    }

    private static FontSpec copy(FontSpec font) {
        FontSpec result = new FontSpec();
        result.copyFrom(font);
        return result;
    }

    /**
        Adds a run that starts at a character position after the last run.
    */
    public void addRun(FontSpec font, int start) {
        if (count == fonts.length) {
            fonts = java.util.Arrays.copyOf(fonts, 2 * count);
            starts = java.util.Arrays.copyOf(starts, 2 * count);
        }
        fonts[count] = font;
        starts[count++] = start;
    }

    public void setFontAt(int run, FontSpec font) {
        fonts[run] = font;
    }

    /**
        Whether two runs lists have the same runs in equal fonts.
    */
    public boolean sameAs(TextRuns other) {
        if (other.count != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (other.starts[i] != starts[i] || other.fonts[i].compare(fonts[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    public int count() {
        return count;
    }

    /**
        Returns the character position where a run starts.
    */
    public int getPosition(int run) {
        return starts[run];
    }

    public FontSpec fontAt(int run) {
        return fonts[run];
    }

    /**
        Returns the run that holds a character position.
    */
    public int indexAt(int charPos) {
        int run = 0;
        while (run + 1 < count && starts[run + 1] <= charPos) {
            run++;
        }
        return run;
    }
}

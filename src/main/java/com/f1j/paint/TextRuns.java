package com.f1j.paint;

/**
    Font runs over a text: run i starts at a character position and uses
    its font up to the start of the next run.
*/
public class TextRuns {
    private FontSpec[] fonts = new FontSpec[4];
    private int[] starts = new int[4];
    private int count;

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

    public int count() {
        return count;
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

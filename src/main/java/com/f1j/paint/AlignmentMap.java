package com.f1j.paint;

/**
    Maps the alignments of text boxes as callers give them (horizontal 1
    left, 2 centre, 3 right, 4 justified; vertical 1 top, 2 centre, 3
    bottom, 4 justified) to the cell codes that AlignmentSpec holds
    (horizontal 1 left, 2 centre, 3 right, 5 justified; vertical 0 top, 1
    centre, 2 bottom, 3 justified), and back.
*/
public class AlignmentMap {
    public static int fromHorizontal(int alignment) {
        return alignment == 4 ? 5 : alignment;
    }

    /**
        Returns the alignment of a cell code; general (0) and fill (4) align
        to the left.
    */
    public static int toHorizontal(int alignment) {
        switch (alignment) {
        case 2:
        case 3:
            return alignment;
        case 5:
            return 4;
        default:
            return 1;
        }
    }

    public static int fromVertical(int alignment) {
        return alignment - 1;
    }

    public static int toVertical(int alignment) {
        return alignment + 1;
    }
}

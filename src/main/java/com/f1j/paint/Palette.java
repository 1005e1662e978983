package com.f1j.paint;

/**
    Maps colour indices to RGB values. Indices 8 to 63 hold the 56 colours of
    the binary workbook format's default palette. The named colours of number
    formats are 4 black, 5 white, 6 red, 7 green, 64 blue, 68 yellow, 69 cyan
    and 70 magenta; 0 is the default text colour, black. 1 to 3 and 65 to 67
    are named by no code: they hold white, red, green and black.
*/
public class Palette {
    private int[] colors = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00,
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333,
        0x0000FF, 0x000000, 0x000000, 0x000000, 0xFFFF00, 0x00FFFF, 0xFF00FF
    };

    /**
        Returns the RGB value of a colour index.
    */
    public int colorOf(int index) {
        return colors[index];
    }

    /**
        Returns whether every colour is the default one.
    */
    public boolean isDefault() {
        return java.util.Arrays.equals(colors, new Palette().colors);
    }

    /**
        Returns the index from 8 to 63 of the colour nearest to an RGB value.
        The mode is not read by this palette.
    */
    public int indexOf(int rgb, int mode) {
        int best = 8;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 8; i < 64; i++) {
            int dr = ((colors[i] >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            int dg = ((colors[i] >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            int db = (colors[i] & 0xFF) - (rgb & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}

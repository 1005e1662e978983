package com.f1j.image;

/**
    A device-independent raster. Type 0 holds direct colours, one ARGB int
    per pixel; types 1 and 2 hold one palette index per byte, with an opaque
    palette (1) or a palette with alpha entries (2).
*/
public class RasterImage {
    public int width, height;
    public int type;
    /** True when some pixel or palette entry is not fully opaque. */
    public boolean alpha;
    /** Bits per palette index: 1, 2, 4 or 8. */
    public int bits;
    public int[] rgbPixels;
    public byte[] indexPixels;
    public byte[] reds, greens, blues, alphas;

    /**
        Creates a direct-colour raster.
    */
    public RasterImage(int w, int h, boolean alpha) {
        width = w;
        height = h;
        this.alpha = alpha;
        type = 0;
    }

    /**
        Creates an indexed raster with a palette; a, the alpha entries, may
        be null.
    */
    public RasterImage(int w, int h, int bpp, byte[] r, byte[] g, byte[] b, byte[] a) {
        width = w;
        height = h;
        bits = bpp;
        reds = r;
        greens = g;
        blues = b;
        alphas = a;
        alpha = a != null;
        type = alpha ? 2 : 1;
    }

    /**
        Returns the same picture as a direct-colour raster.
    */
    public RasterImage converted() {
        RasterImage result = new RasterImage(width, height, alpha);
        result.rgbPixels = new int[width * height];
        for (int i = 0; i < result.rgbPixels.length; i++) {
            int ix = indexPixels[i] & 0xFF;
            int a = alphas != null ? alphas[ix] & 0xFF : 0xFF;
            result.rgbPixels[i] = (a << 24) | ((reds[ix] & 0xFF) << 16)
                    | ((greens[ix] & 0xFF) << 8) | (blues[ix] & 0xFF);
        }
        return result;
    }
}

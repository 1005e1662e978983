package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.awt.ImageSource;
import com.f1j.image.RasterImage;
import com.f1j.image.GifEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.paint.DrawContext;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.PointArray;
import com.f1j.paint.ImageMap;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.DisplaySettings;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlDocument;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.ProcessorFactory;
import com.f1j.xml.xslt.XsltProcessor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Image Encoding (getting images from the component).
 */
public abstract class ImageEncoder extends Obj {

    // Image created from Booksheet
    private Image image;
    // Image Map created for the image
    private ImageMap imageMap;

    private int paletteSize = 256;
    private int[] palette = null;
    private boolean allColorsMode = false;
    private boolean standardPaletteMode = false;
    private boolean grayScaleMode = false;
    private boolean useStandard16Colors = true;
    /**
     * Read once per instance; used for the twips-to-pixels conversion. Toolkit throws
     * HeadlessException when headless.
     */
    private int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();

    /**
     * All entries are opaque and are not in ascending order as listed. buildIndexedImage sorts
     * this shared array in place before binary searching it.
     */
    private static int[] standard16Colors = {
            0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
            0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF,
            0xFF000080, 0xFF008000, 0xFF008080, 0xFF800000,
            0xFF800080, 0xFF808000, 0xFF808080, 0xFFC0C0C0
            };

    /**
     * Listed in descending order. buildQuantizedImage sorts this shared static array ascending in
     * place on first use.
     */
    private static int[] webSafePalette = {-1, -52, -103, -154, -205, -256, -13057, -13108, -13159, -13210, -13261, -13312, -26113, -26164, -26215, -26266, -26317, -26368, -32640, -39169, -39220, -39271, -39322, -39373, -39424, -52225, -52276, -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434, -65485, -65536, -3342337, -3342388, -3342439, -3342490, -3342541, -3342592, -3355393, -3355444, -3355495, -3355546, -3355597, -3355648, -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505, -3381556, -3381607, -3381658, -3381709, -3381760, -3394561, -3394612, -3394663, -3394714, -3394765, -3394816, -3407617, -3407668, -3407719, -3407770, -3407821, -3407872, -4144960, -6684673, -6684724, -6684775, -6684826, -6684877, -6684928, -6697729, -6697780, -6697831, -6697882, -6697933, -6697984, -6710785, -6710836, -6710887, -6710938, -6710989, -6711040, -6723841, -6723892, -6723943, -6723994, -6724045, -6724096, -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953, -6750004, -6750055, -6750106, -6750157, -6750208, -6908266, -8355712, -8355840, -8388480, -8388608, -10027009, -10027060, -10027111, -10027162, -10027213, -10027264, -10040065, -10040116, -10040167, -10040218, -10040269, -10040320, -10053121, -10053172, -10053223, -10053274, -10053325, -10053376, -10066177, -10066228, -10066279, -10066330, -10066381, -10066432, -10079233, -10079284, -10079335, -10079386, -10079437, -10079488, -10092289, -10092340, -10092391, -10092442, -10092493, -10092544, -12566464, -13369345, -13369396, -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503, -13382554, -13382605, -13382656, -13395457, -13395508, -13395559, -13395610, -13395661, -13395712, -13408513, -13408564, -13408615, -13408666, -13408717, -13408768, -13421569, -13421620, -13421671, -13421722, -13421773, -13421824, -13434625, -13434676, -13434727, -13434778, -13434829, -13434880, -16711681, -16711732, -16711783, -16711834, -16711885, -16711936, -16724737, -16724788, -16724839, -16724890, -16724941, -16724992, -16737793, -16737844, -16737895, -16737946, -16737997, -16738048, -16744320, -16744448, -16750849, -16750900, -16750951, -16751002, -16751053, -16751104, -16763905, -16763956, -16764007, -16764058, -16764109, -16764160, -16776961, -16777012, -16777063, -16777088, -16777114, -16777165, -16777216};

    /**
     * Shared by countPixelColor and findNearestPaletteIndex. lastIndex indexes whichever array was
     * searched last.
     */
    private int lastColor = -1;
    private int lastIndex = -1; // for optimization of scanning the palette
    private int cachedColor = -1;
    /**
     * Indexes only into the sorted standard16Colors.
     */
    private int cachedIndex = -1; // for optimization when useStandard16Colors==true

    private static String compressorClassName = "com.f1j.swing.CompressGIF";


    /**
     * Counts one pixel's color and returns the new number of distinct colors. When
     * useStandard16Colors is set, colors in standard16Colors are counted in standardPalette and
     * never enter paletteColors. paletteColors is kept sorted ascending, and the caller must leave
     * room for one more entry.
     */
    private int countPixelColor(int[] paletteColors, int[] paletteColorCount, int[] standardPalette, int paletteUsed, int color) {
        if (useStandard16Colors) {

            //look for cached color
            if (cachedColor == color && cachedIndex >= 0) {
                // cachedIndex is an index into the sorted standard16Colors. It stays valid across
                // calls because the array order does not change after the first sort.
                ++standardPalette[cachedIndex];
                return paletteUsed;
            }
            //binary search (note: don't need to care about transparent color)
            int index = findColorIndex(standard16Colors, color);
            if (index >= 0) {
                //found; remember in cache & increase count
                cachedColor = color;
                cachedIndex = index;
                ++standardPalette[index];
                return paletteUsed;
            }
        }

        //use sorted palette
        //assume sorted palette
        int i;
        int mid;
        int j;

        // Empty list: stores the color directly and seeds the run cache.
        if (paletteUsed == 0) {
            paletteColors[0] = color;
            paletteColorCount[0] = 1;
            lastColor = color;
            lastIndex = 0;
            return 1;
        }
        // optimization for runs of pixels
        if (lastColor == color) {
            // lastIndex still points at lastColor's slot, because every path below that changes
            // the list also sets both fields.
            paletteColorCount[lastIndex]++;
            return paletteUsed;
        }

        i = 0;
        j = paletteUsed - 1;
        mid = 0;
        while (i <= j) {
            mid = (i + j) / 2;
            int val = paletteColors[mid];
            if (val == color) {
                lastColor = color;
                lastIndex = mid;
                paletteColorCount[mid]++;
                return paletteUsed;
            } else if (color < val) {
                j = mid - 1;
            } else {
                i = mid + 1;
            }
        }
        // not found ; insert a new color in sorted order
        lastColor = color;
        // After a failed search i is j + 1, and i is the insertion point. Example: in [10, 20,
        // 30], color 25 ends with i = 2 and j = 1, so it goes to slot 2 and 30 moves to slot 3.
        lastIndex = j < i ? i : j;

        // Shifts from the end so no entry is overwritten before it is moved.
        for (mid = paletteUsed; mid > lastIndex; mid--) {
            paletteColors[mid] = paletteColors[mid - 1];
            paletteColorCount[mid] = paletteColorCount[mid - 1];
        }
        paletteColors[lastIndex] = color;
        paletteColorCount[lastIndex] = 1;

        return paletteUsed + 1;
    }


    /**
     * Create Offscreen Image
     *
     * @return Image
     */
    private Image createOffscreenImage(int width, int height) {
        // addNotify gives the frame a native peer; Component.createImage returns null for a
        // component without one. In a headless environment the Frame constructor throws
        // HeadlessException.
        Frame f = new Frame();
        f.addNotify();
        return f.createImage(width, height);
    }


    /**
     * Draw Object to Image
     *
     * @param book              current book
     * @param obj               object to draw
     * @exception F1Exception 2
     */
    void drawObject(JBook book, GRObject obj) throws F1Exception {

        // error if book or object null,
        if (book == null || obj == null) {
            throw new F1Exception((short) 2);
        }

        // get object rectangle originaly
        Rectangle objRect = getObjectBounds(book, obj, true);

        // draw object
        drawObjectToImage(book, obj, objRect.width, objRect.height,
                                  objRect.width, objRect.height,
                                  obj.getSheet().getDisplaySettings().getZoom());
    }

    /**
     * Draw Object to Image, scaling to fit the given size
     *
     * @param book              current book
     * @param obj               object to draw
     * @param width             image width
     * @param height            image height
     * @exception F1Exception 2
     */
    void drawObjectScaled(JBook book, GRObject obj, int width, int height)
            throws F1Exception {

        // error if book or object null,
        if (book == null || obj == null) {
            throw new F1Exception((short) 2);
        }

        // compute scaled size
        Dimension objSz = new Dimension(width, height);
        // objSz shrinks to the fitted object size while the image keeps the requested size, so the
        // object is drawn centered with margins.
        int zoom = computeScaledSize(book, obj, objSz);

        // draw object
        drawObjectToImage(book, obj, width, height,
                                  objSz.width, objSz.height, zoom);
    }

    /**
     * Draw Object to Image, scaling to the given zoom
     *
     * @param book              current book
     * @param obj               object to draw
     * @param width             image width
     * @param height            image height
     * @param zoom              zoom to use
     * @exception F1Exception 2
     */
    void drawObjectWithZoom(JBook book, GRObject obj,
            int width, int height, int zoom)
            throws F1Exception {

        // error if book or object null,
        if (book == null || obj == null) {
            throw new F1Exception((short) 2);
        }

        // draw object
        drawObjectToImage(book, obj, width, height, width, height, zoom);
    }

    /**
     * Draws obj into a new offscreen image of imageWidth x imageHeight, with the object at
     * objWidth x objHeight centered. Replaces the stored image. Only type 5 objects are accepted,
     * and a zoom of 0 passes the check.
     */
    private void drawObjectToImage(JBook book, GRObject obj,
            int imageWidth, int imageHeight,
            int objWidth, int objHeight, int zoom)
            throws F1Exception {

        // error if object not OLE
        if (obj.getType() != 5) {
            throw new F1Exception((short) 37);
        }

        // error if image size or zoom invalid
        if (imageWidth <= 0 || imageHeight <= 0 || zoom < 0
                || objWidth <= 0 || objHeight <= 0) {
            throw new F1Exception((short) 2);
        }

        // create image at the requested size
        image = createOffscreenImage(imageWidth, imageHeight);

        // createImage can yield null. In that case nothing is drawn and image stays null, which
        // getImage passes through.
        if (image != null) {
            // project to any device context
            Adapter ad = (SheetAdapter) book.getAdapter();
            DrawContext dc = ad.getDC(image.getGraphics());

            // translate to center object on the image
            int dx = (imageWidth - objWidth) / 2;
            int dy = (imageHeight - objHeight) / 2;
            // Example: an image of 200x100 and an object of 150x100 give dx = 25 and dy = 0. The
            // whole image is filled with the default background first so the margins are painted.
            if (dx != 0 || dy != 0) {
                dc.setMode(5);

                // set default background
                dc.setDefaultBackground();
                dc.fillRect(0, 0, imageWidth, imageHeight);

                // translate to center object on the image
                dc.translate(dx, dy);
            }

            // set zoom relative to the new origin
            dc.setZoom(zoom);

            // translate by upper left corner of object
            // when creating the image map
            if (isCreateImageMap()) {
                // The map offset uses the same dx and dy, so map areas line up with the centered
                // drawing.
                imageMap.setOffset((short) 0, dx, dy);
                dc.setImageMap(imageMap);
            } else {
                dc.setImageMap((ImageMap) null);
            }

            // draw object at zoom to image
            obj.draw(dc, objWidth, objHeight);

            // done with dc
            ad.release(dc);
        }
    }

    /**
     * Draw Object to Image at 100%
     *
     * @param book              current book
     * @param obj               object to draw
     * @exception F1Exception 2
     */
    void drawObjectAt100(JBook book, GRObject obj) throws F1Exception {
        // error if book or object null,
        if (book == null || obj == null) {
            throw new F1Exception((short) 2);
        }

        // get object rectangle at 100% zoom
        Rectangle objRect = getObjectBounds(book, obj, false);

        // draw object
        drawObjectToImage(book, obj, objRect.width, objRect.height,
                                  objRect.width, objRect.height, 100);
    }


    // search based on sorted colors
    private int findColorIndex(int[] colors, int color) {
        int i;
        int j;
        int mid;
        i = 0;
        j = colors.length - 1;
        mid = 0;
        while (i <= j) {
            mid = (i + j) / 2;
            int val = colors[mid];
            if (val == color) {
                return mid;
            } else if (color < val) {
                j = mid - 1;
            } else {
                i = mid + 1;
            }
        }
        return -1;
    }


    /**
     * Any failure, including an unknown class, gives null. newInstance needs an accessible
     * no-argument constructor.
     */
    private Object instantiateClass(String className) {
        Object obj = null;
        try {
            Class cls = Class.forName(className);
            if (cls != null) {
                obj = cls.newInstance();
            }

        } catch (Exception e) {
        }
        return obj;
    }


    /**
     * Returns the index of color in palette. An exact hit is found by binary search over the first
     * length entries, which must be sorted. Otherwise it returns the entry nearest by
     * colorDistance. Shares the lastColor/lastIndex cache, so callers set lastIndex to -1 before a
     * pass over a different array.
     */
    private int findNearestPaletteIndex(int[] palette, int length, int color) {
        if (lastIndex >= 0 && lastColor == color) {
            return lastIndex;
        }
        int i = 0;
        int j = length - 1;
        int mid = 0;
        while (i <= j) {
            mid = (i + j) / 2;
            int val = palette[mid];
            if (val == color) {
                lastIndex = mid;
                lastColor = color;
                return mid;
            } else if (color < val) {
                j = mid - 1;
            } else {
                i = mid + 1;
            }
        }
        // No exact match: linear scan for the smallest distance. The strict comparison keeps the
        // lowest index among equal distances.
        int min = colorDistance(color, palette[0]);
        int minIndex = 0;
        for (int ix = 1; ix < palette.length; ++ix) {
            int dist = colorDistance(color, palette[ix]);
            if (dist < min) {
                min = dist;
                minIndex = ix;
            }
        }
        lastIndex = minIndex;
        lastColor = color;
        return minIndex;
    }


    /**
     * Sum of absolute differences of the four 8-bit channels, alpha included, so the range is 0 to
     * 1020. Example: 0xFF000000 and 0xFF0000FF differ only in blue, giving 255.
     */
    private static final int colorDistance(int color1, int color2) {
        int d = 0;
        // Unsigned shift; with >> the alpha of a color with the top bit set would come out
        // negative.
        int c1 = (color1 & 0xFF000000) >>> 24;
        int c2 = (color2 & 0xFF000000) >>> 24;
        d += Math.abs(c1 - c2);
        c1 = (color1 & 0x00FF0000) >> 16;
        c2 = (color2 & 0x00FF0000) >> 16;
        d += Math.abs(c1 - c2);
        c1 = (color1 & 0x0000FF00) >> 8;
        c2 = (color2 & 0x0000FF00) >> 8;
        d += Math.abs(c1 - c2);
        c1 = color1 & 0x000000FF;
        c2 = color2 & 0x000000FF;
        d += Math.abs(c1 - c2);
        return d;
    }


    /**
     * Converts the current image to a RasterImage using the first mode that applies: all colors
     * (direct RGB), standard web palette, explicit palette, grayscale, otherwise an optimized
     * palette of paletteSize. Returns null if there is no image or the pixel grab fails or is
     * interrupted.
     */
    private RasterImage buildIndexedImage() {
        if (image == null) {
            return null;
        }
        // Width and height of -1 grab the whole image. true forces default ARGB ints, so each
        // pixel is one comparable int.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        if (grabber == null) {
            return null;
        }
        try {
            if (grabber.grabPixels() == false) {
                return null;
            }

        } catch (InterruptedException e) {
            return null;
        }
        int w = grabber.getWidth();
        int h = grabber.getHeight();
        int[] pixels = (int[]) grabber.getPixels();
        if (pixels == null) {
            return null;
        }

        if (allColorsMode) {
            // return in direct color mode
            return buildRgbImage(pixels, w, h);
        } else if (standardPaletteMode) {
            return buildQuantizedImage(webSafePalette, pixels, w, h);
        }
        // get the palette
        int[] finalPalette = null;
        int[] uniqueColors = null;
        int[] reducedColors = null;
        int paletteUsed = 0;
        int[] standardPaletteUsed = null;
        int[] colorCount = null;
        int[] colorMapping = null;

        if (palette != null) {
            // palette specified: build the image with it
            return buildQuantizedImage(palette, pixels, w, h);
        }
        if (grayScaleMode) {
            // grayscale mode: build an 8 bit grayscale palette
            int[] gray = new int[256];
            for (int i = 0; i < 256; i++) {
                // Gray entries are opaque, like the pixels they stand for, so the nearest entry
                // is decided by RGB alone.
                gray[i] = 0xFF000000 | (i << 16) | (i << 8) | (i);
            }
            return buildQuantizedImage(gray, pixels, w, h);
        }

        // the standard colors must be sorted for the binary search
        if (useStandard16Colors) {
            // standard16Colors is static; this sorts it in place for all instances.
            sortPalette(standard16Colors);
        }

        // standard palette
        standardPaletteUsed = useStandard16Colors
            ? new int[standard16Colors.length] : null;
        // unique colors
        paletteUsed = 0;
        // The arrays grow by 256 slots whenever full, so countPixelColor always has room to
        // insert.
        int max = 256;
        uniqueColors = new int[256];
        colorCount = new int[256];
        for (int i = 0; i < pixels.length; ++i) {
            if (paletteUsed == uniqueColors.length) {
                int[] temp = new int[paletteUsed + max];
                int[] count = new int[paletteUsed + max];
                System.arraycopy(uniqueColors, 0, temp, 0, paletteUsed);
                System.arraycopy(colorCount, 0, count, 0, paletteUsed);
                uniqueColors = temp;
                colorCount = count;
            }
            paletteUsed = countPixelColor(
                uniqueColors, colorCount, standardPaletteUsed,
                paletteUsed, pixels[i]);
        }
        // check standard palette usage
        int standardPaletteResult = 0;
        if (useStandard16Colors) {
            for (int i = 0; i < standardPaletteUsed.length; ++i) {
                if (standardPaletteUsed[i] > 0) {
                    ++standardPaletteResult;
                }
            }
        }

        // limit the colors to palette size
        int newPaletteSize = Math.max(0, paletteSize - standardPaletteResult);
        // Reserves one slot per standard color actually used. Example: paletteSize 256 with 3
        // standard colors in use leaves 253 slots for the rest.
        if (paletteUsed > newPaletteSize) {
            // save the full colors
            reducedColors = new int[paletteUsed];
            // Keeps every distinct color before mergeClosestColors overwrites uniqueColors in
            // place; pixels are looked up in this copy.
            System.arraycopy(uniqueColors, 0, reducedColors, 0, paletteUsed);
            // One entry per distinct color, holding its index in finalPalette.
            colorMapping = new int[paletteUsed];
            // reduce the colors
            mergeClosestColors(uniqueColors, colorCount, paletteUsed, newPaletteSize);

        } else {
            // all are used
            newPaletteSize = paletteUsed;
        }

        // initialize the palette
        finalPalette = new int[standardPaletteResult + newPaletteSize];
        int count = 0;
        if (useStandard16Colors) {
            for (int i = 0; i < standard16Colors.length; ++i) {
                if (standardPaletteUsed[i] > 0) {
                    finalPalette[count++] = standard16Colors[i];
                }
            }
        }
        // After a reduction only the first newPaletteSize entries of uniqueColors are meaningful.
        for (int i = 0; i < newPaletteSize; ++i) {
            finalPalette[count++] = uniqueColors[i];
        }

        if (reducedColors == null) {
            // No reduction was needed, so every pixel color is in the palette and quantizing finds
            // exact matches.
            return buildQuantizedImage(finalPalette, pixels, w, h);
        }
        // requires a sorted palette
        sortPalette(finalPalette);

        // limit the colors to nearest neighbor
        // regenerate the colors
        if (useStandard16Colors) {
            // Used standard colors were counted apart and are missing from reducedColors. With the
            // flag off, countPixelColor inserts them into the sorted list, so every pixel color is
            // an exact hit in reducedColors. The flag is restored afterwards.
            useStandard16Colors = false;
            for (int k = 0; k < standardPaletteUsed.length; ++k) {
                if (standardPaletteUsed[k] > 0) {
                    // increase the size of reduced
                    // so we can add exact match
                    if (paletteUsed == reducedColors.length) {
                        // Grows by one slot per standard color so all of them fit. colorMapping
                        // grows alongside because countPixelColor writes counts into it, and those
                        // are overwritten by the mapping below.
                        int[] red = new int[paletteUsed + standardPaletteUsed.length];
                        int[] count1 = new int[paletteUsed + standardPaletteUsed.length];
                        System.arraycopy(reducedColors, 0, red, 0, paletteUsed);
                        System.arraycopy(colorMapping, 0, count1, 0, paletteUsed);
                        reducedColors = red;
                        colorMapping = count1;
                    }
                    paletteUsed = countPixelColor(
                        reducedColors, colorMapping, standardPaletteUsed,
                        paletteUsed, standard16Colors[k]);
                }
            }
            useStandard16Colors = true;
        }
        // map each original color to its nearest palette entry
        lastIndex = -1;
        // One nearest-color search per distinct color instead of per pixel; pixels then go through
        // this table.
        for (int i = 0; i < paletteUsed; ++i) {
            colorMapping[i] = findNearestPaletteIndex(finalPalette, finalPalette.length, reducedColors[i]);
        }

        byte[] pixelIndexArray = new byte[pixels.length];
        // lastIndex last pointed into finalPalette; it is reset before searching reducedColors.
        lastIndex = -1;
        for (int i = 0; i < pixels.length; ++i) {
            int index = findNearestPaletteIndex(reducedColors, paletteUsed, pixels[i]);
            // finalPalette has at most paletteSize (at most 256) entries here, so the index fits a
            // byte read as unsigned.
            pixelIndexArray[i] = (byte) colorMapping[index];
        }
        return buildPaletteImage(finalPalette, pixelIndexArray, w, h);
    }

    /**
     * alpha is true if any pixel's alpha is not 255; the scan stops at the first such pixel. The
     * pixel array is handed to the raster as is.
     */
    private RasterImage buildRgbImage(int[] pixels, int width, int height) {
        boolean alpha = false;
        int i = 0;
        while (alpha == false && i < pixels.length) {
            alpha = (pixels[i] & 0xFF000000) >>> 24 != 255;
            ++i;
        }
        RasterImage result = new RasterImage(width, height, alpha);
        result.rgbPixels = pixels;
        return result;
    }

    /**
     * The alpha palette is created only when some entry is not fully opaque, and earlier entries
     * are back-filled with 0xFF. If every entry is opaque it stays null.
     */
    private RasterImage buildPaletteImage(int[] palette, byte[] pixels, int width, int height) {
        byte[] alphaPalette = null;
        byte[] redPalette = new byte[palette.length];
        byte[] greenPalette = new byte[palette.length];
        byte[] bluePalette = new byte[palette.length];
        for (int i = 0; i < palette.length; ++i) {
            int color = palette[i];
            int alpha = (color & 0xFF000000) >>> 24;
            if (alpha != 0xFF) {
                if (alphaPalette == null) {
                    alphaPalette = new byte[palette.length];
                    for (int j = 0; j < i; ++j) {
                        alphaPalette[j] = (byte) 0xFF;
                    }
                }
            }
            if (alphaPalette != null) {
                alphaPalette[i] = (byte) alpha;
            }
            redPalette[i] = (byte) ((color & 0x00FF0000) >> 16);
            greenPalette[i] = (byte) ((color & 0x0000FF00) >> 8);
            bluePalette[i] = (byte) (color & 0x000000FF);
        }
        // create the image
        int bpp = 1;
        // Bits per pixel from palette size: up to 2 entries gives 1, 3 to 4 gives 2, 5 to 16 gives
        // 4, more gives 8.
        if (palette.length > 16) {
            bpp = 8;
        } else if (palette.length > 4) {
            bpp = 4;
        } else if (palette.length > 2) {
            bpp = 2;
        }
        RasterImage result = new RasterImage(width, height, bpp,
                                             redPalette, greenPalette, bluePalette, alphaPalette);
        result.indexPixels = pixels;
        return result;
    }

    /**
     * Sorts the given array in place before indexing. For webSafePalette and the palette field
     * this changes their stored order. Indexes are stored as bytes, so the palette holds at most
     * 256 entries.
     */
    private RasterImage buildQuantizedImage(int[] palette, int[] pixels, int width, int height) {
        // requires a sorted palette
        sortPalette(palette);

        byte[] pixelsArray = new byte[pixels.length];
        // lastIndex may refer to another array; it is reset before this pass.
        lastIndex = -1;
        for (int ix = 0; ix < pixels.length; ++ix) {
            int good = findNearestPaletteIndex(palette, palette.length, pixels[ix]);
            pixelsArray[ix] = (byte) good;
        }
        return buildPaletteImage(palette, pixelsArray, width, height);
    }


    /**
     * Get AWT Image, generated from the Widget (JBook component)
     */
    public Image getImage() {
        // if no processing is required,
        if (image == null || allColorsMode) {
            // All-colors mode returns the drawn image unchanged.
            return image;
        }
        RasterImage raster = buildIndexedImage();
        if (raster == null) {
            return null;
        }
        // get the palette
        IndexColorModel cm = new IndexColorModel(8, raster.reds.length, raster.reds,
                                            raster.greens, raster.blues);
        // create the java image
        ImageSource src = new ImageSource(raster.width, raster.height, cm, raster.indexPixels);
        // The color model is built without the raster's alpha entries, so the returned image is
        // opaque.
        return Toolkit.getDefaultToolkit().createImage(src);
    }


    /**
     * Get Image Map Area for the given item
     *
     * @param itemType          image type, see ImageConst
     * @param itemID            item id
     * @return Polygon
     * @exception F1Exception 1
     */
    Polygon getImageMapArea(short itemType, String itemID) throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }

        // get the area
        PointArray items = imageMap.getArea(itemType, itemID);

        // return Polygon
        return new Polygon(items.x, items.y, items.count);
    }

    /**
     * Get Image Map Sub Area for the given item
     *
     * @param area              image type, see ImageConst
     * @param areaId            item id
     * @param subArea           sub area id
     * @param subAreaId         sub area id
     * @return Polygon
     * @exception F1Exception 1
     */
    Polygon getImageMapSubArea(short area, String areaId,
                            short subArea, String subAreaId) throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }

        // get the area map
        ImageMap areaMap = imageMap.getMap(area, areaId);
        PointArray items = areaMap.getArea(subArea, subAreaId);

        // return Polygon
        return new Polygon(items.x, items.y, items.count);
    }

    /**
     * Get Image Map for the given Named Graphic/OLE
     *
     * @param areaType          image Map Type
     * @param areaName          Named Graphic/OLE name
     * @return ImageMap object, NULL if doesn't exist
     * @exception F1Exception 1
     */
    ImageMap getImageMap(short areaType, String areaName) throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }

        return imageMap.getMap(areaType, areaName);
    }

    /**
     * Get Nested Image Map for the given Named Graphic/OLE
     *
     * @param area              parent Image Map Type ( Cell/Graphic/OLE)
     * @param areaId            parent Image Id ( row/col/graphic/OLE name )
     * @param subArea           nested Image Map Type (Graphic/OLE)
     * @param subAreaId         nested Graphic/OLE name
     * @return ImageMap object, NULL if doesn't exist
     * @exception F1Exception 1
     */
    ImageMap getNestedImageMap(short area, String areaId,
                               short subArea, String subAreaId)
            throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }

        // get the map
        return imageMap.getMap(area, areaId).getMap(subArea, subAreaId);
    }

    /**
     * Get object size in pixels
     *
     * @param book              current book
     * @param obj               object
     * @param originalSize      true - use the sheet's zoom, false - use 100%
     * @return Rectangle whose width and height are the object size
     */
    private Rectangle getObjectBounds(JBook book, GRObject obj,
                                      boolean originalSize)
            throws F1Exception {

        // save current book & sheet
        int curSheet = -1;

        // The book's current sheet is switched to the object's sheet for measuring and restored in
        // finally, even on exception. A curSheet of -1 means there is nothing to restore.
        try {
            // get the object's sheet impl
            curSheet = book.getSheet();
            SheetImpl sheet = obj.getSheet();

            // make the object's sheet the current one
            book.setSheet(sheet.getSheetNumber());

            // get the sheet's display settings
            int savedZoom = -1;
            DisplaySettings dispMetrics = sheet.getDisplaySettings();

            // When originalSize is false the sheet zoom is forced to 100 for measuring and set
            // back after.
            if (originalSize == false) {
                // Handle zoom
                savedZoom = dispMetrics.getZoom();
                if (savedZoom != 100) {
                    dispMetrics.setZoom(100);
                }
            }

            // get current size of object in screen pixels,
            // no text scaling
            Rectangle p = new Rectangle();

            if (sheet.getSheetType() == 1) {
                // get object rect in twips
                // convert from twips to pixels at the screen resolution
                BoundsSink objBds = obj.getTwipsCoordinates();
                // 1440 twips per inch; + 0.5 rounds. Example: 2880 twips at 96 dpi gives 192
                // pixels.
                p.setSize((int) (objBds.width *
                        (screenResolution / 1440.0) + 0.5),
                              (int) (objBds.height *
                              (screenResolution / 1440.0) + 0.5));
            } else {

                // get the bounds in logical coords
                GRObjectPos pos = obj.getPos();

                // get the object bounds in pixels at zoom
                book.objectPosToPixels(pos.getX1(), pos.getY1(),
                                       pos.getX2(), pos.getY2(), p);
            }

            // restore zoom
            if (originalSize == false) {
                if (savedZoom != 100) {
                    dispMetrics.setZoom(savedZoom);
                }
            }

            // return size
            return p;

        } finally {

            // if curSheet was saved,
            if (book != null && curSheet != -1) {
                // restore current sheet
                try {
                    book.setSheet(curSheet);
                } finally {
                }
            }

        }
    }

    // Scale the object to fit into the requested size; if objSz is 0x0,
    // compute the image size based on object size
    int computeScaledSize(JBook book, GRObject obj, Dimension objSz)
            throws F1Exception {
        // Fits the object into objSz while keeping its aspect ratio. objSz is updated to the
        // fitted size, and the zoom is returned as a percent.
        if (objSz.width > 0 || objSz.height > 0) {

            // get object rectangle at 100% zoom
            Rectangle objRect = getObjectBounds(book, obj, false);

            // compute scale factors and scale to fit
            double objAspectRatio = (double) objRect.width / objRect.height;

            // find width/height when scaled up/down respectively
            int maxWidth =
                    (int) (objSz.height * objAspectRatio + 0.5);
            // Rounding can come out one pixel over the limit; that pixel is dropped so an exact
            // fit is recognized.
            if (maxWidth - 1 == objSz.width) {
                --maxWidth;
            }
            int maxHeight =
                    (int) (objSz.width / objAspectRatio + 0.5);
            if (maxHeight - 1 == objSz.height) {
                --maxHeight;
            }
            int dx = objSz.width - maxWidth;
            int dy = objSz.height - maxHeight;

            // select better scaling base on closest to original size
            double zoom;
            // Example: an object of 200x100 at 100% in a 300x300 box gives maxWidth 600 and
            // maxHeight 150, so dx is -300 and dy is 150. The height-based branch gives zoom 1.5,
            // width 300, objSz 300x150 and a return of 150.
            if (dx >= 0 && (dy < 0 || dx <= dy)) {

                zoom = (double) maxWidth / objRect.width;

                // adjust height to not overflow allotted image height
                maxHeight = (int) (zoom * objRect.height + 0.5);
                // Rounding can push the other side one past the limit; it is clamped and the zoom
                // is recomputed from the clamped side.
                if (maxHeight > objSz.height) {
                    maxHeight = objSz.height;
                    zoom = (double) maxHeight / objRect.height;
                }
            } else {
                zoom = (double) maxHeight / objRect.height;

                // get scaled down width
                maxWidth = (int) (zoom * objRect.width + 0.5);
                if (maxWidth > objSz.width) {
                    maxWidth = objSz.width;
                    zoom = (double) maxWidth / objRect.width;
                }
            }
            objSz.width = maxWidth;
            objSz.height = maxHeight;
            // Percent, rounded to nearest; 1.5 becomes 150.
            return (int) (zoom * 100 + 0.5);

        } else {
            // search for the object in the sheet
            Rectangle objRect = getObjectBounds(book, obj, true);

            // use the sheet's zoom
            objSz.width = objRect.width;
            objSz.height = objRect.height;
            return getObjectZoom(book, obj);
        }
    }

    /**
     * Access the AWT Image created from the Widget
     *
     * @return Image, null if no image has been created.
     */
    public Image getOriginalImage() {
        return image;
    }

    /**
     * Get Object Zoom Percent
     *
     * @param book              current book
     * @param obj               object
     * @return object zoom, 100 -> no scaling
     */
    private int getObjectZoom(JBook book, GRObject obj) throws F1Exception {

        // save current book & sheet
        int curSheet = -1;

        // Switches to the object's sheet and restores the previous current sheet in finally.
        try {
            // get the object's sheet impl
            curSheet = book.getSheet();
            SheetImpl sheet = obj.getSheet();

            // make the object's sheet the current one
            book.setSheet(sheet.getSheetNumber());

            // return the zoom set
            return sheet.getDisplaySettings().getZoom();

        } finally {

            // if curSheet was saved,
            if (book != null && curSheet != -1) {
                // restore current sheet
                try {
                    book.setSheet(curSheet);
                } finally {
                }
            }
        }
    }

    /**
     * Check if Image Map is generated for the image, that corresponds to
     * the Named Graphics/OLE/Cell objects in this book
     *
     * @return true if Image Map is generated
     */
    public boolean isCreateImageMap() {
        // The map's presence is the flag.
        return (imageMap == null) ? false : true;
    }

    /**
     * Reduces the first length entries of unique/count to newLength colors in place. It repeatedly
     * merges the closest pair, measured by colorDistance, into a count-weighted average. distance
     * and nearest hold each entry's closest partner.
     */
    private void mergeClosestColors(int[] unique, int[] count, int length, int newLength) {
        int[] distance = new int[length];
        int[] nearest = new int[length];
        int nearestColor = 0;
        int mindist = Integer.MAX_VALUE;
        int currentSize = length;
        // find all the nearests
        for (int ix = 0; ix < currentSize; ++ix) {
            mindist = Integer.MAX_VALUE;
            nearestColor = 0;
            int weight = 0;
            for (int jx = 0; jx < currentSize; ++jx) {
                if (ix == jx) {
                    continue;
                }
                int dist = colorDistance(unique[ix], unique[jx]);
                // On equal distance, prefers the partner whose combined pixel count with this
                // color is smaller.
                if (dist < mindist) {
                    mindist = dist;
                    nearestColor = jx;
                    weight = count[ix] + count[jx];
                } else if (dist == mindist) {
                    int w = count[ix] + count[jx];
                    if (w < weight) {
                        nearestColor = jx;
                        weight = w;
                    }
                }
            }
            distance[ix] = mindist;
            nearest[ix] = nearestColor;
        }
        // process the nearest
        boolean even = true;
        // Each round merges one pair and removes exactly one entry, so the loop ends with
        // newLength colors in unique[0..newLength). The caller reads only those.
        while (currentSize > newLength) {
            int targetIndex = 0;
            // find the minimum first
            if (even) {
                mindist = distance[0];
                targetIndex = 0;
                int weight = count[0];
                for (int ix = 1; ix < currentSize; ++ix) {
                    if (mindist > distance[ix]) {
                        targetIndex = ix;
                        mindist = distance[ix];
                        weight = count[ix];
                    } else if (mindist == distance[ix]) {
                        if (weight > count[ix]) {
                            targetIndex = ix;
                            weight = count[ix];
                        }
                    }
                }
            } else {
                mindist = distance[currentSize - 1];
                targetIndex = currentSize - 1;
                int weight = count[currentSize - 1];
                for (int ix = currentSize - 1; ix >= 0; --ix) {
                    if (mindist > distance[ix]) {
                        targetIndex = ix;
                        mindist = distance[ix];
                        weight = count[ix];
                    } else if (mindist == distance[ix]) {
                        if (weight > count[ix]) {
                            targetIndex = ix;
                            weight = count[ix];
                        }
                    }
                }
            }
            // Scan direction alternates each round. Even rounds keep the first of equal candidates
            // counted from the front, odd rounds the first counted from the back, so ties are not
            // always taken from the same end of the list.
            even = !even;
            // merge
            int u1 = Math.min(targetIndex, nearest[targetIndex]);
            int u2 = Math.max(targetIndex, nearest[targetIndex]);
            int color1 = unique[u1];
            int color2 = unique[u2];
            int count1 = count[u1];
            int count2 = count[u2];
            // weightedAverage is the combined pixel count of the two colors. Each channel is
            // averaged by count in tenths and then rounded. Example: red 100 with count 3 and red
            // 200 with count 1 give (300 + 200) * 10 / 4 = 1250, and (1250 + 5) / 10 = 125.
            int weightedAverage = (count1 + count2);
            int a1 = (color1 & 0xFF000000) >>> 24;
            int a2 = (color2 & 0xFF000000) >>> 24;
            a1 = (a1 * count1 + a2 * count2) * 10 / weightedAverage;
            a1 = (a1 + 5) / 10;
            int r1 = (color1 & 0x00FF0000) >> 16;
            int r2 = (color2 & 0x00FF0000) >> 16;
            r1 = (r1 * count1 + r2 * count2) * 10 / weightedAverage;
            r1 = (r1 + 5) / 10;
            int g1 = (color1 & 0x0000FF00) >> 8;
            int g2 = (color2 & 0x0000FF00) >> 8;
            g1 = (g1 * count1 + g2 * count2) * 10 / weightedAverage;
            g1 = (g1 + 5) / 10;
            int b1 = (color1 & 0x000000FF);
            int b2 = (color2 & 0x000000FF);
            b1 = (b1 * count1 + b2 * count2) * 10 / weightedAverage;
            b1 = (b1 + 5) / 10;
            // The merged color takes slot u1 and slot u2 is removed by shifting the tail down, so
            // the live entries stay packed in the first currentSize slots. Value order is not kept
            // here; sortPalette restores it later for the binary search.
            unique[u1] = (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
            count[u1] = weightedAverage;
            // Clears the merged entry's distance so the update loop below finds its new nearest
            // neighbour from scratch.
            distance[u1] = Integer.MAX_VALUE;
            nearest[u1] = 0;
            --currentSize;
            for (int ix = u2; ix < currentSize; ++ix) {
                unique[ix] = unique[ix + 1];
                count[ix] = count[ix + 1];
                distance[ix] = distance[ix + 1];
                nearest[ix] = nearest[ix + 1];
            }
            // update the distance
            for (int ix = 0; ix < currentSize; ++ix) {
                if (ix == u1) {
                    continue;
                }
                // Entries above the removed slot moved down by one, so nearest pointers past u2
                // are moved down with them; one at u2 names the merged colour, now at u1.
                if (nearest[ix] == u2) {
                    nearest[ix] = u1;
                } else if (nearest[ix] > u2) {
                    --nearest[ix];
                }
                int dist = colorDistance(unique[ix], unique[u1]);
                int w = weightedAverage + count[ix];
                if (dist < distance[ix]) {
                    distance[ix] = dist;
                    nearest[ix] = u1;
                } else if (dist == distance[ix] &&
                        w < count[ix] + count[nearest[ix]]) {
                    nearest[ix] = u1;
                }

                // The same pass also finds the nearest neighbour of the merged entry.
                if (dist < distance[u1]) {
                    distance[u1] = dist;
                    nearest[u1] = ix;
                } else if (dist == distance[u1] &&
                        w < count[u1] + count[nearest[u1]]) {
                    nearest[u1] = ix;
                }
            }
        }
    }

    /**
     * Set the Create Image Map flag
     *
     * @param on                true - Image Map generated
     */
    public void setCreateImageMap(boolean on) {
        if (on) {
            // Each switch-on creates a new empty map, discarding areas collected before. Switching
            // off makes the image-map methods throw.
            imageMap = new ImageMap();
        } else {
            imageMap = null;
        }
    }

    /**
     * Set the Default Image Map URL
     *
     * @param url               map url
     * @exception F1Exception 1
     */
    public void setImageMapDefaultUrl(String url) throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }

        imageMap.setDefaultUrl(url);
    }

    /**
     * Set the name given to the ImageMap
     *
     * @param mapName           map name
     * @exception F1Exception 1
     */
    public void setImageMapName(String mapName) throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }

        imageMap.setName(mapName);
    }

    /**
     * Generate optimized palette of this size
     *
     * @param paletteSize       size
     * @exception F1Exception 2
     */
    public void setOptimizedPalette(int paletteSize)
            throws F1Exception {
        // error if size is out of bounds
        if (paletteSize <= 0 || paletteSize > 256) {
            throw new F1Exception((short) 2);
        }

        resetPaletteSettings();

        this.paletteSize = paletteSize;
    }

    /**
     * Set Palette for Image, MaxColors = 256
     *
     * @param red                     red component array of colors
     * @param green                   green component array of colors
     * @param blue                    blue component array of colors
     * @exception F1Exception 2
     */
    public void setPalette(byte[] red, byte[] green, byte[] blue)
            throws F1Exception {
        // error if invalid arguments
        if (red == null || green == null || blue == null ||
                red.length == 0 || green.length == 0 || blue.length == 0 ||
                red.length != green.length || red.length != blue.length) {
            throw new F1Exception((short) 2);
        }

        resetPaletteSettings();

        palette = new int[red.length];
        for (int i = 0; i < red.length; ++i) {
            // & 0xFF stops sign extension of bytes 0x80 and up; a given palette is opaque.
            // Example: 0xFF, 0x80, 0x00 give 0xFFFF8000.
            palette[i] = 0xFF000000 | ((red[i] & 0xFF) << 16) |
                         ((green[i] & 0xFF) << 8) |
                         (blue[i] & 0xFF);
        }
    }

    /**
     * Set Palette for Image, MaxColors = 256
     *
     * @param colors                    palette array of colors
     * @exception F1Exception 2
     */
    public void setPalette(int[] colors) throws F1Exception {
        // error if invalid arguments
        if (colors == null || colors.length == 0 || colors.length > 256) {
            throw new F1Exception((short) 2);
        }

        resetPaletteSettings();

        // A copy, so sorting during encoding does not reorder the caller's array.
        palette = new int[colors.length];
        System.arraycopy(colors, 0, palette, 0, colors.length);
    }


    /**
     * Set whether the standard 16 colors are kept exactly
     * when creating an optimized palette
     *
     * @param standard  standard 16 colors
     */
    public void setUseStandard16Colors(boolean standard) {
        // Only affects the optimized palette path; other modes ignore it.
        this.useStandard16Colors = standard;
    }


    /**
     * Selection sort ascending by signed int value, the same comparison the binary searches use.
     * Opaque colors are negative ints and sort before colors with a zero alpha byte.
     */
    private void sortPalette(int[] palette) {
        for (int i = 0; i < palette.length - 1; ++i) {
            int index = i;
            int color = palette[i];
            for (int j = i + 1; j < palette.length; ++j) {
                if (palette[j] < color) {
                    color = palette[j];
                    index = j;
                }
            }
            if (index != i) {
                palette[index] = palette[i];
                palette[i] = color;
            }
        }
    }


    // reset palette settings
    private void resetPaletteSettings() {
        // Every mode setter calls this first, so exactly one mode is active. paletteSize is -1
        // outside optimized mode. useStandard16Colors is not touched.
        allColorsMode = false;
        standardPaletteMode = false;
        paletteSize = -1;
        palette = null;
        grayScaleMode = false;
    }

    /**
     * Generate an image with all colors
     */
    public void useAllColors() {
        resetPaletteSettings();
        allColorsMode = true;
    }

    /**
     * Generate a grayscale palette of 8 bits
     */
    public void useGrayScalePalette() {
        resetPaletteSettings();
        grayScaleMode = true;
    }

    /**
     * Generate a palette of 256 colors
     */
    public void useOptimizedPalette() {
        resetPaletteSettings();
        paletteSize = 256;
    }

    /**
     * Generate a standard palette of web colors
     */
    public void useStandardPalette() {
        resetPaletteSettings();
        standardPaletteMode = true;
    }

    // write image map to the shared xml document

    private void writeImageMapElements(XmlDocument doc, XmlNode parent, ImageMap map) {
        // add main element
        XmlElement mainElem = doc.createElement(map.getTagName());
        // The element is appended before its children are written, so they nest under it.
        // updateAttributes runs before attributes are read.
        parent.appendChild(mainElem);
        map.updateAttributes();
        // write HTML attributes only if they exist
        if (map.hasAttributes()) {
            Hashtable htmlTable = map.getAttributes();
            Enumeration keys = htmlTable.keys();
            Enumeration elements = htmlTable.elements();
            // Keys and values are taken from two enumerations advanced together; pairing relies on
            // both walking the table in the same order.
            while (keys.hasMoreElements()) {
                mainElem.setAttribute(keys.nextElement().toString(),
                                                  elements.nextElement().toString());
            }
        }
        // recursive call to add branches
        if (map.hasChildren()) {
            // The child count is read from the LockableBase field.
            int surplus = map.count;
            for (int i = 0; i < surplus; i++) {
                writeImageMapElements(doc, mainElem, map.getChild(i));
            }
        }
    }

    /**
     * Write GIF/PNG Image
     *
     * @param os                 output stream
     * @param imageCompression   image compression
     * @exception F1Exception 2
     */
    public void writeImage(OutputStream os, ImageCompressionIF imageCompression) throws IOException, F1Exception {
        // error if imageCompression or img null
        if (imageCompression == null) {
            throw new F1Exception((short) 2);
        }
        Image img = getImage();
        // A null image (nothing drawn, or the raster could not be built) and a failed compress
        // give the same error.
        if (img == null || imageCompression.compress(os, img) == false) {
            throw new F1Exception((short) 1);
        }
    }

    /**
     * Write GIF/PNG
     *
     * @param img           AWT image
     * @param imageFormat   save format
     *            ("GIF", "image/gif", "PNG", "image/png", "RLEGIF", "image/rlegif")
     * @exception F1Exception 2
     */
    public void writeImage(OutputStream os, Image img, String imageFormat) throws IOException, F1Exception, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Replaces the stored image; later calls encode this one.
        image = img;
        writeImage(os, imageFormat);
    }

    /**
     * Write GIF/PNG as stream
     *
     * @param os                 output stream
     * @param imageFormat   file save format
     *            ("GIF", "image/gif", "PNG", "image/png" "RLEGIF", "image/rlegif")
     * @exception F1Exception 2
     */
    public void writeImage(OutputStream os, String imageFormat)
            throws IOException, F1Exception, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // error if file null
        if (os == null || imageFormat == null) {
            throw new F1Exception((short) 2);
        }

        // try to instantiate a gif compression class, else rle gif
        if (imageFormat.equalsIgnoreCase("GIF") ||
                imageFormat.equalsIgnoreCase("image/gif")) {
            // The format string itself is tried as a class name. When no such class exists or it
            // is not an ImageCompressionIF, the built-in encoder is used. Only a class of that
            // exact name that implements it falls through to the generic path below.
            Object obj = instantiateClass(imageFormat);
            if (obj == null || obj instanceof ImageCompressionIF == false) {
                writeRLEGIF(os);
                return;
            }

        }
        // try to instantiate a png compression class, else built-in png
        if (imageFormat.equalsIgnoreCase("PNG") ||
                imageFormat.equalsIgnoreCase("image/png")) {
            Object obj = instantiateClass(imageFormat);
            if (obj == null || obj instanceof ImageCompressionIF == false) {
                writePNG(os);
                return;
            }

        }
        if (imageFormat.equalsIgnoreCase("RLEGIF") ||
                imageFormat.equalsIgnoreCase("image/rlegif")) {
            Object obj = instantiateClass(imageFormat);
            if (obj == null || obj instanceof ImageCompressionIF == false) {
                writeRLEGIF(os);
                return;
            }
        }

        // try to instantiate imageFormat as class name
        Class cls = Class.forName(imageFormat);
        // Any other string is treated as a class name; Class.forName throws ClassNotFoundException
        // when it is unknown.
        if (cls == null) {
            throw new F1Exception((short) 2);
        }
        Object obj = cls.newInstance();

        // error if invalid image compression
        if (obj == null || obj instanceof ImageCompressionIF == false) {
            throw new F1Exception((short) 2);
        }

        // write the image
        writeImage(os, ((ImageCompressionIF) obj));
        // Flushes only on the generic compression path.
        os.flush();
    }

    /**
     * Write Image Map Areas only 
     * XSLT should be used if generation of full HTML file is needed
     * For complete Image Map XML file generation use writeImageMap(OutputStream os)
     *
     * @param os                 output stream
     * @exception F1Exception 2
     */
    public void writeImageMap(InputStream is, OutputStream os) throws F1Exception {
        // error if file null
        if (is == null || os == null) {
            throw new F1Exception((short) 2);
        }
        writeImageMapStream(is, os);
    }

    /**
     * Write Image Map for Image
     * XSLT should be used if generation of full HTML file is needed
     *
     * @param os                 output stream
     * @exception F1Exception 2
     */
    public void writeImageMap(OutputStream os) throws F1Exception {
        // error if file null
        if (os == null) {
            throw new F1Exception((short) 2);
        }
        writeImageMapStream(null, os);
    }

    private void writeImageMapStream(InputStream is, OutputStream os) throws F1Exception {
        // error if createImageMap mode not on,
        if (isCreateImageMap() == false) {
            throw new F1Exception((short) 1);
        }
        XsltProcessor proc = (new ProcessorFactory()).newProcessor();
        XmlDocument doc = proc.createDocument();
        // The map is written as the root, directly under the document.
        writeImageMapElements(doc, doc, imageMap);
        proc.transform(doc, is, os);
    }

    /**
     * Write PNG Image
     *
     * @param os                 output stream
     * @exception F1Exception 2
     */
    public void writePNG(OutputStream os) throws IOException, F1Exception {
        // error if file null
        if (os == null) {
            throw new F1Exception((short) 2);
        }

        // build the indexed image
        RasterImage raster = buildIndexedImage();
        // In all-colors mode this raster holds direct RGB pixels; in every other mode it is
        // paletted.
        if (raster == null) {
            throw new F1Exception((short) 1);
        }
        // create the png
        PngEncoder enc = new PngEncoder();
        byte[] data = enc.encode(raster);
        os.write(data);
    }

    /**
     * Write RLE-compressed GIF
     *
     * @param os                 output stream
     * @exception F1Exception 67
     */
    public void writeRLEGIF(OutputStream os) throws IOException, F1Exception {
        // error if file null
        if (os == null) {
            throw new F1Exception((short) 2);
        }

        // error if all colors mode || paletteSize > 256
        if (allColorsMode ||
                (palette != null && palette.length > 256) ||
                (!standardPaletteMode && !grayScaleMode && paletteSize > 256)) {
            // GIF output needs indexed colors, so all-colors mode is refused up front. The length
            // check also covers palettes set through setPalette(byte[]), which has no 256 cap.
            throw new F1Exception((short) 67);
        }

        // build the indexed image
        RasterImage raster = buildIndexedImage();
        if (raster == null) {
            throw new F1Exception((short) 1);
        }
        // create the gif
        GifEncoder enc = new GifEncoder();
        byte[] data = enc.encode(raster);
        os.write(data);
    }
}

/*
 * Builds a PNG file in memory: the signature, an IHDR header, a PLTE palette and an optional tRNS
 * chunk for indexed rasters, one IDAT chunk of deflated rows, then IEND. Every chunk goes through
 * writeChunk, which adds the length before the data and the CRC after it. putInt writes big-endian
 * ints. The out field is the only state; each encode call starts it afresh and writeChunk appends
 * to it.
 */
package com.f1j.image;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
    Writes a raster as a PNG file: a direct-colour raster as 8-bit RGB (or
    RGBA when it has alpha), an indexed one with its palette and alpha entries.
*/
public class PngEncoder {
    private ByteArrayOutputStream out;

    /**
        Returns the bytes of the PNG file of a raster.
    */
    public byte[] encode(RasterImage image) {
        out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        // Types 1 and 2 become PNG colour type 3 (palette) at image.bits per pixel; type 0 becomes
        // 6 (RGBA) with alpha or 2 (RGB) without.
        boolean indexed = image.type != 0;
        int depth = indexed ? image.bits : 8;
        int colourType = indexed ? 3 : image.alpha ? 6 : 2;
        // Bytes 10 to 12 (compression, filter and interlace methods) are left 0 by the new array.
        byte[] header = new byte[13];
        putInt(header, 0, image.width);
        putInt(header, 4, image.height);
        header[8] = (byte) depth;
        header[9] = (byte) colourType;
        writeChunk("IHDR", header);
        if (indexed) {
            int n = image.reds.length;
            byte[] plte = new byte[3 * n];
            for (int i = 0; i < n; i++) {
                plte[3 * i] = image.reds[i];
                plte[3 * i + 1] = image.greens[i];
                plte[3 * i + 2] = image.blues[i];
            }
            writeChunk("PLTE", plte);
            if (image.alphas != null) {
                writeChunk("tRNS", image.alphas);
            }
        }
        // Each row starts with filter type 0 (none).
        int bytesPerPixel = colourType == 6 ? 4 : 3;
        // Indexed pixels are packed into bytes; a width of 10 at 4 bits gives (40 + 7) / 8 = 5
        // bytes per row.
        int rowBytes = indexed ? (image.width * depth + 7) / 8 : image.width * bytesPerPixel;
        byte[] raw = new byte[(rowBytes + 1) * image.height];
        int pos = 0;
        for (int y = 0; y < image.height; y++) {
            raw[pos++] = 0;
            int row = y * image.width;
            if (indexed) {
                for (int x = 0; x < image.width; x++) {
                    int bit = x * depth;
                    // Pixels are ORed in from the high bits down, which relies on raw starting
                    // zeroed; at depth 2, x = 5 is bit 10, so byte 1, shifted 8 - 2 - 2 = 4.
                    raw[pos + bit / 8] |= (image.indexPixels[row + x] & ((1 << depth) - 1))
                            << (8 - depth - bit % 8);
                }
            } else {
                for (int x = 0; x < image.width; x++) {
                    int p = image.rgbPixels[row + x];
                    raw[pos + x * bytesPerPixel] = (byte) (p >> 16);
                    raw[pos + x * bytesPerPixel + 1] = (byte) (p >> 8);
                    raw[pos + x * bytesPerPixel + 2] = (byte) p;
                    if (bytesPerPixel == 4) {
                        // Alpha comes from the top byte of the ARGB int.
                        raw[pos + x * 4 + 3] = (byte) (p >>> 24);
                    }
                }
            }
            pos += rowBytes;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            // deflate returns how many bytes it put in buffer.
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        writeChunk("IDAT", packed.toByteArray());
        writeChunk("IEND", new byte[0]);
        return out.toByteArray();
    }

    private void writeChunk(String type, byte[] data) {
        byte[] word = new byte[4];
        putInt(word, 0, data.length);
        out.write(word, 0, 4);
        CRC32 crc = new CRC32();
        // The CRC covers the four type bytes and the data, not the length.
        for (int i = 0; i < 4; i++) {
            out.write(type.charAt(i));
            crc.update(type.charAt(i));
        }
        out.write(data, 0, data.length);
        crc.update(data);
        putInt(word, 0, (int) crc.getValue());
        out.write(word, 0, 4);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}

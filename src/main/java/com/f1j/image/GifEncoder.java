package com.f1j.image;

import java.io.ByteArrayOutputStream;

/**
    Writes an indexed raster as a GIF file. The image data is "RLE": plain
    LZW codes, one per pixel, with a clear code often enough that the code
    width never grows, so no dictionary is built.
*/
public class GifEncoder {
    private ByteArrayOutputStream out;
    private byte[] block = new byte[255];
    private int blockLength;
    private int bitBuffer;
    private int bitCount;

    /**
        Returns the bytes of the GIF file of an indexed raster.
    */
    public byte[] encode(RasterImage image) {
        out = new ByteArrayOutputStream();
        int tableBits = image.bits;
        int tableSize = 1 << tableBits;
        int transparent = -1;
        if (image.alphas != null) {
            for (int i = 0; i < image.alphas.length && transparent < 0; i++) {
                if (image.alphas[i] == 0) {
                    transparent = i;
                }
            }
        }
        out.write('G');
        out.write('I');
        out.write('F');
        out.write('8');
        out.write(transparent >= 0 ? '9' : '7');
        out.write('a');
        writeShort(image.width);
        writeShort(image.height);
        // global colour table of 2^bits entries, padded with black
        out.write(0x80 | ((tableBits - 1) << 4) | (tableBits - 1));
        out.write(0);
        out.write(0);
        for (int i = 0; i < tableSize; i++) {
            boolean used = i < image.reds.length;
            out.write(used ? image.reds[i] : 0);
            out.write(used ? image.greens[i] : 0);
            out.write(used ? image.blues[i] : 0);
        }
        if (transparent >= 0) {
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            out.write(1);
            writeShort(0);
            out.write(transparent);
            out.write(0);
        }
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(image.width);
        writeShort(image.height);
        out.write(0);

        int codeSize = Math.max(2, tableBits);
        int clear = 1 << codeSize;
        int width = codeSize + 1;
        out.write(codeSize);
        // After a clear code the decoder adds one entry per code from the
        // second on; clearing before it reaches 2^width keeps the width.
        int maxRun = clear - 2;
        int run = maxRun;
        for (int i = 0; i < image.width * image.height; i++) {
            if (run == maxRun) {
                writeCode(clear, width);
                run = 0;
            }
            writeCode(image.indexPixels[i] & 0xFF, width);
            run++;
        }
        writeCode(clear + 1, width);
        if (bitCount > 0) {
            writeByte(bitBuffer);
            bitBuffer = 0;
            bitCount = 0;
        }
        flushBlock();
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    private void writeCode(int code, int width) {
        bitBuffer |= code << bitCount;
        bitCount += width;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }

    private void writeShort(int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
}

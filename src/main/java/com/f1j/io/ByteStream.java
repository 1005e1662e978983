package com.f1j.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of bytes for the readers of this package.
 */
public class ByteStream extends FilterInputStream {
    public ByteStream(InputStream in) {
        super(in);
    }
}

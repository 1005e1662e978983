/*
 * Holds a caller-supplied java.io.InputStream as a book data source. When reset-on-every-use is on
 * and the stream supports marks, each getInputStream call rewinds the stream to its last mark so
 * that repeated reads see the same data; both setters mark the book modified.
 */
package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;

import java.io.IOException;

public class InputStream extends SourceImpl implements Source {
    private java.io.InputStream stream;
    private boolean resetOnEveryUse;

    public InputStream(String s, BookImpl bookimpl) {
        super(s, bookimpl);
        resetOnEveryUse = false;
    }

    public java.io.InputStream getInputStream() {
        if (resetOnEveryUse && stream.markSupported())
            try {
                // A failed reset is ignored, and the stream is returned at its current position.
                stream.reset();
            } catch (IOException ignored) {
            }
        return stream;
    }

    public boolean isResetOnEveryUse() {
        return resetOnEveryUse;
    }

    public void setInputStream(java.io.InputStream inputstream) {
        stream = inputstream;
        notifyChanged();
    }

    public void setResetOnEveryUse(boolean flag) {
        resetOnEveryUse = flag;
        notifyChanged();
    }
}

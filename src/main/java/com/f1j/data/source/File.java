/*
 * Holds a file path as a book data source. Setting the path marks the book modified, and a reset
 * clears the path and resets the first query, cast to FileQuery, when any query exists.
 */
package com.f1j.data.source;

import com.f1j.data.query.FileQuery;
import com.f1j.spreadsheet.BookImpl;

public class File extends SourceImpl implements Source {
    private String filePath;

    public File(String s, BookImpl bookimpl) {
        super(s, bookimpl);
    }

    public String getFilePath() {
        return filePath;
    }

    public void resetState() {
        super.resetState();
        filePath = null;
        // getDataQuery(false) returns null on an empty collection, so the reset is skipped unless
        // a query exists.
        if (!getDataQueryCollection().isEmpty())
            ((FileQuery) getDataQuery(false)).reset();
    }

    public void setFilePath(String s) {
        filePath = s;
        notifyChanged();
    }
}

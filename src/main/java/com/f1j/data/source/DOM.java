/*
 * Wraps a W3C DOM document as a data source of a book, kept in an XmlDocument holder. Construction
 * fails with error 58 when the W3C DOM classes can't be loaded, and otherwise selects handler type
 * 3 on the source's first query.
 */
package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;
import com.seldelor.util.F1Exception;
import com.f1j.xml.dom.XmlDocument;
import com.f1j.xml.dom.W3cXmlDocument;

import org.w3c.dom.Document;

public class DOM extends SourceImpl implements Source {
    private XmlDocument documentHolder;

    public DOM(String s, BookImpl bookimpl) throws F1Exception {
        super(s, bookimpl);
        documentHolder = null;
        // DOM sources need the W3C DOM API on the class path
        try {
            Class.forName("org.w3c.dom.Document");
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new F1Exception((short) 58);
        }
        setDataHandler(3);
    }

    public Document getDocument() {
        // The cast holds because setDocument is the only place the holder is set to anything but
        // null, and it always stores a W3cXmlDocument.
        return documentHolder != null ? ((W3cXmlDocument) documentHolder).getDocument() : null;
    }

    public XmlDocument getDocumentHolder() {
        return documentHolder;
    }

    public void setDocument(Document document) {
        documentHolder = document != null ? new W3cXmlDocument(document) : null;
    }
}

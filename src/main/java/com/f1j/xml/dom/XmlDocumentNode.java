package com.f1j.xml.dom;

import org.w3c.dom.Document;

/**
 * A node that stands for a whole W3C DOM document.
 */
public interface XmlDocumentNode extends XmlNode {
    public Document getDocument();
}

/*
 * Wraps a W3C DOM document so that createElement hands out W3cXmlElement wrappers and appendChild
 * unwraps them back into the DOM tree.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Document;

/**
 * Wraps a W3C DOM document.
 */
public class W3cXmlDocument implements XmlDocument, XmlDocumentNode {
    private Document document;

    public W3cXmlDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public XmlElement createElement(String tagName) {
        return new W3cXmlElement(document.createElement(tagName));
    }

    public void appendChild(XmlNode child) {
        // The child must be a W3cXmlElement, or the cast throws.
        document.appendChild(((W3cXmlElement) child).getElement());
    }
}

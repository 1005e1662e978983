package com.f1j.xml.dom;

/**
 * A node of an XML document that a data handler can read.
 */
public interface XmlNode {
    /**
     * Appends a child node after the last child.
     */
    public void appendChild(XmlNode child);
}

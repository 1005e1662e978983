package com.f1j.xml.dom;

/**
 * An XML document as a node.
 */
public interface XmlDocument extends XmlNode {
    /**
     * Creates an element of this document with a tag name; it is not yet in the tree.
     */
    public XmlElement createElement(String tagName);
}

package com.f1j.xml.dom;

/**
 * An element of an XML document.
 */
public interface XmlElement extends XmlNode {
    /**
     * Sets an attribute of the element.
     */
    public void setAttribute(String name, String value);
}

package com.f1j.xml.dom;

/**
 * An XML document as a node.
 */
public interface XmlDocument extends XmlNode {
}

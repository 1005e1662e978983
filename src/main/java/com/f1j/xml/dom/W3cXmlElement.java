/*
 * Wraps a W3C DOM element; setAttribute and appendChild pass straight to it, with appendChild
 * unwrapping its child first.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Element;

/**
 * An XmlElement that wraps a W3C DOM element.
 */
public class W3cXmlElement implements XmlElement {
    private Element element;

    public W3cXmlElement(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public void setAttribute(String name, String value) {
        element.setAttribute(name, value);
    }

    public void appendChild(XmlNode child) {
        // Only a W3cXmlElement child can be appended; any other XmlNode fails the cast.
        element.appendChild(((W3cXmlElement) child).getElement());
    }
}

package com.f1j.xml.xslt;

import com.f1j.xml.dom.W3cXmlDocument;
import com.f1j.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds XML documents and writes them, as they are or through an XSLT
 * stylesheet, with the JDK's DOM and XSLT engine.
 */
public class XsltProcessor {
    /**
     * Returns a new empty document.
     */
    public XmlDocument createDocument() {
        try {
            return new W3cXmlDocument(DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a document to a stream: through the stylesheet read from xsl,
     * or as XML when xsl is null.
     */
    public void transform(XmlDocument doc, InputStream xsl, OutputStream os) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = xsl == null ? factory.newTransformer()
                    : factory.newTransformer(new StreamSource(xsl));
            transformer.transform(new DOMSource(((W3cXmlDocument) doc).getDocument()),
                    new StreamResult(os));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

package com.f1j.xml;

import com.f1j.xml.xslt.XsltProcessor;

/**
 * Makes the processors that build and transform XML documents.
 */
public class ProcessorFactory {
    /**
     * Returns a new XSLT processor.
     */
    public XsltProcessor newProcessor() {
        return new XsltProcessor();
    }
}

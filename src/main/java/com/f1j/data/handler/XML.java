/*
 * Imports XML into ranges through an XMLAdapter. The three refresh overloads differ only in the
 * source: a stream or reader to be parsed with JAXP, or an already built DOM document taken from
 * an XmlDocumentNode. parseInto configures the parser factory, parses only when no document was
 * given, then sets the ranges, imports the document and clears the adapter, in that order.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.XMLAdapter;
import com.f1j.data.adapter.DataRangeSink;
import com.seldelor.util.F1Exception;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlDocumentNode;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XML extends Handler {

    /**
     * Fails with F1Exception 58 when any of the JAXP or DOM classes cannot be loaded, so a handler
     * is only built where parsing can run.
     */
    public XML () throws F1Exception {
        try {
            Class.forName("org.xml.sax.InputSource");
            Class.forName("org.w3c.dom.Document");
            Class.forName("javax.xml.parsers.DocumentBuilder");
            Class.forName("javax.xml.parsers.DocumentBuilderFactory");
            Class.forName("javax.xml.parsers.FactoryConfigurationError");
            Class.forName("javax.xml.parsers.ParserConfigurationException");
        }
        catch (ClassNotFoundException e) {
            throw new F1Exception((short) 58);
        }
    }
    
   private static void parseInto(DataRangeSink iter, InputSource source, Document document, DataRange[] ranges) throws Exception {
       // Any other sink gets F1Exception 58, because importDocument is called on the XMLAdapter
       // type.
       if (iter instanceof XMLAdapter) {
           XMLAdapter  iterator = (XMLAdapter) iter;
           try {
                DocumentBuilderFactory myAbstractFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(myAbstractFactory);
                DocumentBuilder myDocumentBuilder = myAbstractFactory.newDocumentBuilder();
                if (document == null) {
                    // Parse errors such as SAXException or IOException are not caught and reach
                    // the caller as thrown; if importDocument throws, clear is skipped.
                    document = myDocumentBuilder.parse(source);
                }
                iterator.setRanges(ranges);
                iterator.importDocument(document);
                iterator.clear();
            } catch (FactoryConfigurationError e) {
                throw new F1Exception((short) 1);
            } catch (ParserConfigurationException e) {
                throw new F1Exception((short) 1);
            }
        } else {
            throw new F1Exception((short) 58);
        }
    }

    // Keeps the parser from loading external entities and DTDs; features the parser does not know are left as they are.
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is tried on its own, so one the parser rejects does not keep the others
        // from being set.
        for (int i = 0; i < features.length; i++) {
            try {
                factory.setFeature(features[i], false);
            } catch (ParserConfigurationException e) {
                // not supported by this parser
            }
        }
    }

    public void refresh(XmlNode node, DataRangeSink iter, DataRange[] ranges) throws Exception {
        // The node must be an XmlDocumentNode; the factory is still configured even though no
        // parsing happens.
        parseInto(iter, null, ((XmlDocumentNode) node).getDocument(), ranges);
      }
    
    public void refresh(InputStream stream, DataRangeSink iter, DataRange[] ranges) throws Exception {
        parseInto(iter, new InputSource(stream), null, ranges);
    }

    public void refresh(Reader reader, DataRangeSink iter, DataRange[] ranges) throws Exception {
        parseInto(iter, new InputSource(reader), null, ranges);
    }
}

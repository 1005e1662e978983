package com.f1j.data.adapter;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imports an XML document into the ranges as a table: each child element of the root is a row,
 * and each child element of a row is a cell of the column named after its tag. The columns
 * come in the order their tags first appear; a row without a tag leaves that cell empty, and a
 * row element with no child elements is a single cell of its own tag. Cell texts are entered
 * as typed text (numbers become numbers).
 */
public class XMLAdapter extends MultiRangeAdapter {

    public XMLAdapter() {
    }

    public void importDocument(Document document) throws Exception {
        Vector rows = children(document.getDocumentElement());
        Vector names = new Vector();
        for (int r = 0; r < rows.size(); r++) {
            Vector cells = cells((Element) rows.elementAt(r));
            for (int c = 0; c < cells.size(); c++) {
                String tag = ((Element) cells.elementAt(c)).getTagName();
                if (!names.contains(tag))
                    names.addElement(tag);
            }
        }

        startRange();
        for (int c = 0; c < names.size(); c++) {
            startColumnName();
            setColumnName((String) names.elementAt(c));
            endColumnName();
        }
        for (int r = 0; r < rows.size(); r++) {
            Vector cells = cells((Element) rows.elementAt(r));
            startRow();
            for (int c = 0; c < names.size(); c++) {
                startCell();
                for (int i = 0; i < cells.size(); i++) {
                    Element cell = (Element) cells.elementAt(i);
                    if (cell.getTagName().equals(names.elementAt(c))) {
                        setCell(cell.getTextContent());
                        break;
                    }
                }
                endCell();
            }
            endRow();
        }
        endRange();
    }

    // the child elements of a row, or the row itself when it has none
    private static Vector cells(Element row) {
        Vector cells = children(row);
        if (cells.isEmpty())
            cells.addElement(row);
        return cells;
    }

    private static Vector children(Element parent) {
        Vector list = new Vector();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.addElement(n);
        }
        return list;
    }
}

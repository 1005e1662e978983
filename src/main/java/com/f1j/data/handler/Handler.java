/*
 * Base for the importers: it holds the code page used when bytes become characters and gives each
 * kind of source a refresh overload that, unless overridden, throws F1Exception 59. A subclass
 * therefore only overrides the sources it reads.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.io.CharReader;
import com.seldelor.util.F1Exception;
import com.f1j.xml.dom.XmlNode;

import java.io.InputStream;
import java.io.Reader;

public abstract class Handler{ 
    /**
     * Base class of the data handlers. Each refresh method throws an F1Exception
     * unless a subclass supports that kind of source.
     */
  
    public static final short kInvalid = -1;
    public static final short kJDBCResultSet = 0;
    public static final short kDelimitedText = 2;
    public static final short kXML = 3;
    public static final short kPositionalText = 4;
    
    /**
     * Stored as a short and 0 by default; the text handlers pass it to their CharReader when they
     * open the stream.
     */
    protected short codePage = 0;   
    
    public int getCodePage(){ 
        return this.codePage;
    }
    
    /**
     * Accepts 0 through 4, kJDBCResultSet to kPositionalText, so kInvalid (-1) fails and 1 passes.
     */
    public static final boolean isValidType(final int val){
        return (val >= kJDBCResultSet && val <= kPositionalText) ? true : false;
    }
    
    public void refresh(CharReader reader, DataRangeSink iter, DataRange[] ranges) throws Exception { 
        throw new F1Exception((short) 59);
    }
    
    public void refresh(InputStream stream, DataRangeSink iter, DataRange[] ranges) throws Exception { 
        throw new F1Exception((short) 59);
    }

    public void refresh(Reader reader, DataRangeSink iter, DataRange[] ranges) throws Exception {
        throw new F1Exception((short) 59);
    }
    
    public void refresh(java.sql.ResultSet resultSet, DataRangeSink iter, DataRange[] ranges) throws Exception {
        throw new F1Exception((short) 59);
    }
    
    public void refresh(XmlNode node, DataRangeSink iter, DataRange[] ranges) throws Exception {
        throw new F1Exception((short) 59);
    }

    /**
     * The int is narrowed to a short, so values beyond the short range wrap; for example, 65536 is
     * stored as 0.
     */
    public void setCodePage(int codePage) { 
        this.codePage = (short)codePage;
    }

    
}

package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.io.CharReader;
import com.f1j.io.ByteStream;
import com.seldelor.util.F1Exception;
import com.seldelor.util.CharList;
import com.seldelor.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;

/*! 
 \brief DelimitedText handler parses an input stream of delimited data with delimiters such as tabs, commas etc. 
 */ 
public class DelimitedText extends Text {

    /**
     * The characters that separate one text value from another.
     * By default, the delimiter is a tab (\t).
     */
    private CharList delimiters = new CharList('\t');

    /**
     * Collects the characters of the current cell.
     */
    private TextBuffer buffer = new TextBuffer();

    /**
     * If set, consecutive delimiters are treated as one.
     * FALSE is the default.
     */
    private boolean treatConsecutiveDelimitersAsOne = false;

    /**
     * Defaults to char 0. The parser never treats 0 as a qualifier, so quoting stays off until a
     * qualifier is set.
     */
    private char textQualifier;


    public DelimitedText() {
        super();
    }
    /**
     * Gets the delimiter char value.
     * Note that the first character will be returned from the list of delimiters.
     * @return the delimiter char.
     */
    public char getDelimiter() { 
        return this.delimiters.toString().charAt(0);
    }

    /**
     * Gets the list of delimiters.
     * Note that every character in the string is considered a delimiter.
     * @return the String of delimiters.
     */
    public String getDelimiters(){
        return this.delimiters.toString();
    } 
    /**
     * Gets the text qualifier
     * Specifies char to be used to delimit strings which may contain the delimiter.
     * @return the text qualifier.
     */
    public char getTextQualifier() { 
        return this.textQualifier;
    }
    /**
     * Gets whether the DelimitedText will treatConsecutiveDelimitersAsOne.
     * @return true if the incoming text delimiters should be treated as one. False otherwise. 
     */
    public boolean isTreatConsecutiveDelimitersAsOne(){
        return this.treatConsecutiveDelimitersAsOne;
    }

    /*! \brief
     parseRows(CharReader, DataRangeSink) is a core, private method that parses rows according to the 
     delimiters set using the setDelimiters() or setTextQualifier() method. It is
     invoked from the general refresh() method.
     */
    private void parseRows(CharReader m_reader, DataRangeSink iter) throws IOException, F1Exception {
        // Sends the column names first, then one row per input line. A 0 from the reader means end
        // of input and ends both the current row and the parse.
        try {
            iter.startRange();

            //set the column names
            for (int col = 0, left = columns.count; left > 0; col++) {
                // Names stand over their data as writeCell places it: column numbers 0 up to the
                // highest defined one, a number with no defined column gets an empty name, and a
                // kSkip column none.
                if (getColumn(col) != null) left--;
                if (getColumnDataFormat(col) == kSkip) continue;
                iter.startColumnName();
                String strName = this.getColumnName(col);
                if (strName != null) {
                    iter.setColumnName(strName);
                }
                iter.endColumnName();
            } 

            int curRow = 1;
            boolean endOfRow = false;
            boolean bInsideQuotedStr = false;
            char curChar, lastChar = 0;
            // initialize the column number
            int colIndex = 0;
            buffer.clear();
            // read the first character
            curChar = m_reader.read();
            // Rows are counted from 1, and rows before startRow are parsed but not written. With
            // startRow 3 and lineLimit 2, rows 1 to 4 are read and rows 3 and 4 are written.
            while (curChar != 0 && (lineLimit == -1 || (lineLimit != -1 && curRow < lineLimit + Math.max(startRow, 1)))) {
                if (bleedText != null) {
                    bleedText.append(curChar);
                }
                if (startRow <= curRow) {
                    iter.startRow();
                }
                while (endOfRow == false) {
                    if (curChar == '\r' || curChar == '\n' || curChar == 0) {
                        endOfRow = true;
                    }

                    // If you find the text qualifier, then toggle the quoted string status (that is, set bInsideQuotedStr variable)
                    // and ignore this character, so that a quoted string that contains the delimiter is treated as one string
                    // and the qualifying quotes do not become a part of the extracted text.
                    if ((curChar == textQualifier) && (curChar != 0)) {
                        // The qualifier itself is never stored. With delimiter ',' and qualifier
                        // '"', the input a"b,c"d gives the single cell ab,cd.
                        if (bInsideQuotedStr == false) {
                            // Must be starting the Quoted String
                            bInsideQuotedStr = true;
                        } else {
                            bInsideQuotedStr = false;
                        }
                    } else if(bInsideQuotedStr == false
                            && this.treatConsecutiveDelimitersAsOne
                            && this.delimiters.contains(curChar)
                            && this.delimiters.contains(lastChar)){
                        // Compares with the previous character, so with this option "a,,b" gives
                        // cells a and b, and without it gives a, an empty cell, and b.
                        ;//Treat consecutive delimiters as one by skipping insertion into the buffer.
                    } else {
                        // A CR, LF or 0 ends the cell even inside quotes, so a quoted value cannot
                        // span lines. A row with n delimiters yields n + 1 cells.
                        if (((bInsideQuotedStr == false) && (this.delimiters.contains(curChar))) || (endOfRow == true)) {
                            // only write rows from the start row on
                            if (startRow <= curRow) {
                                // Skipped rows still advance colIndex and the quote state, so
                                // parsing stays in step.
                                writeCell(buffer.toString(), colIndex, iter);
                            };

                            buffer.clear();
                            //  Go to the next column
                            colIndex++;
                        } else {
                            buffer.append(curChar);
                        }
                    } 
                    // Updated for every character, qualifiers included, so the
                    // consecutive-delimiter check sees the true previous character.
                    lastChar = curChar;
                    if (curChar != 0) {
                        // Swallows every following CR and LF, so "\r\n" and blank lines produce no
                        // extra rows.
                        if (endOfRow) {
                            // CR or LF gets skipped
                            do {
                                curChar = m_reader.read();
                            } while (curChar == '\r' ||  curChar == '\n');
                        } else {
                            // Important: Get the next character, but do not repeat the get,
                            // because the get is done here and within the inner loop for CR/LF.
                            curChar = m_reader.read();
                        }
                    }
                }
                if (startRow <= curRow) {
                    iter.endRow();                        
                }
                // Increment to next row
                curRow++;  
                // Reset the col number to first column and reset endOfRow to false
                colIndex = 0;
                endOfRow = false;
                // Quote state never carries into the next row.
                bInsideQuotedStr = false;
            } //end of outer while
            iter.endRange();
        } 
        catch (F1Exception e) {
            throw e;
        }
        catch (Exception e) {
            // Only the message of other exceptions is kept in the IOException.
            throw new IOException(e.getMessage());
        }
    }

    public void refresh(InputStream stream, DataRangeSink iter, DataRange[] ranges) throws Exception {
        CharReader reader = new CharReader();
        reader.open(new ByteStream(stream),  this.codePage);

        // then advise the iterator of the next ranges...
        iter.setRanges(ranges);

        // now parse the rows and write data into the ranges.
        this.parseRows(reader, iter);
        // Runs only after a normal parse. On an exception the sink keeps its ranges.
        iter.clear();
    }


    /*! \brief
     Sets a single delimiter character. By default, the delimiter is a tab (\t).
     \param delimiter sets the delimiter character to use
     */
    public void setDelimiter( char delimiter) {
        StringBuffer sbuf = new StringBuffer(1);
        sbuf.append(delimiter);
        this.setDelimiters( sbuf.toString() );
    }

    public void setDelimiters(String delimiters) {
        // A null leaves the current delimiters unchanged. Otherwise every character of the string
        // becomes a delimiter.
        if(delimiters == null){
            return;
        }
        this.delimiters.clear();
        this.delimiters.add((delimiters));
    }

    /*!
     The text qualifier determines which character sequence to treat as a data inclusion delimiter or qualifier.
     */
    public void setTextQualifier(char cch) { 
        this.textQualifier = cch;
    }
    /*! \brief
     If TRUE (the default is FALSE) causes consecutive delimiters to be treated as one.
     */
    public void setTreatConsecutiveDelimitersAsOne(boolean val){
        this.treatConsecutiveDelimitersAsOne = val;
    }



}

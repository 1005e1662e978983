package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.io.CharReader;
import com.f1j.io.ByteStream;
import com.seldelor.util.F1Exception;
import com.seldelor.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;

/*! \brief
 The PositionalText handler parses an input stream of fixed size data at specified positions (indexes).
 */ 
public class PositionalText extends Text {

    /**
     * An array of integers representing the character positions at which columns start.
     */
    private int[] dataPositions;

    /*! \brief
     This default buffer contains the currently read text.
     */
    private TextBuffer buffer = new TextBuffer();

    public PositionalText() {
        super();
    }

    /*! \brief
     Returns true if the given character position within the row is one of the data positions.
     */
    boolean indexOfColumn(int colCounter) {
        // setDataPositions() must have stored a non-empty array before parsing. Position 0 never
        // starts a new cell, because the first cell always begins there.
        if (colCounter > 0) {
            for (int i = 0; i < dataPositions.length; i++) { 
                if (dataPositions[i] == colCounter) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Get the array of Positional locations.
     * @return the array associated with this PositionalText object.
     */
    public int[] getDataPositions(){ 
        return this.dataPositions;
    } 

    /*! \brief
     Sorts the positions between lo0 and hi0 into ascending order (quicksort).
     */
    private void sortPositions( int[] anAr, int lo0, int hi0 ) {
        int temp ;
        int midIndex ;
        int i = lo0;
        int j = hi0;
        int comp;
        do {
            midIndex = anAr[(lo0 + hi0) / 2] ;
            while (i <= j) {
                comp = anAr[i];
                temp = (comp < midIndex ? -1 : (comp > midIndex ? 1 : 0));
                
                // The i < hi0 and j > lo0 bounds keep both scans inside the current range.
                while (temp < 0 && i < hi0) { 
                    comp = anAr[++i];
                    temp = (comp < midIndex ? -1 : (comp > midIndex ? 1 : 0));
                };
                
                comp = anAr[j];
                temp = (comp < midIndex ? -1 : (comp > midIndex ? 1 : 0));
                while (temp > 0 && j > lo0) {
                    comp = anAr[--j];
                    temp = (comp < midIndex ? -1 : (comp > midIndex ? 1 : 0));;
                };

                if (i <= j) {
                    temp    = anAr[i];
                    anAr[i++]  = anAr[j];
                    anAr[j--]  = temp ;
                }
            }
            if (lo0 < j) 
                sortPositions( anAr, lo0, j ) ;
            lo0 = i ;
            j = hi0 ;
        } while (i < hi0) ;
    }


    /*! \brief
     parseRows(CharReader, DataRangeSink) is a core, private method that parses rows according to the 
     data positions set using setDataPositions().
     */
    private void parseRows(CharReader m_reader, DataRangeSink iter) throws IOException, F1Exception {
        try {
            int curRow = 1, colCounter = 0;
            boolean endOfRow = false;
            char curChar;
            iter.startRange();

            //set the column names
            for (int col = 0, left = columns.count; left > 0; col++) {
                // as in DelimitedText: names over their data, none for a kSkip column
                if (getColumn(col) != null) left--;
                if (getColumnDataFormat(col) == kSkip) continue;
                iter.startColumnName();
                String strName = this.getColumnName(col);
                if (strName != null) {
                    iter.setColumnName(strName);
                }
                iter.endColumnName();
            } 

            colCounter = 0;
            // initialize the column number
            int colIndex = 0;
            buffer.clear();
            // read the first character
            curChar = m_reader.read();
            // Same row window as the delimited parser: rows below startRow are read but not
            // written, and the limit counts from row 1.
            while (curChar != 0 && (lineLimit == -1 || (lineLimit != -1 && curRow < lineLimit + Math.max(startRow, 1)))) {
                if (startRow <= curRow) {
                    iter.startRow();
                }
                while (endOfRow == false) {
                    // For written rows, every character is appended, including the CR, LF or 0
                    // that ends the row.
                    if (startRow <= curRow && bleedText != null) { 
                        bleedText.append(curChar);
                    }
                    if (curChar == '\r' || curChar == '\n' || curChar == 0) {
                        endOfRow = true;
                    }
                    // colCounter counts the characters already taken from this row, so a cell
                    // starts at each listed 0-based offset. With positions {3,7}, "abcdefghij"
                    // gives "abc", "defg" and "hij".
                    if (endOfRow || (indexOfColumn(colCounter) == true)) {
                        // only write rows from the start row on
                        if (startRow <= curRow) {
                            writeCell(buffer.toString(), colIndex, iter);
                        }
                        buffer.clear();
                        //  Go to the next column
                        colIndex++;
                    }
                    // The row-ending character is neither stored nor counted.
                    if (endOfRow == false) {
                        buffer.append(curChar);
                        colCounter++;
                    }
                    if (curChar != 0) {
                        if (endOfRow) {
                            // CR or LF gets skipped
                            do {
                                curChar = m_reader.read();
                            } while (curChar == '\r' || curChar == '\n');
                        } else {
                            // Important: Get the next character, but do not repeat the get,
                            // because the get is done here and within the inner loop for CR/LF.
                            curChar = m_reader.read();
                        }
                    }
                }
                if (startRow <= curRow) {
                    iter.endRow();                        
                    if (bleedText != null) {
                        bleedText.append('\n');
                    }
                }
                // Increment to next row
                curRow++;      
                // Reset the col number to first column and reset endOfRow to false
                colIndex = 0;
                // Positions are relative to the start of each row.
                colCounter = 0;
                endOfRow = false;
            }
            iter.endRange();
        } 
        catch (F1Exception e) {
            throw e;
        }
        catch (java.lang.NumberFormatException e) {
            // A NumberFormatException becomes F1Exception 16.
            throw new F1Exception((short) 16);
        }
        catch (Exception e) {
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
        iter.clear();
    }

    /*! \brief
     Sets the character positions at which new columns start.
     The given array is sorted in place and a copy of it is stored.
     */
    public void setDataPositions( final int[] dataPositions) {
        // A null array throws NullPointerException. An empty array leaves the previous positions
        // in place.
        if (dataPositions.length > 0) {
            // The caller's array is reordered in place before it is copied, so later changes by
            // the caller do not affect the stored positions.
            this.sortPositions(dataPositions, 0, dataPositions.length - 1);
            this.dataPositions = new int[dataPositions.length];
            System.arraycopy( dataPositions, 0, this.dataPositions, 0, dataPositions.length);
        }
    }


}

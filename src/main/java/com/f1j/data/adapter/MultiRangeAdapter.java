/*
 * Broadcasts a stream of import calls to several ranges at once: each start, set and end method
 * loops over the array given to setRanges and makes the same call on every element, cast to
 * DataRangeImpl, in array order. The handlers in this package call setRanges, then startRange, the
 * column names, the rows and the cells, then endRange, and finally clear. Every forwarding call
 * reads the array, so it must come after setRanges and before clear.
 */
package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;

/**
 * Forwards every iterator call to each of the ranges set with setRanges().
 */
public class MultiRangeAdapter extends Obj implements DataRangeSink {

    /**
     * Shared by every forwarding method; null until setRanges and again after clear, and each
     * element must be a DataRangeImpl or the cast fails.
     */
    protected DataRange[] ranges;
    
    public MultiRangeAdapter () {
    }

    public void clear() {
        ranges = null;
    }

    public void endCell() throws F1Exception {
        // An exception from one range ends the loop, so ranges later in the array miss this call;
        // an empty array makes the call a no-op.
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).endCell();
        }
    }

    public void endColumnName() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).endColumnName();
        }
    }

    public void endRange() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).endRange();
        }
    }

    public void endRow() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).endRow();
        }
    }

    public void setCell(double value) throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).setCell(value);
        }
    }

    public void setCell(String value) throws F1Exception {
        
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).setCell(value);
        }
    }

    public void setCell(boolean value) throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).setCell(value);
        }
    }

    public void setCellAsText(String value) throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).setCellAsText(value);
        }
    }

    public void setColumnName(String name) throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).setColumnName(name);
        }
    }

    /**
     * Both options are ignored and nothing is stored.
     */
    public void setOptions(boolean isPreviewOnly, String profileXML) {
    }

    public void setRanges(DataRange[] ranges) {
        this.ranges = ranges;
    }

    public void startCell() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).startCell();
        }
    }

    public void startColumnName() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).startColumnName();
        }
    }

    public void startRange() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).startRange();
        }

    }

    public void startRow() throws F1Exception {
        for (int i = 0; i < ranges.length;i++) {
            ((DataRangeImpl)ranges[i]).startRow();
        }
    }

}

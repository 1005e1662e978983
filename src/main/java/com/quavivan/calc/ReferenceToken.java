package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.TextBuffer;

/**
 * A node that refers through a sheet span (possibly in another book): 3D references and
 * external names. The span's first and last sheet indexes are held in location.
 */
public abstract class ReferenceToken extends Expr {
    public CellRangeRef location;

    public ReferenceToken (CellRangeRef location, short code, int argInfo) {
        super(code, argInfo);
        this.location= location;
    }

    /**
     * The location as seen from targetSheet's book: the same span, registered for the book the
     * copy goes to.
     */
    CellRangeRef copyChild (Sheet2 targetSheet) {
        if (!targetSheet.isOtherBook())
          return  location;
        NameScope scope=  location.sheetRef;
        CalcEngine engine=  scope.owner;
        return  engine.getRange
          (engine.getScope(scope.book, scope.addIn, scope.getFileName(), targetSheet.book),
          location.startRow, location.endRow);
    }

    /**
     * Spans are shared by the engine, so the same span is the same object.
     */
    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        return  location == ((ReferenceToken) t).location;
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        state.hash= state.hash * 43 + location.startRow;
        state.hash= state.hash * 43 + location.endRow;
    }

    /**
     * Starts a new buffer with the "[book]Sheet1:Sheet3!" prefix; quotes are put around it when
     * a name holds other characters than letters, digits, '_' and '.'.
     */
    public void appendTo (FormulaTextBuilder out) {
        TextBuffer buf=  out.buffers[++out.index];
        NameScope scope=  location.sheetRef;
        // add-in functions are written by name alone
        if (scope.addIn)
          return;
        int start=  buf.length;
        if (scope.book != out.book) {
            buf.appendString("[");
            buf.appendString(scope.getFileName());
            buf.appendString("]");
        }
        int first=  location.startRow;
        int last=  location.endRow;
        if (first == -2) {
            // the whole book: its name stands alone
            if (scope.book != out.book) {
                buf.length= start;
                buf.appendString(scope.getFileName());
            }
        } else if ((first < 0) || (last < 0)) {
            // a deleted sheet: #REF! takes the place of the name, without quotes
            buf.appendString("#REF!");
            return;
        } else {
            buf.appendString(sheetName(scope, first));
            if (last != first) {
                buf.appendString(":");
                buf.appendString(sheetName(scope, last));
            }
        }
        boolean quote=  false;
        for (int i=start; i < buf.length; ++i) {
            char c=  buf.chars[i];
            if (!Character.isLetterOrDigit(c) && (c != '_') && (c != '.') && (c != '[') && (c != ']')
              && (c != ':' || first == last))
              quote= true;
        }
        if ((buf.length > start) && Character.isDigit(buf.chars[start]))
          quote= true;
        if (quote) {
            for (int i=buf.length; i-- > start; )
              if (buf.chars[i] == '\'')
                buf.insertChar('\'', i);
            buf.insertChar('\'', start);
            buf.appendString("'");
        }
        if (buf.length > start)
          buf.appendString("!");
    }

    private static String sheetName (NameScope scope, int index) {
        BookImpl book=  scope.book;
        if ((book != null) && (index < book.getSheetCount()))
          return  book.sheets[index].getName();
        return  scope.getSheet(index).name;
    }

    /**
     * Writes the code and the sheet reference: the EXTERNSHEET index (2 bytes) in the wide
     * versions; otherwise 14 bytes, a negative index for this book followed by the sheet
     * indexes, or the EXTERNSHEET entries of the first and last sheet.
     */
    public void writeBiff (FormulaBuffer with) {
        super.writeBiff(with);
        if (with.wideStrings) {
            with.writeShort(location.getIndex());
            return;
        }
        NameScope scope=  location.sheetRef;
        int first=  location.startRow;
        int last=  location.endRow;
        if ((scope.book == with.book) || (first < 0)) {
            with.writeShort(-(scope.getIndex() + 1));
            with.writePadding(8);
            with.writeShort(first);
            with.writeShort(last);
        } else {
            int firstIndex=  scope.getSheet(first).getIndex() + 1;
            with.writeShort(firstIndex);
            with.writePadding(8);
            with.writeShort(firstIndex);
            with.writeShort(scope.getSheet(last).getIndex() + 1);
        }
    }

    public void markReferencesUsed () {
        location.markUsed();
    }

    CellRangeRef getRange () {
        return  location;
    }

    void setRange (CellRangeRef range) {
        location= range;
    }

    boolean isExpandable () {
        return  true;
    }
}

/*
 * Holds an array constant inside a formula. Evaluation pushes it as an operand of type 9, appendTo
 * renders it as text between braces, and writeBiff writes a padded token while the values go to a
 * chained buffer.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

public class ArrayToken extends Expr {
    public ArrayConstant data;

    /**
     * When copy is false the token shares arr, and copy() uses this so that copies share one data
     * object.
     */
    public ArrayToken (ArrayConstant arr, boolean copy, short typ, int pos) {
        super(typ, pos);
        data= arr;
        if (copy) {
            data= new ArrayConstant();
            data.copyFrom(arr);
        }
    }

    public Expr copy (Sheet2 targetSheet) {
        return new ArrayToken(data, false, code, argInfo);
    }

    public boolean sameAs (Expr ac) {
        if (!super.sameAs(ac))
          return  false;
        ArrayToken at= (ArrayToken) ac;
        return  data.sameContent(at.data);
    }

    public void evaluate (FormulaEvaluator val) {
        val.expr= next;
        Operand top=  val.top= val.top.next;
        top.arrayConstant= data;
        top.type= 9;
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        // Only rows plus columns are hashed, so a 2x3 array and a 3x2 array collide here and
        // sameContent separates them.
        int dim1=  data.cols() + data.rows();
        state.hash= state.hash * 43 + dim1;
    }

    public void appendTo (FormulaTextBuilder out) {
        // The text is built in a fresh buffer one above the current index, and index is left
        // pointing at it.
        TextBuffer buf=  out.buffers[++out.index];
        int row=  0;
        int col=  0;
        char sep=  out.colSeparator;
        // start the buffer afresh with the opening brace
        buf.length= 1;
        if (1 > buf.chars.length)
          buf.chars= new char[1];
        buf.chars[0]= '{';
        // Elements go out row by row, with colSeparator between the elements of a row and
        // rowSeparator between rows. With ',' and ';' a 2x2 array of 1 to 4 gives {1,2;3,4}. Type
        // 2 values are wrapped in double quotes.
        for (;;) {
            NumericValue val=  data.cell(row, col);
            boolean quote=  (val.type == 2);
            if (quote) {
                buf.ensureCapacity(1);
                buf.chars[buf.length++]= '"';
            }
            val.appendTo(buf, out.localeInfo, out.flags);
            if (quote) {
                buf.ensureCapacity(1);
                buf.chars[buf.length++]= '"';
            }
            if (++col < data.cols())
              sep= out.colSeparator;
            else {
                col= 0;
                ++row;
                if (row >= data.rows())
                  break;
                sep= out.rowSeparator;
            }
            buf.ensureCapacity(1);
            buf.chars[buf.length++]= sep;
        }
        buf.ensureCapacity(1);
        buf.chars[buf.length++]= '}';
    }

    public void writeBiff (FormulaBuffer with) {
        short op;
        op= (code == 32) ? 96 : code;
        with.writeOctet(op);
        with.writePadding(7);
        // The chained buffer is made on first use with 128 bytes and the parent's wideStrings
        // setting, and later array tokens append their values to it.
        if (with.chained == null) {
            FormulaBuffer chained= 
              new FormulaBuffer(new byte[128]);
            chained.wideStrings= with.wideStrings;
            with.chained= chained;
        }
        with.chained.writeValues(data);
    }
}

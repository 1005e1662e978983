package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

/**
 * An inline array constant inside a formula.
 */
public class ArrayToken extends Expr {
    public ArrayConstant data;

    public ArrayToken (ArrayConstant arr, boolean copy, short typ, int pos) {
        super(typ, pos);
        data= arr;
        // With copy false the token shares arr with the caller; copy() passes false, so copies
        // share one ArrayConstant.
        if (copy) {
            data= new ArrayConstant();
            data.copyFrom(arr);
        }
    }

    public Expr copy (Sheet2 targetSheet) {
        return new ArrayToken(data, false, type, position);
    }

    public boolean sameAs (Expr ac) {
        if (!super.sameAs(ac))
          return  false;
        ArrayToken at= (ArrayToken) ac;
        return  data.sameContent(at.data);
    }

    public void evaluate (FormulaEvaluator val) {
        val.task= next;
        // The next preallocated operand is moved onto the top and holds a reference to data rather
        // than a copy.
        Operand top=  val.stackTop= val.stackTop.next;
        top.arrayValue= data;
        top.kind= 9;
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        // Only rows plus columns is hashed, so 2x3 and 3x2 arrays collide; sameContent tells them
        // apart.
        int dim1=  data.columnCount() + data.rowCount();
        state.hash= state.hash * 43 + dim1;
    }

    public void appendTo (FormulaTextBuilder out) {
        // The text is built in a fresh buffer one above the current index, and bufIndex is left
        // pointing at it.
        TextBuffer buf=  out.buffers[++out.bufIndex];
        int row=  0;
        int col=  0;
        char sep=  out.colSep;
        // start the buffer afresh with the opening brace
        buf.length= 1;
        if (1 > buf.chars.length)
          buf.chars= new char[1];
        buf.chars[0]= '{';
        // Elements are read row by row. The column separator goes between cells and the row
        // separator between rows, with nothing after the last cell.
        for (;;) {
            NumericValue val=  data.getValue(row, col);
            // Kind 2 values are wrapped in double quotes.
            boolean quote=  (val.kind == 2);
            if (quote) {
                buf.setCapacity(1);
                buf.chars[buf.length++]= '"';
            }
            val.appendTo(buf, ((CalcEngine) out.context).settings, out.flags);
            if (quote) {
                buf.setCapacity(1);
                buf.chars[buf.length++]= '"';
            }
            if (++col < data.columnCount())
              sep= out.colSep;
            else {
                col= 0;
                ++row;
                if (row >= data.rowCount())
                  break;
                sep= out.rowSep;
            }
            buf.setCapacity(1);
            buf.chars[buf.length++]= sep;
        }
        buf.setCapacity(1);
        buf.chars[buf.length++]= '}';
    }

    public void writeBiff (FormulaBuffer with) {
        short op;
        // A type of 32 is written as 96; every other type is written as it stands.
        op= (type == 32) ? 96 : type;
        with.writeOctet(op);
        with.writePadding(7);
        // The values go to one chained buffer shared by every array token in the formula. It is
        // created on first use and inherits wideStrings.
        if (with.chained == null) {
            FormulaBuffer chained= 
              new FormulaBuffer(new byte[128]);
            chained.wideStrings= with.wideStrings;
            with.chained= chained;
        }
        with.chained.writeValues(data);
    }
}

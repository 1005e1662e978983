package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

/**
 * A constant: text (code 23), error (28), logical (29), small whole number (30) or number (31).
 * valueType is the NumericValue type of the constant and value its number, logical or error code.
 */
public class ValueToken extends Expr {
    public short valueType;
    public double value;
    public TextBuffer text;

    public ValueToken (short code, int argInfo) {
        super(code, argInfo);
    }

    /**
     * Takes the code from the value's type; a whole number from 0 to 65535 gets code 30.
     */
    public ValueToken (NumericValue v, int argInfo) {
        super((short) 31, argInfo);
        valueType= (short) v.type;
        value= v.value;
        switch (v.type) {
        case 2:
            code= 23;
            // a text has no number; a left-over one would keep equal texts apart in the pool
            value= 0;
            text= new TextBuffer();
            text.copyFrom(v.text);
            break;
        case 3:
            code= 29;
            break;
        case 4:
            code= 28;
            break;
        default:
            if ((value >= 0) && (value <= 65535) && (value == Math.floor(value)))
              code= 30;
            break;
        }
    }

    public Expr copy (Sheet2 targetSheet) {
        ValueToken t=  new ValueToken(code, argInfo);
        t.valueType= valueType;
        t.value= value;
        t.text= text;
        return  t;
    }

    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        ValueToken v=  (ValueToken) t;
        if ((valueType != v.valueType) || (value != v.value))
          return  false;
        return  (text == null) ? (v.text == null) : ((v.text != null) && text.isEqualTo(v.text));
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        state.hash= state.hash * 43 + (int) value;
        if (text != null)
          state.hash= state.hash * 43 + text.length;
    }

    public void evaluate (FormulaEvaluator val) {
        val.expr= next;
        Operand top=  val.top= val.top.next;
        if (valueType == 2) {
            top.setText(text);
            return;
        }
        top.type= valueType;
        top.value= value;
    }

    /**
     * Text is put in double quotes, with each quote inside doubled.
     */
    public void appendTo (FormulaTextBuilder out) {
        TextBuffer buf=  out.buffers[++out.index];
        if (valueType == 2) {
            buf.appendString("\"");
            for (int i=0; i < text.length; ++i) {
                char c=  text.chars[i];
                buf.ensureCapacity(2);
                buf.chars[buf.length++]= c;
                if (c == '"')
                  buf.chars[buf.length++]= c;
            }
            buf.appendString("\"");
            return;
        }
        NumericValue v=  out.numericScratch;
        v.type= valueType;
        v.value= value;
        v.appendTo(buf, out.localeInfo, out.flags);
    }

    public void writeBiff (FormulaBuffer with) {
        super.writeBiff(with);
        switch (code) {
        case 23:
            with.writeString(text.toString().toCharArray(), false);
            break;
        case 28:
            with.writeByte(NumericValue.toErrorByte((short) value));
            break;
        case 29:
            with.writeByte((value != 0.0) ? 1 : 0);
            break;
        case 30:
            with.writeUShort((int) value);
            break;
        default:
            with.writeDouble(value);
            break;
        }
    }
}

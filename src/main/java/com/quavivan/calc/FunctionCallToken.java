/*
 * Applies a Function to argCount operands on the evaluator stack, then moves on to the next token.
 * The same function and count are used for comparison, hashing, formula text and the binary
 * record.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

public class FunctionCallToken extends Expr {
    public Function function;
    public byte argCount;

    public FunctionCallToken (Function fn, int argCt, short type, int pos) {
        super(type, pos);
        function= fn;
        // The count is stored as a byte, so counts above 127 wrap negative: 200 becomes -56.
        argCount= (byte) argCt;
    }

    public Expr copy (Sheet2 targetSheet) {
        return new FunctionCallToken(function, argCount, code, argInfo);
    }

    public boolean sameAs (Expr ac) {

        if (!super.sameAs(ac))
          return  false;
        FunctionCallToken mc= (FunctionCallToken) ac;
        // Functions are compared by identity, not by id.
        if (function != mc.function)
          return  false;
        else if (argCount != mc.argCount)
          return  false;
        return  true;
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        function.apply(val, argCount);
        val.expr= next;
    }

    int getArgCount () {
        return  argCount;
    }

    public short getReturnType () {
        return  function.returnType();
    }

    public int getMinArgs () {
        return  function.minArgs;
    }

    public int getMaxArgs () {
        return  function.maxArgs;
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        short code=  function.id;
        state.hash= state.hash * 43 + code;
        int ct=  argCount;
        state.hash= state.hash * 43 + ct;
    }

    public void appendTo (FormulaTextBuilder out) {
        // function.appendTo returns the buffer index to continue from, and that index replaces
        // out.index.
        out.index= function.appendTo(out, argCount, out.index);
    }

    public void writeBiff (FormulaBuffer with) {
        short code=  function.id;
        // Without wide strings, id 70 with more than one argument marks the buffer overflowed, but
        // the record is still written in full.
        if (!with.wideStrings) {
            switch (code) {
            case 70:
                if (argCount > 1)
                  with.overflowed= true;
                break;
            }
        }
        with.writeOctet((short) this.code);
        with.writeByte(argCount);
        with.writeUShort(code);
    }
}

/*
 * Wraps a Function that runs with its minimum argument count. Evaluation hands control to
 * target.evaluate, and the formula text and hash use target's minArgs and id.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

public class ValueRefToken extends Expr {
    public Function target;

    public ValueRefToken (Function opTarget, short typ, int pos) {
        super(typ, pos);
        target= opTarget;
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new ValueRefToken(target, code, argInfo);
    }

    public boolean sameAs (Expr ac) {
        if (!super.sameAs(ac))
          return  false;
        ValueRefToken ot=(ValueRefToken) ac;
        // Targets are compared by identity.
        if (target != ot.target)
          return  false;
        return  true;
    }

    public void evaluate (FormulaEvaluator val) {
        val.expr= next;
        target.evaluate(val);
    }

    int getArgCount () {
        // The argument count is target.minArgs, the same value appendTo passes.
        return  target.minArgs;
    }

    public short getReturnType () {
        return  target.returnType();
    }

    public int getMinArgs () {
        return  target.minArgs;
    }

    public int getMaxArgs () {
        return  target.maxArgs;
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        short opId=  target.id;
        state.hash= state.hash * 43 + opId;
    }

    public void appendTo (FormulaTextBuilder out) {
        out.index= target.appendTo(out, target.minArgs, out.index);
    }

    /**
     * Only the code and target id are written; unlike FunctionCallToken, there is no
     * argument-count byte.
     */
    public void writeBiff (FormulaBuffer with) {
        with.writeOctet((short) code);
        with.writeUShort(target.id);
    }
}

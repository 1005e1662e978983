package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

/**
 * A jump over the rest of an IF or CHOOSE argument (code 25): evaluation goes on at target.
 * IfBranch and ChooseBranch are the conditional jumps.
 */
public class Branch extends Expr {
    public Expr target;

    public Branch () {
        super((short) 25, 0);
    }

    public Expr copy (Sheet2 targetSheet) {
        Branch brnch=  new Branch();
        brnch.target= target;
        return  brnch;
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        val.expr= target;
    }

    /**
     * A jump has no text of its own.
     */
    public void appendTo (FormulaTextBuilder out) {
    }

    /**
     * The target follows the node it points at when that node is replaced.
     */
    public void replaceRef (Expr oldChild, Expr newChild) {
        super.replaceRef(oldChild, newChild);
        if (target == oldChild)
          target= newChild;
    }

    /**
     * Writes a goto attribute (8) whose offset, patched when the target is reached, counts the
     * bytes up to the target less one.
     */
    public void writeBiff (FormulaBuffer with) {
        with.writeShortAsByte(code);
        with.writeByte(8);
        with.addItem(target, -1);
    }
}

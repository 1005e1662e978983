/*
 * A conditional jump: it pops the condition, goes on into next when the condition is non-zero, and
 * jumps to target when it is zero.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

public class IfBranch extends Branch {
    boolean reversed;

    public Expr copy (Sheet2 targetSheet) {
        Branch brnch=  new IfBranch();
        brnch.target= target;
        ((IfBranch) brnch).reversed= reversed;
        return  brnch;
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        Operand condition=  val.popTop();
        // A type 3 condition is used as it stands, and any other type must pass evalFlag.
        if ((condition.type != 3) && !condition.evalFlag(val, false, false)) {
            // condition is not usable: keep it on the stack and skip past both branches
            Expr bc;
            val.top= val.top.next;
            // The walk stops at the node just before target, and if that node is a Branch its
            // target is taken so that its part is skipped too. target must be reachable from next.
            for (bc= next; bc.next != target; bc= bc.next)
              ;
            val.expr= ((bc instanceof Branch)) ? ((Branch) bc).target : target;
            return;
        }
        if (condition.value != 0.0) {
            val.expr= next;
            return;
        }
        // A reversed branch keeps the condition on the stack when it jumps.
        if (reversed)
          val.top= val.top.next;
        val.expr= target;
    }

    public void writeBiff (FormulaBuffer with) {
        with.writeShortAsByte(code);
        with.writeByte(2);
        Expr loc=  target;
        // When reversed, the node just before target is written instead of target.
        if (reversed)
          for (loc= next; loc.next != target; loc= loc.next)
            ;
        with.addItem(loc, 0);
    }
}

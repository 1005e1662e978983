/*
 * Chooses one of several argument branches at run time from a popped numeric index, and falls
 * through to target when the index can't be used.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Sheet2;

public class ChooseBranch extends Branch {
    public Expr[ ] args;

    /**
     * args is copied shallowly, so the new branch holds the same Expr objects and the same target.
     */
    public Expr copy (Sheet2 targetSheet) {
        Branch brnch=  new ChooseBranch();
        brnch.target= target;
        int argCount=  args.length;
        Expr copiedArgs[]=  new Expr[argCount];
        for (int i= 0; i < argCount; ++i)
          copiedArgs[i]= args[i];
        ((ChooseBranch) brnch).args= copiedArgs;
        return  brnch;
    }

    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        Operand testItem=  val.popTop();
        if (testItem.toNumber(val)) {
            // The cast truncates and the index is 1-based, so 2.9 selects args[1]. An index of 0
            // or above args.length sets error 3 on the operand.
            int index=  (int) testItem.value;
            if ((index > 0) && (index <= args.length)) {
                val.expr= args[index - 1];
                return;
            }
            testItem.setError((short) 3);
        }
        // On failure the popped operand is stepped back onto as the result, and control jumps to
        // target.
        val.expr= target;
        val.top= val.top.next;
    }

    public void replaceRef (Expr replacement, Expr newChild) {
        super.replaceRef(replacement, newChild);
        if (args != null)
          for (int i= args.length; i-- > 0; )
            if (args[i] == replacement)
              args[i]= newChild;
    }

    public void writeBiff (FormulaBuffer with) {
        with.writeShortAsByte(code);
        with.writeByte(4);
        int argCount=  args.length;
        with.writeUShort(argCount);
        // Arguments are recorded with offsets 2*(i+1) and target with 2*(argCount-1), so three
        // arguments give 2, 4 and 6, and target gives 4.
        for (int i= 0; i < argCount; ++i)
          with.addItem(args[i], 2 * (i + 1));
        with.addItem(target, 2 * (argCount - 1));
    }
}

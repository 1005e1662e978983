package com.quavivan.calc;

import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.Sheet2;

/**
 * A parsed formula: its token list in postfix order, interned in the engine's FormulaPool so that
 * equal formulas are shared.
 */
public class FormulaRef implements Formula {
    public Expr firstToken;
    /**
     * 0x1 volatile, 0x8 the list starts with a header giving the block it covers, and the kind
     * bits the tokens report through getReturnType.
     */
    public int flags;
    public int hash;
    /**
     * The next formula in the same FormulaPool bucket.
     */
    FormulaRef next;
    /**
     * The block covered by a shared or array formula (flag 0x8), else null.
     */
    public ArrayHeaderToken arrayRange;
    boolean used;
    /**
     * The place among the used formulas of the pool, set when they are counted.
     */
    int index;

    public FormulaRef () {
    }

    /**
     * Folds every token into hash and ORs their kinds into flags; of the old flags only 0x8 is
     * kept.
     */
    public void computeHash () {
        hash= 0;
        flags&= 8;
        for (Expr t=firstToken; t != null; t= t.next) {
            t.hashInto(this);
            flags|= t.getReturnType();
        }
    }

    /**
     * Copies every token for targetSheet. Nodes that point into the list (branch targets and
     * choose arguments) are moved onto the copies.
     */
    public FormulaRef copy (Sheet2 targetSheet) {
        FormulaRef f=  new FormulaRef();
        int count=  0;
        for (Expr t=firstToken; t != null; t= t.next)
          ++count;
        Expr[ ] olds=  new Expr[count];
        Expr[ ] news=  new Expr[count];
        Expr last=  null;
        count= 0;
        for (Expr t=firstToken; t != null; t= t.next) {
            Expr c=  t.copy(targetSheet);
            if (last == null)
              f.firstToken= c;
            else
              last.next= c;
            last= c;
            olds[count]= t;
            news[count++]= c;
        }
        for (Expr c=f.firstToken; c != null; c= c.next)
          for (int i=0; i < count; ++i)
            c.replaceRef(olds[i], news[i]);
        f.flags= flags;
        if (arrayRange != null)
          f.arrayRange= (ArrayHeaderToken) f.firstToken;
        f.computeHash();
        return  f;
    }

    public int getIndex () {
        return  index;
    }

    public int getRow1 () {
        return  arrayRange != null ? arrayRange.firstRow : 0;
    }

    public int getCol1 () {
        return  arrayRange != null ? arrayRange.firstCol : 0;
    }

    public int getRow2 () {
        return  arrayRange != null ? arrayRange.lastRow : 0;
    }

    public int getCol2 () {
        return  arrayRange != null ? arrayRange.lastCol : 0;
    }

    public boolean isAlwaysCalc () {
        return  (flags & 1) != 0;
    }

    public boolean isArray () {
        return  arrayRange != null;
    }

    public boolean isUsed () {
        return  used;
    }

    /**
     * Marks the formula and everything its tokens refer to.
     */
    public void markUsed () {
        if (used)
          return;
        used= true;
        for (Expr t=firstToken; t != null; t= t.next)
          t.markReferencesUsed();
    }

    /**
     * Fills the leading header with the block the formula covers and sets flag 0x8.
     */
    public void setSharedRange (CalcEngine engine, int firstRow, int firstCol, int lastRow, int lastCol) {
        ArrayHeaderToken header=  (ArrayHeaderToken) firstToken;
        header.firstRow= firstRow;
        header.firstCol= (short) firstCol;
        header.lastRow= lastRow;
        header.lastCol= (short) lastCol;
        arrayRange= header;
        flags|= 8;
    }
}

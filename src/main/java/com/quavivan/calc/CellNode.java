package com.quavivan.calc;

import com.f1j.spreadsheet.CellAttributes;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;

/**
 * A formula cell: the cell's value is the formula's last result. Flag bits 0x3000 equal to 0x2000
 * mark it, and next and prev link it into one of the recalculation lists of RecalcBook.
 */
public class CellNode extends SheetCell
{
    public FormulaRef formula;
    public int row;
    public short col;
    public CellNode next;
    public CellNode prev;

    /**
     * A new formula cell has no level yet and is not calculated, so the next recalculation
     * evaluates it in full.
     */
    public CellNode(SheetImpl sheet, CellAttributes format, int row, int col)
    {
        super(sheet, format);
        this.row = row;
        this.col = (short) col;
        this.flags = 0x2000;
        this.epoch = 0;
        this.level = '\uffff';
    }

    public Formula getFormula()
    {
        return formula;
    }

    /**
     * A cell whose formula calls SUBTOTAL (id 344) is left out of subtotals.
     */
    public boolean isExcluded()
    {
        for (Expr token = formula.firstToken; token != null; token = token.next)
            if ((token instanceof FunctionCallToken) && (((FunctionCallToken) token).function.id == 344))
                return true;
        return false;
    }
}

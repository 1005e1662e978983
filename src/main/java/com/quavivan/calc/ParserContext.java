/*
 * Holds the workbook, sheet, prior result and origin offsets that a parser reads while parsing one
 * formula.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;

class ParserContext extends Base
{
    // Workbook and sheet being parsed
    BookImpl book;
    SheetImpl sheet;

    Expr sharedData;
    FormulaRef parseResult;
    int rowOffset;
    int colOffset;

    /**
     * sharedData is the given result's first token, or null when no result is given.
     */
    void setContext(BookImpl book, SheetImpl sheet, FormulaRef parseResult, int rowOffset, int colOffset)
    {
        this.book = book;
        this.sheet = sheet;
        this.parseResult = parseResult;
        this.sharedData = (parseResult != null ? parseResult.firstToken : null);
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
    }
}

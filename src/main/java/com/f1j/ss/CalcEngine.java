/*
 * Declares the formula services a calc engine gives the books of a Group: parsing text or a token
 * cursor into a Formula at a cell, turning a Formula back into text, evaluating a formula or text
 * at a cell, recalculating books, and rewriting references when cells or a defined name change.
 */
package com.f1j.ss;

import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cache;
import com.f1j.spreadsheet.CellAttributes;
import com.f1j.spreadsheet.FixupListener;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.FormulaWriter;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.quavivan.calc.CalcValue;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;

/**
 * The calc engine of a Group: it parses, shows, evaluates and recalculates the formulas of the
 * books in its cache, and rewrites the references to a defined name when it changes.
 */
public interface CalcEngine
{
    public void init(Cache cache, Group group);

    public BookGroup getRelatedBooks(BookImpl book);

    /**
     * Parses text at a given cell of a sheet, reading it with the locale info; the declared
     * F1Exception lets a parse fail.
     */
    public Formula parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo info)
        throws F1Exception;

    public Formula parse(TokenCursor cursor, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo info)
        throws F1Exception;

    public TextBuffer unparse(Formula formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo info);

    public SheetCell getFormulaCell(SheetImpl sheet, CellAttributes attributes, int row, int col, Formula formula);

    public CalcValue getValue();

    public CalcValue evaluate(Formula formula, SheetImpl sheet, int row, int col, boolean arrayContext);

    public CalcValue evaluate(String text, SheetImpl sheet, int row, int col, boolean arrayContext, BasicLocaleInfo info)
        throws F1Exception;

    /**
     * ViewContext.finishUpdate calls this with interruptible false and complete true, and restores
     * the thread's interrupt flag if InterruptedException is thrown.
     */
    public void recalc(BookImpl book, boolean interruptible, boolean complete)
        throws InterruptedException;

    public void checkRecalc(BookImpl book, boolean interruptible, boolean autoOnly)
        throws InterruptedException;

    public void invalidateOrder(BookImpl book);

    public void invalidateSupBooks();

    public void fixupRefsTo(NamedRange name);

    /**
     * The source and destination are boxes, each given by its book and first and last sheet, row
     * and column.
     */
    public void fixup(BookImpl srcBook, int srcFirstSheet, int srcFirstRow, int srcFirstCol, int srcLastSheet, int srcLastRow, int srcLastCol,
        BookImpl dstBook, int dstFirstSheet, int dstFirstRow, int dstFirstCol, int dstLastSheet, int dstLastRow, int dstLastCol, int flags, FixupListener listener);

    public FormulaWriter getWriter(BookImpl book, short type);
}

package com.quavivan.calc;

import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

public class FormulaTextBuilder extends ParserContext {
    public TextBuffer[] buffers;
    public CalcEngine engine;
    public int index;
    /**
     * The locale the text is built for; constants are written with its number symbols.
     */
    public BasicLocaleInfo localeInfo;
    public Resources resources;
    public char listSeparator;
    public char colSeparator;
    public char rowSeparator;
    public NumericValue numericScratch;
    /**
     * Passed to NumericValue.appendTo with localeInfo: 1 while the fixed separators are in use,
     * so numbers are written with a period, else 0.
     */
    public int flags;
    FormulaTextBuilder next;

    FormulaTextBuilder(CalcEngine engine, TextBuffer[] text) {
        this.engine = engine;
        this.buffers = text;
        this.numericScratch = new NumericValue();
        this.numericScratch.setNumber(0);
    }

    public TextBuffer build(int pos, BasicLocaleInfo localeInfo) {
        this.localeInfo = localeInfo;
        int lcid = localeInfo.m_lcidUI;
        // UI locale ids whose top four bits are 0x2, 0x4 or 0x6 get no resources, so resources
        // stays null.
        this.resources = (lcid & 0xF0000000) != 536870912 && (lcid & 0xF0000000) != 1073741824 && (lcid & 0xF0000000) != 1610612736 && 0 == 0 ? Resources.getResources(this.engine.group, localeInfo.m_lcidUI) : null;
        lcid = this.localeInfo.m_lcidFormat;
        // Format locale ids with those same top bits use the fixed separators comma, comma and
        // semicolon instead of the locale's own.
        if ((lcid & 0xF0000000) != 536870912 && (lcid & 0xF0000000) != 1073741824 && (lcid & 0xF0000000) != 1610612736 && 0 == 0) {
            this.listSeparator = this.localeInfo.m_ctListSeparator.ch;
            this.colSeparator = this.localeInfo.m_ctArrayColSeparator.ch;
            this.rowSeparator = this.localeInfo.m_ctArrayRowSeparator.ch;
            this.flags = 0;
        } else {
            this.colSeparator = ',';
            this.listSeparator = ',';
            this.rowSeparator = ';';
            this.flags = 1;
        }

        this.index = pos;
        Expr expr = super.sharedData;

        // Each expression in the chain appends its text. The next buffer is cleared first because
        // appendTo moves index forward before appending.
        do {
            this.buffers[this.index + 1].clear();
            expr.appendTo(this);

            // The current buffer is wrapped in parenCount pairs of parentheses; 41 is the closing
            // one.
            for (int i = expr.parenCount(); i > 0; --i) {
                TextBuffer tb = this.buffers[this.index];
                tb.insertChar((char) '(', 0);
                tb.ensureCapacity(1);
                tb.chars[tb.length++] = 41;
            }

            expr = expr.next;
        } while (expr != null);

        return this.buffers[this.index];
    }
}

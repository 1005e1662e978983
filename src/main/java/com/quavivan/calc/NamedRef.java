/*
 * An expression node that refers to a defined name. evaluate and checkDependencies both move the
 * evaluator past this node and push a task for the name's formula; evaluate sets error 5 instead
 * when the name is invalid or has no formula. Copying onto a sheet of another book swaps the name
 * for the one with the same text in that book. Equality and hashing use the name object, text
 * output appends the name into the builder's next buffer, and writeBiff emits the code and the
 * name's index.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.Sheet2;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.Locale;

public class NamedRef extends Expr {
    public NamedRange name;

    public NamedRef(NamedRange n, short flags, int position) {
        super(flags, position);
        name = n;
    }

    public Expr copy(Sheet2 sheet) {
        return new NamedRef(resolveName(name, sheet), (short) super.code, argInfo);
    }

    /**
     * Returns n unchanged for a sheet in the same book. Otherwise it looks the name up by text in
     * the sheet's book. When the name is absent it is defined there, the lookup is repeated, and
     * n's formula, if any, is copied for that sheet. An F1Exception from defining is caught and
     * ignored.
     */
    static NamedRange resolveName(NamedRange n, Sheet2 sheet) {
        if (sheet.isOtherBook()) {
            String nameText = n.getName();
            BookImpl book = sheet.book;
            NamedRange target = book.findDefinedName(nameText, null);
            if (target == null) {
                try {
                    Group group = book.getGroup();
                    book.defineName(null, null, 0, 0, nameText, null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
                    target = book.findDefinedName(nameText, null);
                    if (n.formula != null) {
                        target.formula = n.formula.copy(sheet);
                    }
                } catch (F1Exception e) {
                }
            }
            n = target;
        }

        return n;
    }

    public boolean sameAs(Expr other) {
        if (!super.sameAs(other)) {
            return false;
        } else {
            NamedRef expr = (NamedRef) other;
            if (name != expr.name) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void evaluate(FormulaEvaluator evaluator) throws InterruptedException {
        evaluator.expr = next;
        NamedRange n = name;
        if (!n.isInvalid() && n.formula != null) {
            // The last argument is true when bits 0x60 of code equal 0x40: code 0x41 gives true,
            // 0x61 gives false.
            evaluator.pushTask(n, evaluator.sheet, ((short) super.code & 0x60) == 64);
        } else {
            evaluator.setTopError((short) 5);
        }
    }

    public short getReturnType() {
        return 256;
    }

    /**
     * One extra parenthesis is added only when none were counted, another expression follows, the
     * name requires parentheses, and the next token is the range operator (17).
     */
    public int parenCount() {
        int parens = super.parenCount();
        if (parens == 0 && next != null && name != null && name.requiresParens()) {
            int type = next.code;
            if (type == 17) {
                ++parens;
            }
        }

        return parens;
    }

    public void hashInto(FormulaRef formula) {
        super.hashInto(formula);
        int i = name.hashCode();
        // Mixes the name's hash in after the base hash; int overflow simply wraps.
        formula.hash = formula.hash * 43 + i;
    }

    public void checkDependencies(FormulaEvaluator evaluator) {
        evaluator.subExpr = next;
        NamedRange n = name;
        if (n.formula != null && !n.isInvalid()) {
            evaluator.pushTask(n, evaluator.sheet, ((short) super.code & 0x60) == 64);
        }

    }

    public boolean needsRelocation(Sheet2 sheet) {
        return sheet.isOtherBook();
    }

    public void markReferencesUsed() {
        name.markUsed();
    }

    public void appendTo(FormulaTextBuilder ps) {
        // Pre-increments index so the name lands in the next buffer, the one
        // FormulaTextBuilder.build clears before calling appendTo.
        ps.buffers[++ps.index].appendString(name.getName());
    }

    /**
     * Writes the flags octet, the one-based name index (index 0 is written as 1) and a zero short.
     * Padding of 10 is added unless wideStrings.
     */
    public void writeBiff(FormulaBuffer buffer) {
        buffer.writeOctet((short) super.code);
        buffer.writeShort(name.getIndex() + 1);
        buffer.writeShort(0);
        if (!buffer.wideStrings) {
            buffer.writePadding(10);
        }

    }
}

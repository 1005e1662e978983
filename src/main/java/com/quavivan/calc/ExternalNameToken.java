package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.Sheet2;
import com.f1j.spreadsheet.SheetImpl;

/**
 * A name reached through a sheet prefix or in another book, or an add-in function name (code 57
 * with its class bits). name is set for a name of a loaded book, link for a name kept by the
 * scope: an external name or an add-in function.
 */
public class ExternalNameToken extends ReferenceToken {
    public NamedRange name;
    public ExternalLink link;

    public ExternalNameToken (CellRangeRef location, NamedRange name, ExternalLink link, short code, int argInfo) {
        super(location, code, argInfo);
        this.name= name;
        this.link= link;
    }

    public Expr copy (Sheet2 targetSheet) {
        return  new ExternalNameToken(copyChild(targetSheet), name, link, code, argInfo);
    }

    public boolean sameAs (Expr t) {
        if (!super.sameAs(t))
          return  false;
        ExternalNameToken e=  (ExternalNameToken) t;
        return  (name == e.name) && (link == e.link);
    }

    public void hashInto (FormulaRef state) {
        super.hashInto(state);
        String text=  (name != null) ? name.getName() : (link != null) ? link.name : null;
        if (text != null)
          state.hash= state.hash * 43 + text.hashCode();
    }

    /**
     * A name pushes the value of its definition. An add-in function pushes the function (type
     * 11) for the call that follows. An external name of a loaded book is looked up there;
     * otherwise the result is a reference error, or #NAME? for an unknown add-in.
     */
    public void evaluate (FormulaEvaluator val) throws InterruptedException {
        val.expr= next;
        NamedRange n=  findName();
        if (n != null) {
            if (!n.isInvalid() && (n.formula != null))
              val.pushTask(n, sheetFor(val, n), (code & 0x60) == 64);
            else
              val.setTopError((short) 5);
            return;
        }
        Operand top=  val.top= val.top.next;
        if ((link != null) && (link.function != null)) {
            top.type= 11;
            top.function= link.function;
        } else
          top.setError((short) (location.sheetRef.addIn ? 5 : 4));
    }

    public void checkDependencies (FormulaEvaluator val) throws InterruptedException {
        val.subExpr= next;
        NamedRange n=  findName();
        if ((n != null) && (n.formula != null) && !n.isInvalid())
          val.pushTask(n, sheetFor(val, n), (code & 0x60) == 64);
    }

    private NamedRange findName () {
        if (name != null)
          return  name;
        BookImpl book=  location.sheetRef.book;
        if ((link != null) && (link.function == null) && (book != null))
          return  book.findDefinedName(link.name, (link.refCount >= 0) ? book.sheets[link.refCount] : null);
        return  null;
    }

    /**
     * A sheet-level name runs on its sheet, a name of this book on the current sheet, and a name
     * of another book on that book's first sheet.
     */
    private SheetImpl sheetFor (FormulaEvaluator val, NamedRange n) {
        if (n.sheet != null)
          return  n.sheet;
        BookImpl book=  n.getWorkbook();
        if ((book == null) || (book == val.sheet.book))
          return  val.sheet;
        return  book.sheets[0];
    }

    public void appendTo (FormulaTextBuilder out) {
        super.appendTo(out);
        out.buffers[out.index].appendString((name != null) ? name.getName() : link.name);
    }

    /**
     * Wide versions: code, EXTERNSHEET index, one-based name index and two zero bytes. Otherwise
     * code, a book reference (0 for this book), 8 zero bytes, the name index and 12 zero bytes.
     */
    public void writeBiff (FormulaBuffer with) {
        with.writeOctet(code);
        NameScope scope=  location.sheetRef;
        int index=  ((name != null) ? name.getIndex() : link.getIndex()) + 1;
        if (with.wideStrings) {
            with.writeShort(location.getIndex());
            with.writeShort(index);
            with.writeShort(0);
            return;
        }
        with.writeShort((scope.book == with.book) ? 0 : scope.getIndex() + 1);
        with.writePadding(8);
        with.writeShort(index);
        with.writePadding(12);
    }

    /**
     * Also marks the name or the link, and tells the engine when an add-in is used.
     */
    public void markReferencesUsed () {
        super.markReferencesUsed();
        if (name != null)
          name.markUsed();
        if (link != null)
          link.markUsed();
        if (location.sheetRef.addIn)
          location.sheetRef.owner.hasAddIns= true;
    }

    public short getReturnType () {
        return  256;
    }

    boolean isExpandable () {
        return  false;
    }
}

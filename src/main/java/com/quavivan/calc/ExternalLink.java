package com.quavivan.calc;

import com.seldelor.util.Obj;
import com.seldelor.util.ObjBase;

/**
 * A name kept by a NameScope: an external name of another book, or an add-in function (then
 * function is set). refCount is the sheet the name belongs to, -1 for the whole book.
 */
class ExternalLink extends ObjBase {
    boolean addIn;
    Function function;
    String name;
    int refCount;
    FormulaRef definition;

    ExternalLink () {
    }

    /**
     * Equal when the name (in any case) and the sheet are the same, as NameScope.getExternalName
     * finds a link.
     */
    public int compare (Obj o) {
        ExternalLink l=  (ExternalLink) o;
        return  (l.refCount == refCount) && l.name.equalsIgnoreCase(name) ? 0 : 1;
    }
}

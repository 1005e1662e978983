package com.quavivan.calc;

import com.seldelor.util.ObjBase;

/**
 * One sheet of a NameScope, by name.
 */
class SheetEntry extends ObjBase {
    String name;

    SheetEntry (String name) {
        this.name= name;
    }
}

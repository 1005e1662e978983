package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.seldelor.util.Group;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjBase;
import com.seldelor.util.ObjVector;

/**
 * A book that formulas refer to (a supporting book): this book, another loaded book, a book
 * known only by its file name, or the add-in functions (addIn). It keeps the book's sheets, the
 * names used from it, and the books whose formulas refer to it.
 */
class NameScope extends ObjBase {
    CalcEngine owner;
    BookImpl book;
    boolean addIn;
    ObjVector bookList;
    ObjVector names;
    ObjVector sheets;
    private String fileName;

    NameScope (CalcEngine owner) {
        this.owner= owner;
        bookList= new ObjVector();
        names= new ObjVector();
        sheets= new ObjVector();
    }

    /**
     * A loaded book matches by identity, the add-ins scope by addIn, and any other by file name.
     */
    boolean matches (BookImpl book, boolean addIn, String name) {
        if (book != null)
          return  this.book == book;
        if (addIn || this.addIn)
          return  addIn == this.addIn;
        return  (this.book == null) && (fileName != null) && fileName.equalsIgnoreCase(name);
    }

    /**
     * Equal when this scope matches the other's book, add-in flag and file name.
     */
    public int compare (Obj o) {
        NameScope s=  (NameScope) o;
        return  matches(s.book, s.addIn, s.fileName) ? 0 : 1;
    }

    /**
     * Adds a book that refers to this one; returns true when it was not in the list yet.
     */
    boolean addBook (BookImpl book) {
        if ((book == null) || (bookList.indexOf(book) >= 0))
          return  false;
        bookList.add((Obj) book);
        return  true;
    }

    void removeBook (BookImpl book) {
        int i=  bookList.indexOf(book);
        if (i < 0)
          return;
        System.arraycopy(bookList.items, i + 1, bookList.items, i, bookList.count - i - 1);
        bookList.resize(bookList.count - 1, true);
    }

    BookImpl getBook (int i) {
        return  (BookImpl) bookList.items[i];
    }

    int getBookCount () {
        return  bookList.count;
    }

    void setName (String name) {
        fileName= name;
    }

    String getFileName () {
        return  fileName;
    }

    /**
     * Takes the sheet names again from the loaded book.
     */
    void update (Group group) {
        if ((book == null) || !book.isLoaded() || book.closed)
          return;
        int n=  book.getSheetCount();
        for (int i=0; i < n; ++i) {
            String name=  book.sheets[i].getName();
            if (i < sheets.count)
              getSheet(i).name= name;
            else {
                SheetEntry e=  new SheetEntry(name);
                e.setIndex(i);
                sheets.add(e);
            }
        }
        if (sheets.count > n)
          sheets.resize(n, true);
    }

    int getSheetCount () {
        return  sheets.count;
    }

    SheetEntry getSheet (int i) {
        return  (SheetEntry) sheets.items[i];
    }

    /**
     * The index of the sheet with this name, or -1.
     */
    int sheetIndex (String name) {
        for (int i=0; i < sheets.count; ++i)
          if (getSheet(i).name.equalsIgnoreCase(name))
            return  i;
        return  -1;
    }

    ExternalLink getName (int i) {
        return  (ExternalLink) names.items[i];
    }

    int nameCount () {
        return  names.count;
    }

    /**
     * Finds the link for a name of this book (sheet -1 for a book-level name), adding it when it
     * is new. In the add-ins scope the link holds the function of that name.
     */
    ExternalLink getExternalName (Group group, String name, int sheet) {
        for (int i=0; i < names.count; ++i) {
            ExternalLink link=  getName(i);
            if ((link.refCount == sheet) && link.name.equalsIgnoreCase(name))
              return  link;
        }
        ExternalLink link=  new ExternalLink();
        link.name= name;
        link.refCount= sheet;
        link.addIn= addIn;
        if (addIn)
          link.function= Function.lookup(OperatorTable.forLocale(group, group.getUILocaleId()), name, group);
        link.setIndex(names.count);
        names.add(link);
        return  link;
    }
}

package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.PageController;

import javax.swing.JTabbedPane;

/**
 * The dialog that shows the data pages of a view of a book.
 */
public interface DataDialogHost
{

    /**
     * The view whose book's data sources the pages edit.
     */
    public JBook getView();

    /**
     * 8 makes a new source, 5 edits a source, 4 makes a new query of a source and 3 edits a
     * query.
     */
    public int getMode();

    public void setNextEnabled(boolean flag);

    public void setFinishEnabled(boolean flag);

    /**
     * Takes the option tabs of the query page.
     */
    public void setTabs(JTabbedPane jtabbedpane);

    public PageController getController();
}

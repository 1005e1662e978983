/*
 * Edits a database query's SQL text, its name and its result type, and holds a tab pane of five
 * option pages. The page watches the SQL for '?' parameter markers. When a marker is present, Next
 * is enabled (in mode 3) and Finish is disabled, so the user has to pass through the parameters
 * page. saveChanges creates the query, or backs it up, and writes the text, the refresh flag, the
 * parameter state and a data handler type chosen from the combo index. applyChanges uses the
 * parameter and custom-handler state it set to pick page 7, 1 or 8. goBack undoes the edit and
 * returns to page 5.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.Handler;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.swing.tools.TextBox;
import com.f1j.swing.tools.PageController;
import com.seldelor.util.StyleRecord;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class QueryEditorPage
    extends ConfigPage
    implements KeyListener, DocumentListener
{

    public QueryEditorPage(DataDialogHost datadialoghost)
    {
        super(datadialoghost, 523, 523);
    }

    /**
     * Only in mode 3 does a type change affect the buttons: with index 0 or 2, Next follows
     * whether the text has a '?', and with index 1 Next is always on.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(actionevent.getSource() == typeCombo)
        {
            if(host.getMode() == 3)
                if(typeCombo.getSelectedIndex() == 0 || typeCombo.getSelectedIndex() == 2)
                {
                    if(queryTextBox.getText().indexOf('?') < 0)
                        host.setNextEnabled(false);
                    else
                        host.setNextEnabled(true);
                } else
                {
                    host.setNextEnabled(true);
                }
        } else
        {
            super.actionPerformed(actionevent);
        }
    }

    /**
     * An existing query is backed up only in mode 3, before its text is overwritten, so that
     * discardChanges can restore it.
     */
    protected boolean saveChanges()
        throws Throwable
    {
        String sql = queryTextBox.getText();
        if(super.controller.getDataQuery() == null)
        {
            DataQuery dataquery = super.controller.getQueryCollection().factory(nameField.getText());
            super.controller.setDataQuery(dataquery);
        } else
        if(host.getMode() == 3)
            super.controller.backupQuery();
        ((DatabaseQuery)super.controller.getDataQuery()).setQuery(sql, false);
        super.controller.getDataQuery().setEnableRefreshOnFileOpen(super.controller.isRefreshOnOpen());
        // When the text has no '?', the query is marked parameter-free and removeParameter is
        // called for each index below the stored input count.
        if(sql.indexOf('?') <= -1)
        {
            super.controller.setHasParameters(false);
            int paramCount = ((DatabaseQuery)super.controller.getDataQuery()).getParameterCollection().getInputParameterCount();
            for(int k = 0; k < paramCount; k++)
                ((DatabaseQuery)super.controller.getDataQuery()).getParameterCollection().removeParameter(k);

        } else
        {
            super.controller.setHasParameters(true);
        }
        // Index 1 keeps an existing positional or delimited text handler and switches any other
        // type to delimited; for example, a positional query stays positional. It also marks the
        // handler as custom, which sends applyChanges to page 1.
        if(typeCombo.getSelectedIndex() == 1)
        {
            int j = super.controller.getDataQuery().getDataHandlerType();
            if(j != Handler.kPositionalText && j != Handler.kDelimitedText)
                super.controller.getDataQuery().setDataHandlerType(Handler.kDelimitedText);
            super.controller.setCustomHandler(true);
        } else
        if(typeCombo.getSelectedIndex() == 2)
        {
            super.controller.setCustomHandler(false);
            super.controller.getDataQuery().setDataHandlerType(Handler.kXML);
        } else
        {
            super.controller.setCustomHandler(false);
            super.controller.getDataQuery().setDataHandlerType(Handler.kJDBCResultSet);
        }
        return true;
    }

    /**
     * Recomputes the buttons from the full text and is called by insertUpdate and removeUpdate:
     * Finish is on only when there is no '?', and in mode 3 Next is on when there is one.
     */
    public void updateButtonStates()
    {
        if(queryTextBox.getText().indexOf('?') == -1)
        {
            if(host.getMode() == 3 && typeCombo.getSelectedIndex() == 0)
                host.setNextEnabled(false);
            host.setFinishEnabled(true);
        } else
        {
            if(host.getMode() == 3)
                host.setNextEnabled(true);
            host.setFinishEnabled(false);
        }
    }

    /**
     * Key 220 builds the tab pane of five OptionTabPage instances, with resource ids 590 to 594
     * and indices 0 to 4, each with no title or icon and its own tip. tabs is set only here, and
     * initComponents and loadPage both use it.
     */
    public JComponent createComponent(StyleRecord stylerecord)
    {
        if(stylerecord.keyId == 220)
        {
            tabs = new JTabbedPane();
            OptionTabPage page = new OptionTabPage(host, 590, 0);
            tabs.addTab(null, null, page, page.getTip());
            page = new OptionTabPage(host, 591, 1);
            tabs.addTab(null, null, page, page.getTip());
            page = new OptionTabPage(host, 592, 2);
            tabs.addTab(null, null, page, page.getTip());
            page = new OptionTabPage(host, 593, 3);
            tabs.addTab(null, null, page, page.getTip());
            page = new OptionTabPage(host, 594, 4);
            tabs.addTab(null, null, page, page.getTip());
            return tabs;
        } else
        {
            return super.createComponent(stylerecord);
        }
    }

    protected void initComponents()
    {
        super.initComponents();
        queryTextBox = createTextBox(288);
        // The key listener drives keyTyped, which updates the buttons while the user types.
        queryTextBox.addKeyListener(this);
        host.setTabs(tabs);
        typeCombo = createComboBox(395);
        nameField = createTextField(422);
    }

    /**
     * For a new query, a unique default name is filled in and an empty text is ensured. For an
     * existing query, the text, name and combo index are loaded from it: delimited or positional
     * maps to 1, XML to 2, and any other type to 0.
     */
    protected void loadPage(PageController pageController)
        throws Throwable
    {
        super.controller = (DataSourceController)pageController;
        if(super.controller.getDataQuery() == null)
        {
            String name;
            int i = 1;
            // Pick the first numbered default name not used by an existing query
            do
                name = (new StringBuffer(String.valueOf(getString(524)))).append("_").append(String.valueOf(i++)).toString();
            while(super.controller.getQueryCollection().find(name) != null);
            nameField.setText(name);
            if(queryTextBox.getText() == null)
                queryTextBox.setText("");
        } else
        {
            if(((DatabaseQuery)super.controller.getDataQuery()).getQuery() != null)
            {
                queryTextBox.setText(((DatabaseQuery)super.controller.getDataQuery()).getQuery());
                // Loaded text that already has a '?' sets the buttons the same way as typing one,
                // since no key event will do it.
                if(queryTextBox.getText().indexOf('?') > -1)
                {
                    if(host.getMode() == 3)
                        host.setNextEnabled(true);
                    host.setFinishEnabled(false);
                }
            } else
            if(queryTextBox.getText() == null)
                queryTextBox.setText("");
            int k = super.controller.getDataQuery().getDataHandlerType();
            if(k == Handler.kDelimitedText || k == Handler.kPositionalText)
                typeCombo.setSelectedIndex(1);
            else
            if(k == Handler.kXML)
                typeCombo.setSelectedIndex(2);
            else
                typeCombo.setSelectedIndex(0);
            nameField.setText(super.controller.getDataQuery().getName());
        }
        // Every option tab is refreshed once the fields hold the current query.
        for(int j = 0; j < tabs.getTabCount(); j++)
            ((OptionTabPage)tabs.getComponentAt(j)).refresh();

    }

    public void insertUpdate(DocumentEvent documentevent)
    {
        updateButtonStates();
    }

    public void keyPressed(KeyEvent keyevent)
    {
    }

    public void keyReleased(KeyEvent keyevent)
    {
    }

    /**
     * In Swing, a typed key is reported before the text component inserts it, so the text checked
     * here does not yet include the key. That is why '?' and backspace are tested explicitly.
     * Example: with text "a=?" and the caret at 3, a backspace finds the only '?' at index 2, and
     * 2 + 1 equals 3, so Finish turns back on. A backspace elsewhere while a '?' remains changes
     * nothing.
     */
    public void keyTyped(KeyEvent keyevent)
    {
        if(queryTextBox.getText().indexOf('?') > -1)
        {
            if(keyevent.getKeyChar() == '\b')
            {
                int i = queryTextBox.getText().indexOf('?');
                // Backspace right after the only '?' removes the last parameter marker
                if(queryTextBox.getText().indexOf('?', i + 1) == -1 && i + 1 == queryTextBox.getCaretPosition())
                {
                    if(host.getMode() == 3 && typeCombo.getSelectedIndex() == 0)
                        host.setNextEnabled(false);
                    host.setFinishEnabled(true);
                    return;
                }
            } else
            {
                if(host.getMode() == 3)
                    host.setNextEnabled(true);
                host.setFinishEnabled(false);
                return;
            }
        } else
        {
            if(keyevent.getKeyChar() == '?')
            {
                if(host.getMode() == 3)
                    host.setNextEnabled(true);
                host.setFinishEnabled(false);
                return;
            }
            if(host.getMode() == 3 && typeCombo.getSelectedIndex() == 0)
                host.setNextEnabled(false);
            host.setFinishEnabled(true);
        }
    }

    /**
     * Undoes this page's changes, sets the buttons to on, off, on, off and returns to page 5.
     */
    public boolean goBack()
        throws Throwable
    {
        if(!discardChanges())
            return false;
        super.controller.setButtonsEnabled(true, false, true, false);
        super.controller.showPage(5);
        return true;
    }

    /**
     * A query with parameters goes to page 7, and in mode 3 the third button is disabled there. A
     * custom handler goes to page 1, and anything else goes to page 8.
     */
    public boolean applyChanges()
        throws Throwable
    {
        if(!saveChanges())
            return false;
        if(super.controller.hasParameters())
        {
            if(host.getMode() == 3)
                super.controller.setButtonsEnabled(true, true, false, true);
            else
                super.controller.setButtonsEnabled(true, true, true, true);
            super.controller.showPage(7);
        } else
        if(super.controller.isCustomHandler())
        {
            super.controller.setButtonsEnabled(true, true, true, false);
            super.controller.showPage(1);
        } else
        {
            super.controller.setButtonsEnabled(true, true, true, true);
            super.controller.showPage(8);
        }
        return true;
    }

    public void removeUpdate(DocumentEvent documentevent)
    {
        updateButtonStates();
    }

    /**
     * In mode 3 the backup taken by saveChanges is restored; in any other mode the current query
     * is deleted from the collection and cleared from the controller.
     */
    public boolean discardChanges()
        throws Throwable
    {
        if(host.getMode() == 3)
        {
            super.controller.restoreQuery();
        } else
        {
            super.controller.getQueryCollection().delete(super.controller.getDataQuery());
            super.controller.setDataQuery((DataQuery)null);
        }
        return true;
    }

    // Data handler types for the entries of the type combo box
    private static final int handlerTypes[] = {
        Handler.kJDBCResultSet, Handler.kDelimitedText, Handler.kXML
    };
    /**
     * Built by createComponent for key 220.
     */
    private JTabbedPane tabs;
    private JComboBox typeCombo;
    private TextBox queryTextBox;
    private JTextField nameField;

}

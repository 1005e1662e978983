package com.f1j.swing.spreadsheet;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.PageController;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The data dialog: sets up a JDBC source of a view's book and a query of it through the data
 * source page (5), the query page (6) and the query parameters page (7). The mode gives where it
 * starts: 8 makes a new source and 5 edits the given one, from page 5; 4 makes a new query of the
 * given source and 3 edits the given query, from page 6. A host opens it with
 * <code>new DataDialog(view, mode, source, query).setVisible(true)</code>, which returns when the
 * dialog is closed. Next saves the page shown and goes on, Back undoes it and goes back, Finish
 * saves it and closes, and Cancel undoes each page left with Next, then closes. A page number
 * that the dialog has no page for (1, the text options, and 8, the last page) closes it too.
 */
public class DataDialog
    extends Dialog
    implements DataDialogHost, DataSourceController, ActionListener
{

    public DataDialog(JBook view, int mode, Source source, DataQuery query)
    {
        super(view, view.getBook().getGroup());
        this.view = view;
        this.mode = mode;
        this.source = source;
        this.query = query;
        refreshOnOpen = query != null && query.isEnableRefreshOnFileOpen();
        pages[5] = new DataSourcePropertiesPage(this);
        pages[6] = new QueryEditorPage(this);
        pages[7] = new QueryParametersPage(this);
        for(int i = 5; i < pages.length; i++)
            cards.add(pages[i], String.valueOf(i));
        getContentPane().add(cards, "Center");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);
        for(int i = 0; i < buttons.getComponentCount(); i++)
            ((JButton)buttons.getComponent(i)).addActionListener(this);
        getContentPane().add(buttons, "South");
        // Closing the window is Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                cancelButton.doClick();
            }
        });
        boolean sourceFirst = mode == 8 || mode == 5;
        setButtonsEnabled(true, false, mode != 3, !sourceFirst);
        showPage(sourceFirst ? 5 : 6);
        pack();
        setLocationRelativeTo(view);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object button = e.getSource();
        try
        {
            if(button == backButton)
                page.goBack();
            else
            if(button == nextButton)
                page.applyChanges();
            else
            if(button == finishButton)
            {
                if(page.applyChanges())
                    dispose();
            } else
            if(button == cancelButton)
            {
                for(int i = shown.size() - (pageSaved ? 1 : 2); i >= 0; i--)
                    ((ConfigPage)shown.elementAt(i)).discardChanges();
                dispose();
            }
        }
        catch(Throwable throwable)
        {
            page.showError(throwable);
        }
    }

    public void showPage(int i)
    {
        ConfigPage target = i < pages.length ? pages[i] : null;
        if(target == null)
        {
            dispose();
            return;
        }
        // The pages shown on the way to this one, for Cancel to undo; this one only if Back came to
        // it, as it was left with Next before
        int j = shown.indexOf(target);
        pageSaved = j >= 0;
        if(j < 0)
            shown.addElement(target);
        else
            shown.setSize(j + 1);
        page = target;
        try
        {
            page.loadPage(this);
        }
        catch(Throwable throwable)
        {
            page.showError(throwable);
        }
        setTitle(page.getTip());
        ((CardLayout)cards.getLayout()).show(cards, String.valueOf(i));
        if(page.getFocusComponent() != null)
            page.getFocusComponent().requestFocusInWindow();
    }

    public void setButtonsEnabled(boolean cancel, boolean back, boolean next, boolean finish)
    {
        cancelButton.setEnabled(cancel);
        backButton.setEnabled(back);
        nextButton.setEnabled(next);
        finishButton.setEnabled(finish);
    }

    public void setNextEnabled(boolean flag)
    {
        nextButton.setEnabled(flag);
    }

    public void setFinishEnabled(boolean flag)
    {
        finishButton.setEnabled(flag);
    }

    /**
     * The option tabs stay on the query page, which made them.
     */
    public void setTabs(JTabbedPane tabs)
    {
    }

    public JBook getView()
    {
        return view;
    }

    public int getMode()
    {
        return mode;
    }

    public PageController getController()
    {
        return this;
    }

    public JDBC getSource()
    {
        return (JDBC)source;
    }

    public void setSource(Source source)
    {
        this.source = source;
    }

    public DataSourceCollection getSourceCollection()
    {
        return view.getBook().getDataSourceCollection();
    }

    public void backupSource()
    {
        if(sourceBackup != null)
            return;
        JDBC jdbc = getSource();
        sourceBackup = new String[] {
            jdbc.getName(), jdbc.getDatabase(), jdbc.getDriverName(), jdbc.getUserName(), jdbc.getPassword()
        };
        removeBackup = jdbc.isEnableSourceRemovalBeforeSave();
        refreshQueries = getQueryCollection().get();
        if(refreshQueries != null)
        {
            refreshBackup = new boolean[refreshQueries.length];
            for(int i = 0; i < refreshQueries.length; i++)
                refreshBackup[i] = refreshQueries[i].isEnableRefreshOnFileOpen();
        }
    }

    public void restoreSource()
        throws Throwable
    {
        if(sourceBackup == null)
            return;
        JDBC jdbc = getSource();
        jdbc.setName(sourceBackup[0]);
        jdbc.setDatabase(sourceBackup[1]);
        jdbc.setDriverName(sourceBackup[2]);
        jdbc.setUserName(sourceBackup[3]);
        jdbc.setPassword(sourceBackup[4]);
        jdbc.setEnableSourceRemovalBeforeSave(removeBackup);
        if(refreshQueries != null)
            for(int i = 0; i < refreshQueries.length; i++)
                refreshQueries[i].setEnableRefreshOnFileOpen(refreshBackup[i]);
        sourceBackup = null;
    }

    public DataQueryCollection getQueryCollection()
    {
        return source.getDataQueryCollection();
    }

    public DataQuery getDataQuery()
    {
        return query;
    }

    public void setDataQuery(DataQuery dataquery)
    {
        query = dataquery;
    }

    public void backupQuery()
        throws Throwable
    {
        if(queryBackup != null)
            return;
        DatabaseQuery dbQuery = (DatabaseQuery)query;
        queryBackup = new Object[] {
            dbQuery.getQuery(), Boolean.valueOf(dbQuery.isQueryStoredProcedure()), Integer.valueOf(query.getDataHandlerType()), Boolean.valueOf(query.isEnableRefreshOnFileOpen()), dbQuery.getParameterCollection().get()
        };
    }

    /**
     * Puts back the text, handler, refresh option and input parameters that backupQuery kept.
     */
    public void restoreQuery()
        throws Throwable
    {
        if(queryBackup == null)
            return;
        DatabaseQuery dbQuery = (DatabaseQuery)query;
        dbQuery.setQuery((String)queryBackup[0], ((Boolean)queryBackup[1]).booleanValue());
        int i = ((Integer)queryBackup[2]).intValue();
        if(i >= 0)
            query.setDataHandlerType(i);
        query.setEnableRefreshOnFileOpen(((Boolean)queryBackup[3]).booleanValue());
        DatabaseQueryParamCollection params = dbQuery.getParameterCollection();
        int j = params.getInputParameterCount();
        for(int k = 0; k < j; k++)
            params.removeParameter(k);
        DatabaseQueryParameter saved[] = (DatabaseQueryParameter[])queryBackup[4];
        for(int l = 0; saved != null && l < saved.length; l++)
        {
            DatabaseQueryParameter p = saved[l];
            if(p.isInputParameter())
                params.addInputParameter(p.getIndex(), p.getType(), p.getValue(), p.getName());
        }
        queryBackup = null;
    }

    public boolean isRefreshOnOpen()
    {
        return refreshOnOpen;
    }

    public void setRefreshOnOpen(boolean flag)
    {
        refreshOnOpen = flag;
    }

    public boolean hasParameters()
    {
        return hasParameters;
    }

    public void setHasParameters(boolean flag)
    {
        hasParameters = flag;
    }

    public boolean isCustomHandler()
    {
        return customHandler;
    }

    public void setCustomHandler(boolean flag)
    {
        customHandler = flag;
    }

    private JBook view;
    private int mode;
    private Source source;
    private DataQuery query;
    private boolean refreshOnOpen;
    private boolean hasParameters;
    private boolean customHandler;
    /** Name, database, driver, user name and password */
    private String sourceBackup[];
    private boolean removeBackup;
    private DataQuery refreshQueries[];
    private boolean refreshBackup[];
    /** Text, stored procedure flag, handler type, refresh flag and parameters */
    private Object queryBackup[];
    private ConfigPage pages[] = new ConfigPage[8];
    private ConfigPage page;
    private boolean pageSaved;
    private Vector shown = new Vector();
    private JPanel cards = new JPanel(new CardLayout());
    private JButton backButton = new JButton("< Back");
    private JButton nextButton = new JButton("Next >");
    private JButton finishButton = new JButton("Finish");
    private JButton cancelButton = new JButton("Cancel");
}

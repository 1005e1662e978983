/*
 * Edits a data source's name, database, driver, user name and password, plus two option flags, as
 * one page of the data dialog. loadPage copies the controller's current source into the fields, or
 * sets default flags when there is none. The browse button lets the user change the flags in an
 * OptionsDialog. saveChanges writes everything back to the source, creating it first when needed.
 * applyChanges then moves to page 6, while discardChanges undoes the page's effect according to
 * the host mode. The flag array is set only by loadPage, so loadPage has to run before the browse
 * button or saveChanges is used.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.tools.PageController;
import com.f1j.swing.tools.PasswordField;
import com.seldelor.util.StyleRecord;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DataSourcePropertiesPage
    extends ConfigPage
{

    public DataSourcePropertiesPage(DataDialogHost datadialoghost)
    {
        super(datadialoghost, 521, 521);
    }

    /**
     * The browse button replaces optionFlags with whatever the options dialog returns after
     * setVisible returns, and every other event goes to ConfigPage.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(actionevent.getSource() == browseButton)
        {
            OptionsDialog optionsdialog = new OptionsDialog(host.getView(), optionFlags);
            optionsdialog.setVisible(true);
            optionFlags = optionsdialog.getOptions();
        } else
        {
            super.actionPerformed(actionevent);
        }
    }

    /**
     * Without a source, a new one is made from the collection factory under the typed name, so the
     * setters below always have a target.
     */
    protected boolean saveChanges()
        throws Throwable
    {
        if(controller.getSource() == null)
        {
            DataSourceCollection datasourcecollection = controller.getSourceCollection();
            controller.setSource(datasourcecollection.factory(nameField.getText(), 0));
        }
        // In mode 5 the source is backed up before any setter runs, so that discardChanges can
        // restore the old values; backing up after the writes would save the edited state instead.
        if(host.getMode() == 5)
            controller.backupSource();
        controller.getSource().setName(nameField.getText());
        controller.getSource().setDatabase(databaseField.getText());
        controller.getSource().setDriverName(driverField.getText());
        controller.getSource().setUserName(userNameField.getText());
        controller.getSource().setPassword(passwordField.getText());
        // Flag 0 goes to the controller and to every query in the collection, and a null query
        // array is skipped; flag 1 goes to the source.
        controller.setRefreshOnOpen(optionFlags[0]);
        controller.getSource().setEnableSourceRemovalBeforeSave(optionFlags[1]);
        DataQuery adataquery[] = controller.getQueryCollection().get();
        if(adataquery != null)
        {
            for(int i = 0; i < adataquery.length; i++)
                adataquery[i].setEnableRefreshOnFileOpen(optionFlags[0]);

        }
        // If the source reports itself invalid, or the check throws, the name field is flagged
        // with message 452.
        try
        {
            if(!controller.getSource().isValid())
                throw new Throwable();
        }
        catch(Throwable throwable)
        {
            showFieldError(nameField, 452);
        }
        return true;
    }

    /**
     * Key 8 builds the password field with 10 columns and keeps it in passwordField, which
     * initComponents never creates, so this key must be built before loadPage writes to that
     * field; every other key is delegated.
     */
    public JComponent createComponent(StyleRecord stylerecord)
    {
        switch(stylerecord.keyId)
        {
        case 8: // '\b'
            return passwordField = new PasswordField(10);
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        default:
            return super.createComponent(stylerecord);
        }
    }

    protected JComponent getFocusComponent()
    {
        return nameField;
    }

    /**
     * The superclass runs first, then each field and the browse button is created from its
     * resource id.
     */
    protected void initComponents()
    {
        super.initComponents();
        nameField = createTextField(391);
        driverField = createTextField(418);
        databaseField = createTextField(315);
        userNameField = createTextField(421);
        browseButton = createButton(397);
    }

    /**
     * The refresh flag comes from the controller's current query when there is one, otherwise from
     * the first query in the collection, and is true when the collection returns null; with no
     * source at all the defaults are refresh on and removal off.
     */
    protected void loadPage(PageController pageController)
        throws Throwable
    {
        super.controller = (DataSourceController)pageController;
        if(super.controller.getSource() != null)
        {
            nameField.setText(super.controller.getSource().getName());
            driverField.setText(super.controller.getSource().getDriverName());
            databaseField.setText(super.controller.getSource().getDatabase());
            userNameField.setText(super.controller.getSource().getUserName());
            passwordField.setText(super.controller.getSource().getPassword());
            optionFlags = new boolean[2];
            if(super.controller.getDataQuery() == null)
            {
                DataQuery adataquery[] = super.controller.getQueryCollection().get();
                if(adataquery == null)
                    optionFlags[0] = true;
                else
                    optionFlags[0] = adataquery[0].isEnableRefreshOnFileOpen();
            } else
            {
                optionFlags[0] = super.controller.getDataQuery().isEnableRefreshOnFileOpen();
            }
            optionFlags[1] = super.controller.getSource().isEnableSourceRemovalBeforeSave();
        } else
        {
            optionFlags = new boolean[2];
            optionFlags[0] = true;
            optionFlags[1] = false;
        }
    }

    /**
     * When saveChanges succeeds, all four buttons are enabled and page 6 is shown; a false result
     * leaves the page as it is.
     */
    public boolean applyChanges()
        throws Throwable
    {
        if(!saveChanges())
            return false;
        super.controller.setButtonsEnabled(true, true, true, true);
        super.controller.showPage(6);
        return true;
    }

    /**
     * In mode 8 the source is deleted from the book's collection and cleared from the controller,
     * and in mode 5 the backup made by saveChanges is restored; in other modes, or with no source,
     * nothing changes.
     */
    protected boolean discardChanges()
        throws Throwable
    {
        if(super.controller.getSource() != null)
            if(host.getMode() == 8)
            {
                host.getView().getBook().getDataSourceCollection().delete(super.controller.getSource());
                super.controller.setSource((Source)null);
            } else
            if(host.getMode() == 5)
                super.controller.restoreSource();
        return true;
    }

    private JTextField driverField;
    private JTextField databaseField;
    private JTextField userNameField;
    private JTextField passwordField;
    private JTextField nameField;
    private JButton browseButton;
    /**
     * Index 0 is the refresh-on-open flag and index 1 is the source-removal-before-save flag.
     */
    private boolean optionFlags[];
}

package com.f1j.swing.spreadsheet;

import com.f1j.swing.Dialog;
import com.f1j.swing.tools.ListBox;
import com.f1j.swing.tools.PageController;
import com.f1j.swing.tools.TextBox;
import com.f1j.swing.tools.ToolPanel;
import com.seldelor.util.StyleRecord;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A page of the data dialog. The page makes its controls by resource id, and each goes on a row of
 * its own, labelled with the first line of its string, in the order the page makes them. The page
 * hears the events of its buttons, combo boxes, radio buttons and list.
 */
public abstract class ConfigPage
    extends ToolPanel
    implements ActionListener, ListSelectionListener
{

    /**
     * The layout id names the page's layout and the keys of the components the page makes itself;
     * the title id names the page.
     */
    public ConfigPage(DataDialogHost datadialoghost, int layoutId, int titleId)
    {
        host = datadialoghost;
        this.layoutId = layoutId;
        tip = getString(titleId);
        setLayout(new GridBagLayout());
        initComponents();
        errorLabel = new JLabel(" ");
        errorLabel.setForeground(Color.RED);
        addRow(null, errorLabel, 0);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.weighty = 1;
        add(new JLabel(), c);
    }

    /**
     * Saves the page's fields into the source or query.
     */
    protected abstract boolean saveChanges()
        throws Throwable;

    /**
     * Undoes what saveChanges did. A page that changes nothing has nothing to undo.
     */
    protected boolean discardChanges()
        throws Throwable
    {
        return true;
    }

    /**
     * Saves the page and shows the next one.
     */
    public abstract boolean applyChanges()
        throws Throwable;

    /**
     * Undoes the page and shows the one before it. A page with none before it stays.
     */
    public boolean goBack()
        throws Throwable
    {
        return false;
    }

    /**
     * Fills the page's fields from the controller's source and query.
     */
    protected abstract void loadPage(PageController pageController)
        throws Throwable;

    /**
     * Makes the components of the page's layout keys through createComponent.
     */
    protected void initComponents()
    {
        int keys[] = layoutId == 521 ? SOURCE_KEYS : layoutId == 523 ? QUERY_KEYS : new int[0];
        for(int i = 0; i < keys.length; i++)
        {
            StyleRecord record = new StyleRecord(((Dialog)host).resources, null, null, null);
            record.keyId = keys[i];
            JComponent component = createComponent(record);
            if(component != null)
                addRow(null, component, component instanceof JTextField ? 0 : 1);
        }
    }

    /**
     * The component the page makes for a layout key; the base makes none.
     */
    public JComponent createComponent(StyleRecord record)
    {
        return null;
    }

    /**
     * The component that has the focus when the page is shown, or null.
     */
    protected JComponent getFocusComponent()
    {
        return null;
    }

    protected String getString(int id)
    {
        return ((Dialog)host).resources.getString(id);
    }

    private String getLabel(int id)
    {
        String s = getString(id);
        int i = s.indexOf('\n');
        return i < 0 ? s : s.substring(0, i);
    }

    /**
     * Adds a row of a label and a component; weight 1 lets the component take the height left.
     */
    private void addRow(String label, JComponent component, int weight)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        if(label != null)
            add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.weighty = weight;
        c.fill = weight > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        add(component, c);
    }

    protected JTextField createTextField(int id)
    {
        JTextField field = new JTextField(20);
        addRow(getLabel(id), field, 0);
        return field;
    }

    protected JButton createButton(int id)
    {
        JButton button = new JButton(getLabel(id));
        button.addActionListener(this);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        add(button, c);
        return button;
    }

    /**
     * The entries are the lines of the string after the label.
     */
    protected JComboBox createComboBox(int id)
    {
        String as[] = getString(id).split("\n");
        JComboBox combo = new JComboBox();
        for(int i = 1; i < as.length; i++)
            combo.addItem(as[i]);
        combo.addActionListener(this);
        addRow(as[0], combo, 0);
        return combo;
    }

    /**
     * A page that hears document events hears those of the text box.
     */
    protected TextBox createTextBox(int id)
    {
        TextBox box = new TextBox();
        if(this instanceof DocumentListener)
            box.getDocument().addDocumentListener((DocumentListener)this);
        addRow(getLabel(id), new JScrollPane(box), 1);
        return box;
    }

    protected ListBox createList(int id)
    {
        ListBox list = new ListBox();
        list.getList().addListSelectionListener(this);
        addRow(getLabel(id), list, 1);
        return list;
    }

    /**
     * A radio button excludes the others of its group in RADIO_GROUPS.
     */
    protected JRadioButton createRadioButton(int id)
    {
        JRadioButton radio = new JRadioButton(getLabel(id));
        radio.addActionListener(this);
        for(int i = 0; i < RADIO_GROUPS.length; i++)
            for(int j = 0; j < RADIO_GROUPS[i].length; j++)
                if(RADIO_GROUPS[i][j] == id)
                {
                    if(groups[i] == null)
                        groups[i] = new ButtonGroup();
                    groups[i].add(radio);
                }
        addRow(null, radio, 0);
        return radio;
    }

    /**
     * Shows the error's message below the controls and gives the focus component the focus.
     */
    protected void showError(Throwable throwable)
    {
        errorLabel.setText(throwable.getMessage() != null ? throwable.getMessage() : throwable.toString());
        if(getFocusComponent() != null)
            getFocusComponent().requestFocusInWindow();
    }

    /**
     * Shows the message of that id below the controls and selects the field's text.
     */
    protected void showFieldError(JTextField field, int msgId)
    {
        errorLabel.setText(getString(msgId));
        field.requestFocusInWindow();
        field.selectAll();
    }

    public void actionPerformed(ActionEvent e)
    {
    }

    public void valueChanged(ListSelectionEvent e)
    {
    }

    public void changedUpdate(DocumentEvent e)
    {
    }

    /** The layout keys of the data source page: 8 is its password field */
    private static final int SOURCE_KEYS[] = {
        8, 9, 10, 11, 12, 13, 14, 15, 16
    };
    /** The layout key of the query page's option tabs */
    private static final int QUERY_KEYS[] = {
        220
    };
    /** The radio buttons that exclude each other: the parameter types, literal or expression */
    private static final int RADIO_GROUPS[][] = {
        {
            439, 440, 441, 442, 443, 444
        }, {
            64, 436
        }
    };
    protected DataDialogHost host;
    protected DataSourceController controller;
    private int layoutId;
    private int row;
    private ButtonGroup groups[] = new ButtonGroup[RADIO_GROUPS.length];
    private JLabel errorLabel;
}

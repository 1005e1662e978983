/*
 * Edits the input parameters of the controller's current database query. loadPage counts the
 * marker characters in the SQL text and builds one entry for each marker. Entries come from the
 * stored parameters on the first visit, or from the previous params array later, and any remaining
 * entries get default names. Choosing a list row first commits the widgets of the row being left
 * into params, then shows the new row's value as a quoted literal or an expression, together with
 * its type. saveChanges commits the shown row and rewrites the query's parameter collection from
 * params. applyChanges then routes by the source's data handler type.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.swing.Dialog;
import com.f1j.swing.tools.ListBox;
import com.f1j.swing.tools.PageController;

import java.awt.event.ActionEvent;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class QueryParametersPage
    extends ConfigPage
{

    public QueryParametersPage(DataDialogHost datadialoghost)
    {
        super(datadialoghost, 533, 533);
        // A value of -1 means no row is shown yet, so the first commitRow does nothing.
        selectedRow = -1;
    }

    /**
     * Each value radio enables only its own text field; updateEnabledState then adjusts the type
     * radios.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        Object source = actionevent.getSource();
        if(source == literalRadio)
        {
            literalTextField.setEnabled(true);
            expressionTextField.setEnabled(false);
            updateEnabledState();
        } else
        if(source == expressionRadio)
        {
            literalTextField.setEnabled(false);
            expressionTextField.setEnabled(true);
            updateEnabledState();
        }
    }

    /**
     * The shown row is committed first so its last edit reaches params. removeParameter is then
     * called for each stored index, and every entry is added back at its own position with its
     * type, value and name.
     */
    protected boolean saveChanges()
        throws Throwable
    {
        commitRow(selectedRow);
        int i = query.getParameterCollection().getInputParameterCount();
        for(int j = 0; j < i; j++)
            query.getParameterCollection().removeParameter(j);

        for(int k = 0; k < params.length; k++)
            query.getParameterCollection().addInputParameter(k, params[k].getType(), params[k].getValue(), params[k].getName());

        return true;
    }

    /**
     * A literal is wrapped in double quotes, for example abc becomes "abc", and showValue strips
     * the quotes again. Expression text is returned unchanged.
     */
    private String buildCurrentValue()
    {
        if(literalRadio.isSelected())
            return (new StringBuffer("\"")).append(literalTextField.getText()).append("\"").toString();
        else
            return expressionTextField.getText();
    }

    protected void initComponents()
    {
        super.initComponents();
        literalTextField = createTextField(438);
        expressionTextField = createTextField(437);
        paramList = createList(434);
        defaultTypeRadio = createRadioButton(439);
        genericTypeRadio = createRadioButton(440);
        negativeTypeRadio = createRadioButton(441);
        dateTypeRadio = createRadioButton(442);
        timeTypeRadio = createRadioButton(443);
        timestampTypeRadio = createRadioButton(444);
        literalRadio = createRadioButton(64);
        expressionRadio = createRadioButton(436);
    }

    protected void loadPage(PageController pageController)
        throws Throwable
    {
        selectedRow = -1;
        dataController = (DataSourceController)host.getController();
        dataController.getQueryCollection();
        query = (DatabaseQuery)dataController.getDataQuery();
        String s = query.getQuery();
        paramCount = 0;
        // The marker character comes from resource 535. For example, SQL with three such
        // characters gives paramCount 3.
        char c = ((Dialog)host).resources.getChar(535);
        for(int k = 0; k < s.length(); k++)
            if(s.charAt(k) == c)
                paramCount++;

        int storedCount = query.getParameterCollection().getInputParameterCount();
        int givenCount = 0;
        if(params != null)
            givenCount = params.length;
        QueryParameter aqueryparameter[] = new QueryParameter[paramCount];
        int filled = 0;
        // Entries are carried over only when they fit: stored parameters on the first visit,
        // otherwise the earlier params. If there are more of them than markers, none are kept.
        if(params == null)
        {
            if(storedCount <= paramCount)
            {
                for(int k1 = 0; k1 < storedCount; k1++)
                {
                    DatabaseQueryParameter databasequeryparameter = query.getParameterCollection().getParameter(k1);
                    aqueryparameter[k1] = new QueryParameter(0, databasequeryparameter.getName(), databasequeryparameter.getType(), databasequeryparameter.getValue());
                    filled++;
                }

            }
        } else
        if(givenCount <= paramCount)
        {
            for(int l1 = 0; l1 < givenCount; l1++)
            {
                aqueryparameter[l1] = params[l1];
                filled++;
            }

        }
        String rowName = getString(534);
        // Unfilled slots are named from resource 534 plus their one-based position; for example,
        // with one entry kept and three markers, slots 1 and 2 end in 2 and 3.
        for(int i2 = filled; i2 < aqueryparameter.length; i2++)
            aqueryparameter[i2] = new QueryParameter(i2, (new StringBuffer(String.valueOf(rowName))).append(i2 + 1).toString());

        params = aqueryparameter;
        paramList.clear();
        for(int j2 = 0; j2 < aqueryparameter.length; j2++)
            paramList.addItem(params[j2].getName());

        if(paramList.getItemCount() > 0)
            paramList.setSelectedIndex(0);
        updateEnabledState();
    }

    /**
     * The shown row is committed before the changes are undone. Modes 3 and 4 leave the second
     * button off, and every mode returns to page 6.
     */
    public boolean goBack()
        throws Throwable
    {
        commitRow(selectedRow);
        if(!discardChanges())
            return false;
        if(host.getMode() == 3 || host.getMode() == 4)
            host.getController().setButtonsEnabled(true, false, true, false);
        else
            host.getController().setButtonsEnabled(true, true, true, false);
        host.getController().showPage(6);
        return true;
    }

    /**
     * Handler types 2 and 4 lead to page 1 and all others lead to page 8, with all four buttons
     * enabled either way.
     */
    public boolean applyChanges()
        throws Throwable
    {
        if(!saveChanges())
            return false;
        int i = dataController.getSource().getDataHandlerType();
        if(i == 2 || i == 4)
        {
            dataController.setButtonsEnabled(true, true, true, true);
            dataController.showPage(1);
        } else
        {
            dataController.setButtonsEnabled(true, true, true, true);
            dataController.showPage(8);
        }
        return true;
    }

    /**
     * Type codes map to radios: -7 to negative; -6, -5 and 2 through 8 to generic; 91 to date; 92
     * to time; 93 to timestamp; and 0, 1 or any other code to default.
     */
    private void selectType(int i)
    {
        switch(i)
        {
        case -7: 
            negativeTypeRadio.setSelected(true);
            break;

        case -6:
        case -5:
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            genericTypeRadio.setSelected(true);
            break;

        case 91: // '['
            dateTypeRadio.setSelected(true);
            break;

        case 92: // '\\'
            timeTypeRadio.setSelected(true);
            break;

        case 93: // ']'
            timestampTypeRadio.setSelected(true);
            break;

        case 0: // '\0'
        case 1: // '\001'
        default:
            defaultTypeRadio.setSelected(true);
            break;
        }
    }

    /**
     * A literal value forces the default type and disables the other type radios, while an
     * expression enables them.
     */
    private void updateEnabledState()
    {
        boolean literal = literalRadio.isSelected();
        if(literal)
            defaultTypeRadio.setSelected(true);
        genericTypeRadio.setEnabled(!literal);
        negativeTypeRadio.setEnabled(!literal);
        dateTypeRadio.setEnabled(!literal);
        timeTypeRadio.setEnabled(!literal);
        timestampTypeRadio.setEnabled(!literal);
    }

    /**
     * The type stays -1 when none of the non-default radios is selected. The generic radio always
     * stores 2, so a row loaded with type 5 is saved back as 2.
     */
    private void storeParameter(int i)
    {
        if(i == -1)
            return;
        int j = -1;
        if(genericTypeRadio.isSelected())
            j = 2;
        else
        if(negativeTypeRadio.isSelected())
            j = -7;
        else
        if(dateTypeRadio.isSelected())
            j = 91;
        else
        if(timeTypeRadio.isSelected())
            j = 92;
        else
        if(timestampTypeRadio.isSelected())
            j = 93;
        params[i].setType(j);
        params[i].setValue(buildCurrentValue());
    }

    /**
     * A null or empty value is shown as an empty literal. A value longer than one character that
     * starts and ends with a double quote is shown as a literal without the quotes, for example
     * "x" becomes x. Anything else, including a lone quote, is shown as an expression.
     */
    private void showValue(String s)
    {
        if(s == null || s.equals(""))
            s = "\"\"";
        if(s.length() > 1 && s.charAt(0) == '"' && s.endsWith("\""))
        {
            literalTextField.setEnabled(true);
            expressionTextField.setEnabled(false);
            literalRadio.setSelected(true);
            literalTextField.setText(s.substring(1, s.length() - 1));
            expressionTextField.setText("");
        } else
        {
            literalTextField.setEnabled(false);
            expressionTextField.setEnabled(true);
            expressionRadio.setSelected(true);
            expressionTextField.setText(s);
            literalTextField.setText("");
        }
    }

    /**
     * If storing throws, the error is shown, focus goes to the active value field and false is
     * returned.
     */
    private boolean commitRow(int i)
    {
        boolean stored;
        try
        {
            storeParameter(i);
            stored = true;
        }
        catch(Throwable throwable)
        {
            showError(throwable);
            JTextField jtextfield = literalRadio.isSelected() ? literalTextField : expressionTextField;
            jtextfield.requestFocus();
            stored = false;
        }
        return stored;
    }

    /**
     * selectedRow moves only after a successful commit. On failure the list is set back to
     * selectedRow, and any event this re-fires finds the index equal to selectedRow and does
     * nothing.
     */
    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        if(listselectionevent.getSource() == paramList.getList())
        {
            int i = paramList.getSelectedIndex();
            if(selectedRow != i)
            {
                if(commitRow(selectedRow))
                {
                    selectedRow = i;
                    showValue(params[i].getValue());
                    selectType(params[i].getType());
                } else
                {
                    paramList.setSelectedIndex(selectedRow);
                }
                updateEnabledState();
            }
        }
    }

    private JTextField literalTextField;
    private JTextField expressionTextField;
    private JRadioButton literalRadio;
    private JRadioButton expressionRadio;
    private JRadioButton defaultTypeRadio;
    private JRadioButton genericTypeRadio;
    private JRadioButton negativeTypeRadio;
    private JRadioButton dateTypeRadio;
    private JRadioButton timeTypeRadio;
    private JRadioButton timestampTypeRadio;
    private ListBox paramList;
    private int selectedRow;
    private DatabaseQuery query;
    private DataSourceController dataController;
    /**
     * Kept between loadPage calls and reused there when its length does not exceed the marker
     * count.
     */
    private QueryParameter params[];
    private int paramCount;
}

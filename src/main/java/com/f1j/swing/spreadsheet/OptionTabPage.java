package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.swing.Dialog;
import com.f1j.swing.tools.ToolPanel;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A tab of text import options of the dialog's query, by index: 0 the delimiters and 1 the text
 * qualifier of delimited text, 2 the start row and 3 the line limit of either text handler, and 4
 * the column positions of positional text, separated by commas. An edit goes to the handler at
 * once; the tab is off while the query has no handler of its kind.
 */
class OptionTabPage
    extends ToolPanel
    implements DocumentListener
{

    OptionTabPage(DataDialogHost datadialoghost, int rscId, int index)
    {
        host = datadialoghost;
        this.index = index;
        tip = ((Dialog)host).resources.getString(rscId);
        add(new JLabel(tip));
        add(field);
        field.getDocument().addDocumentListener(this);
    }

    /**
     * Shows the setting of the query's handler.
     */
    public void refresh()
    {
        Text text = getHandler();
        field.setEnabled(text != null);
        String s = "";
        if(text != null)
            switch(index)
            {
            case 0:
                s = ((DelimitedText)text).getDelimiters();
                break;
            case 1:
                s = String.valueOf(((DelimitedText)text).getTextQualifier());
                break;
            case 2:
                s = String.valueOf(text.getStartRow());
                break;
            case 3:
                s = String.valueOf(text.getLineLimit());
                break;
            default:
                int ai[] = ((PositionalText)text).getDataPositions();
                for(int i = 0; ai != null && i < ai.length; i++)
                    s = i == 0 ? String.valueOf(ai[i]) : s + "," + ai[i];
                break;
            }
        loading = true;
        field.setText(s);
        loading = false;
    }

    /**
     * The query's handler if it is of this tab's kind, else null.
     */
    private Text getHandler()
    {
        DataQuery query = ((DataSourceController)host.getController()).getDataQuery();
        Handler handler = query == null ? null : query.getDataHandler();
        if(index < 2 ? handler instanceof DelimitedText : index == 4 ? handler instanceof PositionalText : handler instanceof Text)
            return (Text)handler;
        return null;
    }

    /**
     * Text that doesn't read as the setting leaves the handler as it was.
     */
    private void apply()
    {
        Text text = getHandler();
        String s = field.getText().trim();
        if(loading || text == null)
            return;
        try
        {
            switch(index)
            {
            case 0:
                ((DelimitedText)text).setDelimiters(field.getText());
                break;
            case 1:
                if(s.length() == 1)
                    ((DelimitedText)text).setTextQualifier(s.charAt(0));
                break;
            case 2:
                text.setStartRow(Integer.parseInt(s));
                break;
            case 3:
                text.setLineLimit(Integer.parseInt(s));
                break;
            default:
                String as[] = s.split(",");
                int ai[] = new int[as.length];
                for(int i = 0; i < as.length; i++)
                    ai[i] = Integer.parseInt(as[i].trim());
                ((PositionalText)text).setDataPositions(ai);
                break;
            }
        }
        catch(NumberFormatException ignored) { }
    }

    public void insertUpdate(DocumentEvent e)
    {
        apply();
    }

    public void removeUpdate(DocumentEvent e)
    {
        apply();
    }

    public void changedUpdate(DocumentEvent e)
    {
    }

    private DataDialogHost host;
    private int index;
    private JTextField field = new JTextField(12);
    private boolean loading;
}

/*
 * Shows two check boxes, set from the given flags, in an application-modal dialog owned by the
 * view's window, so setVisible(true) returns only once the dialog is closed; getOptions then gives
 * the result.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The options of a data source: [0] refresh on open and [1] remove the source before the book is
 * saved. OK takes the boxes' state; Cancel keeps the flags it was given.
 */
class OptionsDialog
    extends JDialog
    implements ActionListener
{

    OptionsDialog(JBook view, boolean flags[])
    {
        // With no view, or a view that sits in no window, the dialog has no owner.
        super(view == null ? null : SwingUtilities.getWindowAncestor(view), "Options", ModalityType.APPLICATION_MODAL);
        // The flags need at least two entries; the array is kept as given, so Cancel returns the
        // very same one.
        options = flags;
        refreshBox = new JCheckBox("Refresh on open", flags[0]);
        removeBox = new JCheckBox("Remove source before save", flags[1]);
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(refreshBox);
        panel.add(removeBox);
        getContentPane().add(panel, "Center");
        panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        panel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        panel.add(cancelButton);
        getContentPane().add(panel, "South");
        pack();
        setLocationRelativeTo(view);
    }

    public void actionPerformed(ActionEvent e)
    {
        // OK builds a new array instead of writing into flags, so the caller's array keeps its old
        // values either way.
        if(e.getSource() == okButton)
            options = new boolean[] {
                refreshBox.isSelected(), removeBox.isSelected()
            };
        dispose();
    }

    /**
     * Example: given {true, false}, Cancel or closing returns that array unchanged.
     */
    public boolean[] getOptions()
    {
        return options;
    }

    private boolean options[];
    private JCheckBox refreshBox;
    private JCheckBox removeBox;
    private JButton okButton;
}

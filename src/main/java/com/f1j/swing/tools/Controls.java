package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The controls and strings of a format page, by resource id. A control is made on its
 * first request, in the type asked for, and added to the page; the page hears its events.
 */
public class Controls {

  private FormatPanel panel;
  private JPanel pane;
  private Adapter adapter;
  private Hashtable table = new Hashtable();

  Controls(FormatPanel panel, JPanel pane, Adapter adapter) {
    this.panel = panel;
    this.pane = pane;
    this.adapter = adapter;
  }

  /** The strings the pages read, and the captions of their controls */
  public String getString(int id) {
    switch (id) {
    case 96:	// font size label
      return "Size:";
    case 481:	// button that makes every setting undefined
      return "[undefined]";
    case 631:	// font page title
      return "Font";
    case 632:	// font preview text
      return "AaBbYyZz";
    case 633:	// undefined color entry
      return "[undefined]";
    case 652:	// font name label
      return "Font:";
    case 657:
      return "Bold";
    case 658:
      return "Italic";
    case 659:
      return "Strikeout";
    case 660:
      return "Underline";
    default:
      throw new IllegalArgumentException("no resource " + id);
    }
  }

  private JComponent add(int id, JComponent c) {
    table.put(Integer.valueOf(id), c);
    pane.add(c);
    return c;
  }

  public ListCombo getListCombo(int id) {
    ListCombo c = (ListCombo)table.get(Integer.valueOf(id));
    if (c == null) {
      // the font name and size lists come after their labels
      int label = (id == 654) ? 652 : (id == 656) ? 96 : 0;
      if (label != 0)
        add(label, new JLabel(getString(label)));
      c = (ListCombo)add(id, new ListCombo());
      c.getList().addListSelectionListener(panel);
    }
    return c;
  }

  public ColorCombo getColorCombo(int id) {
    ColorCombo c = (ColorCombo)table.get(Integer.valueOf(id));
    if (c == null) {
      c = (ColorCombo)add(id, new ColorCombo(adapter));
      c.addActionListener(panel);
    }
    return c;
  }

  public JTextField getTextField(int id) {
    JTextField c = (JTextField)table.get(Integer.valueOf(id));
    if (c == null)
      c = (JTextField)add(id, new JTextField());
    return c;
  }

  /** Returns a field that takes a number */
  public JTextField getEditField(int id) {
    JTextField c = (JTextField)table.get(Integer.valueOf(id));
    if (c == null)
      c = (JTextField)add(id, new NumberField());
    return c;
  }

  public TriStateCheckBox getCheckBox(int id) {
    TriStateCheckBox c = (TriStateCheckBox)table.get(Integer.valueOf(id));
    if (c == null) {
      c = (TriStateCheckBox)add(id, new TriStateCheckBox());
      c.setText(getString(id));
      c.addActionListener(panel);
    }
    return c;
  }

  public JButton getButton(int id) {
    JButton c = (JButton)table.get(Integer.valueOf(id));
    if (c == null) {
      c = (JButton)add(id, new JButton(getString(id)));
      c.addActionListener(panel);
    }
    return c;
  }

  /** Returns the control of that id; one not made yet is a label */
  public JComponent getControl(int id) {
    JComponent c = (JComponent)table.get(Integer.valueOf(id));
    if (c == null)
      c = add(id, new JLabel());
    return c;
  }
}

package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of the palette colors 0 to 70, shown as swatches, with an optional extra
 * entry that has its own text and value.
 */
public class ColorCombo
  extends JComboBox {

  private Adapter adapter;
  private String extraItemText;
  private int extraItemValue = -1;

  public ColorCombo(Adapter adapter) {
    this.adapter = adapter;
    for (int i = 0; i < 71; i++)
      addItem(Integer.valueOf(i));
    setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        final int v = (value == null) ? -1 : ((Integer)value).intValue();
        if (v == extraItemValue) {
          setText(extraItemText);
          setIcon(null);
        }
        else if (v >= 0) {
          setText(" ");
          setIcon(new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
              g.setColor(ColorCombo.this.adapter.getColor(v));
              g.fillRect(x, y, 40, 12);
              g.setColor(Color.black);
              g.drawRect(x, y, 39, 11);
            }
            public int getIconWidth() { return 40; }
            public int getIconHeight() { return 12; }
          });
        }
        return this;
      }
    });
  }

  /** Sets the text of the extra entry */
  public void setExtraItemText(String text) {
    extraItemText = text;
  }

  /** Sets the value of the extra entry; -1 removes it */
  public void setExtraItemValue(int value) {
    if (extraItemValue != -1)
      removeItem(Integer.valueOf(extraItemValue));
    extraItemValue = value;
    if (value != -1)
      insertItemAt(Integer.valueOf(value), 0);
  }

  /** Selects the entry of that value */
  public void setValue(int value) {
    setSelectedItem(Integer.valueOf(value));
  }

  /** The value of the selected entry, or -1 */
  public int getValue() {
    Object obj = getSelectedItem();
    return (obj == null) ? -1 : ((Integer)obj).intValue();
  }
}

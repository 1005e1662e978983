package com.f1j.swing.tools;

import com.seldelor.util.Group;
import com.seldelor.util.Locale;
import com.seldelor.util.StringComparator;
import com.seldelor.util.TextBuffer;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A scrolling list of items that can sort them. Items are selected by their text.
 */
public class ListCombo
  extends JScrollPane {

  private DefaultListModel model = new DefaultListModel();
  private JList list = new JList(model);

  private boolean sorted;
  private boolean sortIgnoreCase;
  private StringComparator comparator;
  private TextBuffer sortKey = new TextBuffer(), itemKey = new TextBuffer();

  public ListCombo() {
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setViewportView(list);
  }

  public JList getList() {
    return list;
  }

  /** Adds an item; when sorted it goes before the first item that compares greater */
  public void addItem(Object anItem) {
    if (sorted) {
      sortKey.setText((String)anItem);
      int countItems = model.getSize();
      for (int i = 0; i < countItems; i++) {
        itemKey.setText((String)model.getElementAt(i));
        if (comparator.compare(sortKey.chars, sortKey.length,
            itemKey.chars, itemKey.length, sortIgnoreCase) < 0) {
          model.insertElementAt(anItem, i);
          return;
        }
      }
    }
    model.addElement(anItem);
  }

  public void addItems(Object[] items) {
    for (int i = 0; i < items.length; i++)
      addItem(items[i]);
  }

  public void addItems(Vector items) {
    for (int i = 0; i < items.size(); i++)
      addItem(items.elementAt(i));
  }

  /** The index of the item equal to anItem, or -1 */
  public int indexOf(Object anItem) {
    return (anItem == null) ? -1 : model.indexOf(anItem);
  }

  public void removeItemAt(int index) {
    model.removeElementAt(index);
  }

  /** Selects the item with that text; when there is none, clears the selection and returns false */
  public boolean selectItem(String str) {
    int x = indexOf(str);
    if (x < 0) {
      list.clearSelection();
      return false;
    }
    list.setSelectedIndex(x);
    list.ensureIndexIsVisible(x);
    return true;
  }

  /** The text of the selected item, or null */
  public String getSelectedText() {
    Object obj = list.getSelectedValue();
    return (obj == null) ? null : obj.toString();
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    list.setEnabled(enabled);
  }

  /** Turns sorting on or off, comparing in the locale order of the group */
  public void setSorting(boolean enabled, boolean ignoreCase, Group aGroup) {
    sorted = enabled;
    sortIgnoreCase = ignoreCase;
    comparator = Locale.s_localeInfoFactory.getStringComparator(aGroup,
      aGroup.getFormatLocaleId(), aGroup.getUILocaleId());
  }
}

package com.f1j.swing.tools;

import javax.swing.DefaultListModel;

/**
 * A scrolling list whose items are also selected by their position.
 */
public class ListBox
  extends ListCombo {

  public void clear() {
    ((DefaultListModel)getList().getModel()).clear();
  }

  public int getItemCount() {
    return getList().getModel().getSize();
  }

  public int getSelectedIndex() {
    return getList().getSelectedIndex();
  }

  public void setSelectedIndex(int index) {
    getList().setSelectedIndex(index);
  }
}

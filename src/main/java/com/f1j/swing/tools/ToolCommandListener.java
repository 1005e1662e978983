package com.f1j.swing.tools;

import java.awt.Component;

/**
 * Receives the commands of tool bar items and supplies their state.
 */
public interface ToolCommandListener {

  /** Called when an item is used; arg is 0 for buttons and combo boxes. */
  public void commandPerformed(int command, int arg, Component source);

  /** Called by ToolBarPanel.updateButtons; the listener fills in the state of the item. */
  public void updateItem(ToolItemState state, Component item);
}

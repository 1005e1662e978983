package com.f1j.swing.tools;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The state of one tool bar item, filled in by a ToolCommandListener.
 */
public class ToolItemState {

  /** The command of the item */
  public int command;

  /** The text of the item; with index -2 the text of the edit field */
  public String text;

  public int mnemonic;

  public KeyStroke accelerator;

  public boolean enabled;

  public boolean visible;

  public boolean selected;

  public Icon icon;

  /** The selected list index; -2 means the edit field text with no list selection */
  public int index;
}

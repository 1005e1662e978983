package com.f1j.swing.tools;

import javax.swing.JPanel;

/**
 * A panel of controls with a tip that names it, as a tab or a dialog shows it.
 */
public class ToolPanel
  extends JPanel {

  /** The text that names the panel. */
  protected String tip;

  public String getTip() {
    return tip;
  }
}

package com.f1j.swing.tools;

/**
 * Shows the pages of a dialog by number and sets which of its buttons can be pressed.
 */
public interface PageController {

  /** Sets the Cancel, Back, Next and Finish buttons, in that order. */
  void setButtonsEnabled(boolean cancel, boolean back, boolean next, boolean finish);

  /** Shows the page of that number; a number with no page ends the dialog. */
  void showPage(int page);
}

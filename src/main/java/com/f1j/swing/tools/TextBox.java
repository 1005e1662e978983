package com.f1j.swing.tools;

import javax.swing.JTextArea;

/**
 * A text field of several lines.
 */
public class TextBox
  extends JTextArea {

  public TextBox() {
    super(5, 30);
    setLineWrap(true);
  }
}

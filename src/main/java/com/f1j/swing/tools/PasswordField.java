package com.f1j.swing.tools;

import javax.swing.JPasswordField;

/**
 * A text field that hides what is typed.
 */
public class PasswordField
  extends JPasswordField {

  public PasswordField(int columns) {
    super(columns);
  }
}

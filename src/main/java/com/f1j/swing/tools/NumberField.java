package com.f1j.swing.tools;

import javax.swing.JTextField;

/**
 * A text field holding a number.
 */
public class NumberField
  extends JTextField {

  /** Returns the number in the field */
  public double getDoubleValue() {
    return Double.parseDouble(getText().trim());
  }
}

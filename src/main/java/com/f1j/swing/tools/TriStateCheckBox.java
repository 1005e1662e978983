package com.f1j.swing.tools;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

/**
 * A check box with a third, undefined state (2), shown as not ticked. When the undefined state
 * is allowed, a click on a ticked box makes it undefined.
 */
public class TriStateCheckBox
  extends JCheckBox {

  /** 0 not ticked, 1 ticked, 2 undefined */
  private int state;
  private boolean undefinedAllowed;

  public void setState(int state) {
    super.setSelected(state == 1);
    this.state = state;
  }

  public void setSelected(boolean b) {
    setState(b ? 1 : 0);
  }

  /** True unless the box is undefined */
  public boolean hasValue() {
    return state != 2;
  }

  public void setUndefinedAllowed(boolean allowed) {
    undefinedAllowed = allowed;
  }

  /** A click goes from not ticked to ticked, then to undefined when allowed, then back */
  protected void fireActionPerformed(ActionEvent ae) {
    if (state == 1 && undefinedAllowed)
      state = 2;
    else if (state == 2)
      setState(0);
    else
      state = isSelected() ? 1 : 0;
    super.fireActionPerformed(ae);
  }
}

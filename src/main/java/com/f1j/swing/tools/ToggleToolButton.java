package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button capable of being used in a ToolBarPanel. You may add buttons of this type
 * to a ToolBarPanel using standard JToolbar methods.
 * <br><br>
 * The button creates its own disabled icons. Do not use setDisabledIcon. Call getDisabledIcon
 * to obtain a greyed out version of the icon set using the normal |setIcon| method.
 */
public class ToggleToolButton
  extends JToggleButton
  implements ActionListener {

  public int command;

  /** The listener notified when the button is pressed. */
  public ToolCommandListener listener;

  /**
   * These are built lazily from the current icon and dropped by setIcon.
   */
  Icon disabledIcon, disabledSelectedIcon;
	public ToolBarPanel toolBar;

  public ToggleToolButton(ToolBarPanel toolBar, ToolCommandListener listener, int command, String toolTip, Icon icon) {
  	this.toolBar = toolBar;
    this.listener = listener;
    this.command = command;
    setToolTipText(toolTip);
    setIcon(icon);
		addActionListener(this);
  }

  /**
   * Presses are ignored while no listener is set. The second argument is always 0.
   */
  public void actionPerformed(ActionEvent ae) {
    if (listener != null)
      listener.commandPerformed(command, 0, this);
  }

  public Icon getDisabledIcon() {
    if(disabledIcon == null) return disabledIcon = IconUtil.createDisabledIcon(this);
    return disabledIcon;
  }

  public Icon getDisabledSelectedIcon() {
    if(disabledSelectedIcon == null) return disabledSelectedIcon = IconUtil.createDisabledSelectedIcon(this);
    return disabledSelectedIcon;
  }

  /** Returns the common button size of the tool bar, or nothing when hidden */
  public Dimension getPreferredSize(){
    // A hidden button reports 0x0 so that it takes no room on the bar.
    if(isVisible()){
    	if(toolBar == null) return super.getPreferredSize();
    	else return toolBar.getButtonSize(this);
    }else return new Dimension(0,0);
  }

  /** Ignores the size of any other button on the toolbar */
  public Dimension getNaturalSize(){
    // getButtonSize calls this. Using this class's getPreferredSize here would call back into the
    // tool bar.
    return super.getPreferredSize();
  }

  /** When the icon changes, the cached disabled icons are dropped */
  public void setIcon(Icon i){
    // Icons are compared by identity, so setting the same icon object keeps the cached disabled
    // icons.
    if(i != getIcon()){
      disabledIcon = disabledSelectedIcon = null;
      super.setIcon(i);
    }
	}


}

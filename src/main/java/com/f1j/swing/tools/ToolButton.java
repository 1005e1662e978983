package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button capable of being used in a ToolBarPanel. You may add buttons of this type
 * to a ToolBarPanel using standard JToolbar methods.
 * <br><br>
 * The button creates its own disabled icons. Do not use setDisabledIcon. Call getDisabledIcon
 * to obtain a greyed out version of the icon set using the normal |setIcon| method.
 */
public class ToolButton
  extends JButton
	implements ActionListener {
	
  public int command;

  /** The listener notified when the button is pressed. */
  public ToolCommandListener listener;

  /**
   * These are created on first request from the current icon and cleared whenever setIcon changes
   * the icon.
   */
  Icon disabledIcon, disabledSelectedIcon;
	public ToolBarPanel toolBar;

  public ToolButton(ToolBarPanel toolBar, ToolCommandListener listener, int command, String toolTip, Icon icon) {
  	super();
  	this.toolBar = toolBar;
    this.listener = listener;
    this.command = command;
    setToolTipText(toolTip);
    setIcon(icon);
		addActionListener(this);
  }

  /**
   * Nothing happens without a listener. The command is always passed with 0 as the second
   * argument.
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
    // A hidden button asks for 0x0, so it takes no space on the bar.
    if(isVisible()){
    	if(toolBar == null) return super.getPreferredSize();
    	else return toolBar.getButtonSize(this);
    }else return new Dimension(0,0);
  }

  /** Ignores the size of any other button on the toolbar */
  public Dimension getNaturalSize(){
    // getButtonSize measures through this method. Calling this class's getPreferredSize instead
    // would loop back into the tool bar.
    return super.getPreferredSize();
  }


  /** When the icon changes, the cached disabled icons are dropped */
  public void setIcon(Icon i){
    // The comparison is by reference, so passing the same icon object keeps the cached disabled
    // icons.
    if(i != getIcon()){
      disabledIcon = disabledSelectedIcon = null;
      super.setIcon(i);
    }
	}

	

}

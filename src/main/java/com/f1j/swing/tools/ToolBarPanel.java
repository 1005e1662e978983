package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JToolBar;

/**
 * A tool bar that gives its tool buttons a common size and refreshes the
 * state of its items through a listener.
 * <br><br>
 * You can add your own items to a ToolBarPanel; use standard JToolbar methods to do this.
 */
public class ToolBarPanel
  extends JToolBar {

  /** The listener asked for the state of each item by updateButtons. */
  public ToolCommandListener listener;

  /** Largest natural button size, shared by all tool bars until the UI changes. */
  private static Dimension maxSize = new Dimension(0,0);

  /** Returns the largest natural size of the buttons other than the supplied one, or its own when there is none. */
  Dimension getButtonSize(Component suppliedButton){
    // The size is cached in a static field, so it is measured once for all tool bars and kept
    // until a dimension is zero. A bar whose only button is the asking one measures 0x0, so the
    // cache stays empty, is measured again on the next call, and the button keeps its own size.
    if(maxSize.height == 0 || maxSize.width == 0){
      int buttonCount = getComponentCount();
      Component c;
      Dimension d = null;
      while(buttonCount-- > 0){
        c = getComponent(buttonCount);
        if(c != suppliedButton){
          d = null;
          if(c instanceof ToolButton) d = ((ToolButton)c).getNaturalSize();
          else if(c instanceof ToggleToolButton) d = ((ToggleToolButton)c).getNaturalSize();
          if(d != null){
            if(d.width > maxSize.width) maxSize.width = d.width;
            if(d.height > maxSize.height) maxSize.height = d.height;
          }
        }
      } // end while
    }
    if(maxSize.height == 0 || maxSize.width == 0)
      return suppliedButton instanceof ToolButton ? ((ToolButton)suppliedButton).getNaturalSize() : ((ToggleToolButton)suppliedButton).getNaturalSize();
    // This returns the shared instance itself, so changing it changes the size of every button.
    return maxSize;
  }

  public void updateUI(){
    super.updateUI();
    // Clearing the cache makes the next layout measure the sizes of the new look and feel.
    if(maxSize != null) maxSize.width = maxSize.height = 0;
  }

  /** causes all the tool bar items to be reset by asking the listener,
   * if one has been set, for their state.
   */
  public void updateButtons(){
    if(listener == null) return;
    // One state object serves every item. Each field is reset before each call so that values do
    // not carry over from the previous item.
    ToolItemState ti = new ToolItemState();
    int buttonCount = getComponentCount();
    Component c;
    ToolButton tb;
    ToggleToolButton ttb;
    SortedComboBox cb;
    while(buttonCount-- > 0){
      c = getComponent(buttonCount);
      if(c instanceof ToolButton){
        tb = (ToolButton)c;
        ti.command = tb.command;
        ti.text = null;
        ti.mnemonic = 0;
        ti.accelerator = null;
        // Enabled starts false, so the listener must set it true or the item is disabled.
        ti.enabled = false;
        ti.visible = true;
        ti.icon = tb.getIcon();
        ti.index = 0;
        ti.selected = false;
        listener.updateItem(ti, tb);
        // Setters run only when the value differs, which avoids needless events and repaints.
        if(ti.enabled != tb.isEnabled()) tb.setEnabled(ti.enabled);
        if(ti.visible != tb.isVisible()) tb.setVisible(ti.visible);
        if(ti.icon != tb.getIcon()) tb.setIcon(ti.icon);
      }else if(c instanceof ToggleToolButton){
        ttb = (ToggleToolButton)c;
        ti.command = ttb.command;
        ti.text = null;
        ti.mnemonic = 0;
        ti.accelerator = null;
        ti.enabled = false;
        ti.visible = true;
        ti.icon = ttb.getIcon();
        ti.index = 0;
        ti.selected = false;
        listener.updateItem(ti, ttb);
        if(ti.enabled != ttb.isEnabled()) ttb.setEnabled(ti.enabled);
        if(ti.visible != ttb.isVisible()) ttb.setVisible(ti.visible);
        if(ti.icon != ttb.getIcon()) ttb.setIcon(ti.icon);
        if(ti.selected != ttb.isSelected()) ttb.setSelected(ti.selected);
      }else if(c instanceof SortedComboBox){
        cb = (SortedComboBox)c;
        ti.command = cb.command;
        Object obj = cb.getSelectedItem();
        ti.text = obj instanceof String ? (String)obj : null;
        ti.mnemonic = 0;
        ti.accelerator = null;
        ti.enabled = false;
        ti.visible = true;
        ti.icon = null;
        ti.index = cb.getSelectedIndex();
        ti.selected = false;
        listener.updateItem(ti, cb);
        if(ti.enabled != cb.isEnabled()) cb.setEnabled(ti.enabled);
        if(ti.visible != cb.isVisible()) cb.setVisible(ti.visible);
        // With index -2 the listener must also supply non-null text for the edit field.
        if(ti.index == -2){ // edit field -- no selection
          if( ! ti.text.equals((String)cb.getEditor().getItem())){
            // This clears the list selection without notifying the listener, and then puts the
            // text in the editor.
            cb.selectIndex(-1); // force it
            cb.getEditor().setItem(ti.text);
          }
        }
        else if(ti.index != cb.getSelectedIndex()) cb.selectIndex(ti.index);
      } // end if
    } // end while
  } // end sub


}

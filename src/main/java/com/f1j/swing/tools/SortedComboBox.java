package com.f1j.swing.tools;

import com.seldelor.util.Group;
import com.seldelor.util.Locale;
import com.seldelor.util.StringComparator;
import com.seldelor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

/**
  *	A combo box that can sort its items.
  * It notifies a listener of selections and edits.
  * It allows the selected item to be changed without firing an event.
  * It adds the ability to check if an item is in the combo box.
  * <br><br>
  * Use '-1' in a limited number of cases to show that you want to use the 
  * edit item rather than any item in the list. You can use [selectIndex(-1)]
  * to force this behaviour.
**/
public class SortedComboBox extends JComboBox {
	/** Identifier for the command */
	public int command;

	/** The listener notified of selections and edits. */
	public ToolCommandListener listener;

	private boolean sortIgnoreCase;
	private boolean sorted;
	
	private TextBuffer sortKey, itemKey;

	private StringComparator comparator;

	/** Used to prevent update events in certain circumstances */
	protected int suppressCount;
  /** The last edited item passed on to the listener */
  private Object lastItem;

	/**
	  *	This creates a <I>JComboBox</I> that does not sort its items
	**/
	public SortedComboBox(ToolCommandListener aListener, int aCommand, String toolTip) {
		super();
		listener = aListener;
		command = aCommand;
		sortIgnoreCase = true; // use this one as default
		sortKey = new TextBuffer();
		itemKey = new TextBuffer();
		setToolTipText(toolTip);
		addActionListener(this);
	}

	/**
	  *	Notify the listener of a selection or an edit
	**/
	public void actionPerformed(ActionEvent ae) {
		// While suppressCount is above zero nothing reaches the listener, so each begin must be
		// paired with an end.
		if (listener != null && suppressCount == 0){
      // an edit event for an unchanged item is not passed on
      if(ae.getSource() != this){
        // Events not sourced from the combo itself come from the editor. An edit that repeats the
        // last one is dropped, and the first edit always passes because lastItem starts null.
        Object newItem = this.getEditor().getItem();
        if(lastItem != null && (lastItem == newItem || lastItem.equals(newItem))) return;
        lastItem = newItem;
      }
      listener.commandPerformed(this.command, 0, this);
    }
	}

  /**
    *	Add an item to the box. This may insert the item into the list - it
    * is not necessarily appended to the list.
  **/
  public void addItem(Object anItem) {
    // Adding the first item to a JComboBox selects it and fires an action event, and the counter
    // keeps that from reaching the listener.
    suppressCount++;
    if (sorted) {
      // When sorted, items must be Strings or the cast throws.
      insertSorted((String)anItem);
    }else
      super.addItem(anItem);
    suppressCount--;
  }

  /**
    *	Add an array of items to the box. If the box is sorted, this may 
    * insert the items into the list at any position - they are not
    * necessarily appended to the list.
  **/
  public void addItems(Object[] items) {
    suppressCount++;
    if (items != null && items.length > 0) {
      for (int i = 0; i < items.length; i++)
        addItem(items[i]);
    }
    suppressCount--;
  }

  /**
   * The item goes before the first entry that compares greater, so equal items follow existing
   * ones. With "a" and "c" present, "b" is inserted at index 1. comparator is set only by
   * setSortOptions.
   */
  private void insertSorted(String anItem) {
    sortKey.setText(anItem);
    int countItems = this.getItemCount();
    int result;
    for (int i = 0; i < countItems; i++) {
      itemKey.setText((String)this.getItemAt(i));
      result = comparator.compare( sortKey.chars,
          sortKey.length, itemKey.chars, itemKey.length, sortIgnoreCase);
      if (result < 0) {
        this.insertItemAt(anItem, i);
        return;
      }
    }
    super.addItem(anItem);
  }

	/**
	  *	Suppresses listener notification until endUpdate is called
	**/
	public int beginUpdate() {
		// Calls nest. The return value is the new depth.
		return ++suppressCount;
	}

	/**
	 * This uses equals, so matching is case-sensitive even when sorting ignores case.
	 */
	public int indexOf(Object anItem) {
		if (anItem == null) {
			return -1;
		}
		int itemCount = this.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			if (anItem.equals(this.getItemAt(i)))
				return i;
		}
		return -1;
	}


	public Dimension getPreferredSize(){
		if(isVisible()) return super.getPreferredSize();
		else return new Dimension(0,0);
	}

	public String getEditedText(){
		Object obj = getEditor().getItem();
		if(obj instanceof String){
			String str = (String)obj;
			// An empty edit is reported as null, the same as a non-String item.
			if(str.length() < 1) return null;
			else return str;
		}else return null;
	}

  /**
    *	Ends a bach of updates allowing listeners to be informed
  **/
  public int endUpdate() {
    return --suppressCount;
  }

	/**
	  *	This sets the sort options for the combo box.
	**/
	public void setSortOptions(boolean ignoreCase, Group aGroup) {
		// aGroup must not be null.
		suppressCount++;
		int fmtLocale = aGroup.getFormatLocaleId();
		int uiLocale = aGroup.getUILocaleId();
		comparator = Locale.s_localeInfoFactory.getStringComparator( aGroup, fmtLocale, uiLocale);
		sortIgnoreCase = ignoreCase;
		suppressCount--;
	}

  /**
    *	This select an item in the combo box.
  **/
  public void selectIndex(int anIndex) {
    beginUpdate();
    setSelectedIndex(anIndex);
    endUpdate();
  }

  /**
    *	This sets the sort options for the combo box.
  **/
  public void setSorting(boolean enabled, boolean ignoreCase, Group aGroup) {
    suppressCount++;
    sorted = enabled;
    setSortOptions(ignoreCase, aGroup);
    suppressCount--;
  }

}

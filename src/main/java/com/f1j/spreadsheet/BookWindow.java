package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

/**
 * The window of a book: its place in twips (the edges it inherits), whether it is hidden or
 * iconic, and its sheet tabs: tabsMode 0 hides them, activeTab is the sheet shown, firstTab the
 * first tab in view, selectedTabs how many tabs are selected from the active one, and tabRatio
 * the width of the tab area in thousandths of the window. The view flags show the scroll bars
 * and tabs of the book's own format.
 */
public class BookWindow extends Insets2
{
	public boolean viewFlag0 = true;
	public boolean viewFlag4 = true;
	public boolean viewFlag5 = true;
	public boolean viewFlag6 = true;
	public boolean bookFlag1;
	public boolean bookFlag2;
	public boolean hidden;
	public boolean iconic;
	public int tabsMode = 1;
	public int activeTab;
	public int firstTab;
	public int selectedTabs = 1;
	public int tabRatio = 600;
	private BookImpl book;

	BookWindow(BookImpl book)
	{
		this.book = book;
	}

	/**
	* Keep the tab settings within the book's sheets.
	*/
	public void update()
	{
		int last = book.getSheetCount() - 1;
		activeTab = Math.max(0, Math.min(activeTab, last));
		firstTab = Math.max(0, Math.min(firstTab, activeTab));
		selectedTabs = Math.max(1, Math.min(selectedTabs, last + 1 - activeTab));
	}

	public boolean isSheetSelected(int sheetIndex)
	{
		return sheetIndex >= activeTab && sheetIndex < activeTab + selectedTabs;
	}
} // class BookWindow

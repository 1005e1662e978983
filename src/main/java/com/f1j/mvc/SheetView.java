package com.f1j.mvc;

import com.f1j.paint.DrawContext;
import com.f1j.spreadsheet.Book;

/**
 * The view of a sheet that a view container shows: the book it shows, its settings, the lock of
 * the book and the drawing contexts of its adapter.
 */
public abstract class SheetView
{
	/**
	 * True when a view repaints at once for each change, as a drag moves, rather than drawing the
	 * moved outline in XOR and repainting at the end.
	 */
	public static boolean immediateRepaint;

	/**
	 * True while the views are drawn as images (no live components), so an object opens its
	 * dialogs when it next gets a view.
	 */
	public static boolean imageMode;

	protected Adapter adapter;
	protected ViewSettings settings = new ViewSettings();

	protected SheetView(Adapter adapter)
	{
		this.adapter = adapter;
	}

	public abstract Book getBook();

	/**
	 * Return the text of a tooltip for a point of the view in pixels, null for none.
	 */
	public abstract String getToolTipText(int x, int y);

	public ViewSettings getSettings()
	{
		return settings;
	}

	/**
	 * Tell the user of an error.
	 */
	public void showError(Exception e)
	{
		adapter.showError(e);
	}

	/**
	 * Return a drawing context on the view's component; give it back with releaseDrawContext.
	 */
	public DrawContext getDrawContext()
	{
		return adapter.getDrawContext();
	}

	public void releaseDrawContext(DrawContext dc)
	{
		adapter.release(dc);
	}

	/**
	 * Release every hold this thread has on the book's lock.
	 * @return the number of holds, which rewindLock takes again
	 */
	public int unwindLock()
	{
		int count = 0;
		while (adapter.getGroup().isCurrentThreadOwner())
		{
			adapter.getGroup().unlock();
			count++;
		}
		return count;
	}

	public void rewindLock(int count)
	{
		for (int i = 0; i < count; i++)
		{
			adapter.getGroup().getLock();
		}
	}
}

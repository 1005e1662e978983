package com.f1j.awt;

import com.f1j.paint.DrawContext;
import com.f1j.paint.Palette;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The AWT side of a view adapter: the container of the view, its colours and
 * its drawing contexts.
 */
public abstract class Adapter extends com.f1j.mvc.Adapter implements Runnable
{
	/**
	 * The component that shows the view.
	 */
	public java.awt.Container container;

	/**
	 * The child component that repaints the view when there is no event queue.
	 */
	public UpdateGUIComponent guiComponent;

	/**
	 * The event posted to run this adapter on the event thread.
	 */
	public UpdateEvent updateEvent;

	private Color[] colors;

	/**
	 * Runs the pending updates and repaints of the views.
	 */
	public abstract void run();

	/**
	 * Returns the palette of the book.
	 */
	public abstract Palette getPalette();

	/**
	 * Builds the colour table from the book's palette.
	 */
	public void initColors()
	{
		Palette palette = getPalette();
		if (colors == null)
		{
			colors = new Color[71]; // the palette's indices 0 to 70
		}
		for (int i = 0; i < colors.length; i++)
		{
			colors[i] = new Color(palette.colorOf(i));
		}
	}

	/**
	 * Returns the AWT colour of a palette index.
	 */
	public Color getColor(int index)
	{
		return colors[index];
	}

	/**
	 * Returns a drawing context on a Graphics of a component. When owned is
	 * true, releasing the context disposes the Graphics.
	 */
	public DrawContext getDC(Component component, Graphics g, boolean owned)
	{
		return AwtFactory.getInstance().acquireContext(component, g, this, owned, getGroup());
	}

	/**
	 * Returns a drawing context on a Graphics of a component for an adapter.
	 */
	public DrawContext getDC(Component component, Graphics g, com.f1j.mvc.Adapter adapter, boolean owned)
	{
		return AwtFactory.getInstance().acquireContext(component, g, adapter, owned, getGroup());
	}

	/**
	 * Returns a drawing context that owns a Graphics made by the caller, for
	 * example one of an offscreen image. The container gives the screen.
	 */
	public DrawContext getDC(Graphics g)
	{
		return getDC(container, g, true);
	}

	public void setCursor(int id)
	{
		container.setCursor(java.awt.Cursor.getPredefinedCursor(id == 1003 ? java.awt.Cursor.MOVE_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Posts an update that runs this adapter on the event thread.
	 */
	public void requestRepaint()
	{
		if (container == null)
		{
			return;
		}
		if (updateEvent == null && guiComponent == null)
		{
			AwtFactory.getInstance().attachUpdate(this);
		}
		AwtFactory.getInstance().requestRepaint(this);
	}

	public DrawContext getDrawContext()
	{
		return getDC(container, container.getGraphics(), true);
	}

	/**
	 * Gives a drawing context back for reuse.
	 */
	public void release(DrawContext dc)
	{
		AwtFactory.getInstance().releaseContext(dc);
	}
}

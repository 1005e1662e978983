package com.f1j.swing;

import com.f1j.paint.BoundsSink;
import com.f1j.spreadsheet.BaseControl;
import com.seldelor.util.F1Exception;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * What the Swing controls of sheet objects share: their bounds, cut to the part of the view they
 * show in, the view data (the control object of the sheet), and telling that object of a click.
 */
public class CtrlBase
{
	private ControlPeer peer;
	private Object viewData;
	/** The visible part of the control, in its own coordinates; null for all of it. */
	private Rectangle clip;

	public CtrlBase(ControlPeer peer)
	{
		this.peer = peer;
	}

	private Component component()
	{
		return (Component) peer.getThis();
	}

	/**
	 * The control was clicked: its object takes the state the control shows now.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (viewData instanceof BaseControl)
		{
			try
			{
				((BaseControl) viewData).setSelected(((AbstractButton) component()).isSelected());
			}
			catch (F1Exception e)
			{
				// the object keeps its state, and the control shows it again
				AbstractButton button = (AbstractButton) component();
				button.setSelected(!button.isSelected());
			}
		}
	}

	public void getBounds(BoundsSink b)
	{
		Component c = component();
		b.setBounds(c.getX(), c.getY(), c.getWidth(), c.getHeight());
	}

	public Object getViewData()
	{
		return viewData;
	}

	public void setViewData(Object data)
	{
		viewData = data;
	}

	/**
	 * Paints the visible part of the control.
	 */
	public void paint(Graphics g)
	{
		if (clip != null)
		{
			g.clipRect(clip.x, clip.y, clip.width, clip.height);
		}
		peer.superPaint(g);
	}

	public void processMouseEvent(MouseEvent me)
	{
		peer.superProcessMouseEvent(me);
	}

	/**
	 * Takes the control out of the component that shows it.
	 */
	public void remove()
	{
		Component c = component();
		if (c.getParent() != null)
		{
			c.getParent().remove(c);
		}
	}

	/**
	 * Places the control; only the clip box (in the same coordinates) of it is visible.
	 */
	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH)
	{
		component().setBounds(x, y, width, height);
		clip = new Rectangle(clipX - x, clipY - y, clipW, clipH);
	}
}

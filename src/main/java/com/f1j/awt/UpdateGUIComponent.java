/*
 * A 1x1 component that runs its adapter when painted, or runs the adapter of any UpdateEvent it
 * processes.
 */
package com.f1j.awt;

import java.awt.AWTEvent;
import java.awt.Graphics;

public class UpdateGUIComponent extends java.awt.Component
{
	public static final long serialVersionUID = 1L;

	transient Adapter adapter;

	UpdateGUIComponent(Adapter adapter)
	{
		this.adapter = adapter;
		setSize(1, 1);
		// A mask of -1 enables every event type.
		enableEvents(-1L);
	}

	public boolean isShowing()
	{
		return true;
	}

	public void paint(Graphics g)
	{
		adapter.run();
	}

	public void processEvent(AWTEvent event)
	{
		if (event instanceof UpdateEvent)
		{
			((UpdateEvent)event).adapter.run();
		}
	}

	public void update(Graphics g)
	{
		paint(g);
	}
}

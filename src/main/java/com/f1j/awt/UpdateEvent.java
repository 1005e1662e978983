/*
 * An AWT event that carries an Adapter for UpdateGUIComponent to run.
 */
package com.f1j.awt;

import java.awt.AWTEvent;

public class UpdateEvent extends AWTEvent
{
	public static final long serialVersionUID = 1L;

	transient Adapter adapter;

	UpdateEvent(java.awt.Component component, Adapter adapter)
	{
		super(component, 14344);
		this.adapter = adapter;
	}
}

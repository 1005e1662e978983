package com.f1j.awt;

import com.f1j.mvc.SheetView;
import com.f1j.ui.ComponentHandle;

import java.awt.event.MouseEvent;

/**
 * This interface allows objects to proxy for actual AWT components.
 */
public interface MouseDelegate
{
	/**
	 * This method sends a mouse event to the AWT super class.
	 */
	public void superProcessMouseEvent(MouseEvent e);

	/**
	 * Gives us a reference to the component that the subclass is ultimately
	 * wrapping.
	 */
	public ComponentHandle getThis();

	/**
	 * Gives us a reference to the SheetView that we are being delegated for.
	 */
	public SheetView getView();
}

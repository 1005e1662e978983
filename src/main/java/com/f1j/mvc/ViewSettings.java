package com.f1j.mvc;

/**
 * How a view lets the mouse work on it: dragDropEnabled lets a selected range be moved by its
 * border; invertOnDrag shows a header size being dragged as an inverted line and applies it at
 * the end, instead of applying it at every move.
 */
public class ViewSettings
{
	public boolean dragDropEnabled = true;
	public boolean invertOnDrag = true;

	public boolean isInvertOnDrag()
	{
		return invertOnDrag;
	}
}

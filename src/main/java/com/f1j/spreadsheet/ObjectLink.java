package com.f1j.spreadsheet;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.Insets2;
import com.f1j.ui.ComponentHandle;

/**
 * An object as one view shows it: its box in the view's pixels and the platform component made
 * for it, if any (then the view data is the component's). The links of an object are chained
 * through nextLink.
 */
public class ObjectLink implements ComponentHandle
{
	public ObjectLink nextLink;
	/** The view that shows the object; null while printing. */
	public View view;
	public ComponentHandle component;
	public Insets2 bounds = new Insets2();
	private Object viewData;

	/**
	* Set the box from its edges; a platform component of the object takes it.
	*/
	public void setBounds(int left, int top, int right, int bottom)
	{
		bounds.set(left, top, right, bottom);
		if (component instanceof java.awt.Component)
			((java.awt.Component) component).setBounds(left, top, right - left, bottom - top);
	}

	/**
	* Return the box as an origin and a size.
	*/
	public BoundsSink getBounds()
	{
		BoundsSink b = new BoundsSink();
		b.setBounds(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
		return b;
	}

	public Object getViewData()
	{
		return component != null ? component.getViewData() : viewData;
	}

	public void setViewData(Object data)
	{
		if (component != null)
			component.setViewData(data);
		else
			viewData = data;
	}
} // class ObjectLink

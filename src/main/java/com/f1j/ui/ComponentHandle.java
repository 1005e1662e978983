package com.f1j.ui;

/**
 * A platform component that stands for an object of a sheet. The view data is what the view
 * keeps with the component, such as the object it shows.
 */
public interface ComponentHandle
{
	Object getViewData();

	void setViewData(Object data);
}

package com.f1j.mvc;

import com.seldelor.util.Group;

/**
 * The link between a view and the book it shows. The platform side of a
 * view extends this class.
 */
public abstract class Adapter
{
	/**
	 * The group of the book this adapter shows.
	 */
	protected Group group;

	/**
	 * Returns the group of the book this adapter shows.
	 */
	public Group getGroup()
	{
		return group;
	}

	/**
	 * Returns the locale id of the user interface.
	 */
	public int getUILocale()
	{
		return group.getUILocaleId();
	}
}

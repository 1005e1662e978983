package com.seldelor.util;

/**
 * An object kept in an indexed list, with a mark for mark-and-sweep collection.
 */
public class ObjBase extends Obj
{
	private int index;
	private boolean used;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	* Mark this object as in use until the marks are next cleared.
	*/
	public void markUsed()
	{
		used = true;
	}

	public boolean isUsed()
	{
		return used;
	}

	void clearMark()
	{
		used = false;
	}
} // class ObjBase

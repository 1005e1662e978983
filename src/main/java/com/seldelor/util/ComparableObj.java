package com.seldelor.util;

/**
 * An object that can be compared with another of its class.
 */
public abstract class ComparableObj extends ObjBase
{
	/**
	* Return 0 when the two objects are equal.
	*/
	public abstract int compare(Obj o);
} // class ComparableObj

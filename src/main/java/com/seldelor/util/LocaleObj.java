package com.seldelor.util;

/**
* An object kept in a Group's LocaleObjTable, found by its type, resource id and locale id.
*/
public interface LocaleObj
{
	public int getLocaleObjType();

	public int getResourceId();

	public int getLocaleId();
} // interface LocaleObj

package com.seldelor.util;

/**
* A small list of locale objects searched by key.
*/
public class LocaleObjTable
{
	private LocaleObj[] items;
	private int count;

	public LocaleObjTable(int capacity)
	{
		items = new LocaleObj[capacity];
	}

	public void add(LocaleObj obj)
	{
		if (count == items.length)
			items = java.util.Arrays.copyOf(items, 2 * count + 1);
		items[count++] = obj;
	}

	/**
	* Return the object with the given key, or null.
	*/
	public LocaleObj find(int objType, int resId, int lcid)
	{
		for (int i = 0; i < count; i++)
		{
			LocaleObj obj = items[i];
			if (obj.getLocaleObjType() == objType && obj.getResourceId() == resId && obj.getLocaleId() == lcid)
				return obj;
		}
		return null;
	}
} // class LocaleObjTable

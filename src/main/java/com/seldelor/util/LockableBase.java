package com.seldelor.util;

/**
 * A growable list of objects (count items in use), which can also be shared by several observers:
 * refCount counts the attached ones.
 */
public class LockableBase extends Obj
{
	public int count;
	public Obj[] items = new Obj[8];
	protected int refCount;
	private Object[] observers = new Object[4];

	/**
	* Append an object.
	*/
	public void add(Obj o)
	{
		if (count == items.length)
			items = java.util.Arrays.copyOf(items, 2 * count + 1);
		items[count++] = o;
	}

	/**
	* Return the index of an object, or -1.
	*/
	public int indexOf(Object o)
	{
		for (int i = 0; i < count; i++)
		{
			if (items[i] == o)
				return i;
		}
		return -1;
	}

	/**
	* Return the object at an index, or null at or past the end.
	*/
	public Object get(int index)
	{
		return index < count ? items[index] : null;
	}

	/**
	* Insert n null entries at an index; the entries from there on move up.
	*/
	public void insertAt(int index, int n)
	{
		int old = count;
		resize(count + n, true);
		System.arraycopy(items, index, items, index + n, old - index);
		java.util.Arrays.fill(items, index, index + n, null);
	}

	/**
	* Remove n entries from an index; the entries after them move down.
	*/
	public void remove(int index, int n)
	{
		System.arraycopy(items, index + n, items, index, count - index - n);
		java.util.Arrays.fill(items, count - n, count, null);
		count -= n;
	}

	/**
	* Give back the room of the array past the entries in use.
	*/
	public void shrink()
	{
		items = java.util.Arrays.copyOf(items, count);
	}

	public void clear()
	{
		java.util.Arrays.fill(items, 0, count, null);
		count = 0;
	}

	/**
	* Set the number of entries; new entries are null. keep false drops the old entries first.
	*/
	public void resize(int n, boolean keep)
	{
		if (!keep)
			clear();
		if (n > items.length)
			items = java.util.Arrays.copyOf(items, n);
		if (n < count)
			java.util.Arrays.fill(items, n, count, null);
		count = n;
	}

	/**
	* Add an observer.
	*/
	public void attach(Object observer)
	{
		if (refCount == observers.length)
			observers = java.util.Arrays.copyOf(observers, 2 * refCount);
		observers[refCount++] = observer;
	}

	/**
	* Remove an observer; one that is not attached is ignored.
	*/
	public void detach(Object observer)
	{
		for (int i = 0; i < refCount; i++)
		{
			if (observers[i] == observer)
			{
				System.arraycopy(observers, i + 1, observers, i, --refCount - i);
				observers[refCount] = null;
				return;
			}
		}
	}
} // class LockableBase

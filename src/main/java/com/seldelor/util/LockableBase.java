package com.seldelor.util;

/**
 * Base of objects that are shared by several observers; refCount counts the attached ones.
 */
public class LockableBase extends Obj
{
	protected int refCount;
	private Object[] observers = new Object[4];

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

package com.seldelor.util;

/**
 * A list of ObjBase entries collected by mark and sweep: clearMarks, mark the entries in use,
 * then removeUnmarked. Each entry's index is kept equal to its position.
 */
public class ObjVector extends ObjList
{
	/**
	* Clear the marks of all entries.
	*/
	public void clearMarks()
	{
		for (int i = 0; i < count; i++)
			((ObjBase) items[i]).clearMark();
	}

	/**
	* Remove the unmarked entries from index from on, and renumber the rest.
	*/
	public void removeUnmarked(int from)
	{
		int to = from;
		for (int i = from; i < count; i++)
		{
			ObjBase o = (ObjBase) items[i];
			if (o.isUsed())
			{
				o.setIndex(to);
				items[to++] = o;
			}
		}
		resize(to, true);
	}

	/**
	* Number the marked entries from index from on consecutively, starting at from, keeping every
	* entry in its place; a file writer numbers only what it writes.
	*/
	public void resetFrom(int from)
	{
		int to = from;
		for (int i = from; i < count; i++)
		{
			ObjBase o = (ObjBase) items[i];
			if (o.isUsed())
				o.setIndex(to++);
		}
	}
} // class ObjVector

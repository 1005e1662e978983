package com.f1j.util.pvt;

import com.seldelor.util.Group;
import com.seldelor.util.RscBase;

/**
* The string resources of the engine. Only English resources exist, so every UI locale gets them.
*/
public class Resources extends RscBase
{
	private static final Resources english = new Resources();

	public static RscBase getResources(Group group, int uiLcid)
	{
		return english;
	}

	public String getString(int id)
	{
		switch (id)
		{
		case 38:	// default number format
			return "General";
		case 39:	// default date format
			return "m/d/yy";
		case 166:	// group description
			return "Engine group";
		default:
			throw new IllegalArgumentException("no resource " + id);
		}
	}
} // class Resources

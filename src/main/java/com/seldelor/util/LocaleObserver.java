package com.seldelor.util;

/**
* An object registered with a Group, told which group it now belongs to (null when it leaves).
*/
public interface LocaleObserver
{
	public void setGroup(Group group);
} // interface LocaleObserver

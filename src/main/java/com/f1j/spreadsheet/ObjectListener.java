package com.f1j.spreadsheet;

/**
 * Told of each object that leaves a sheet or a group.
 */
public interface ObjectListener
{
	void objectRemoved(GRObject object);
} // interface ObjectListener

package com.f1j.spreadsheet;

/**
 * Told before a reference fix-up changes something, so that the change can be undone.
 */
public interface FixupListener
{
	/**
	* The formula held by owner (a cell, a defined name, a book formula or a formula container)
	* is about to be replaced by formula.
	*/
	void formulaChanging(Object owner, Formula formula);

	/**
	* The object (a drawing object, a referenced book or a sheet range) is about to change.
	*/
	void objectChanging(Object object);
} // interface FixupListener

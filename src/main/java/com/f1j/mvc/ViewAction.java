package com.f1j.mvc;

/**
 * An edit command of a view (cut, copy, paste, clear) that an object of the sheet may take.
 */
public interface ViewAction
{
}

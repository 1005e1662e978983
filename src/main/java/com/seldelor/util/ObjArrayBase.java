package com.seldelor.util;

/**
 * A growable array of objects: count items in use.
 */
public class ObjArrayBase extends LockableBase
{
} // class ObjArrayBase

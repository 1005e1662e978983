package com.seldelor.util;

/**
 * Base of the objects a book owns beside its cells, such as data sources.
 */
public class BaseObject extends Obj
{
} // class BaseObject

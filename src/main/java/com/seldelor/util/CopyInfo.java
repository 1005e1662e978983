package com.seldelor.util;

/**
 * Context handed through a copy of objects from one owner to another.
 */
public class CopyInfo
{
} // class CopyInfo

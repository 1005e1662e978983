package com.seldelor.util;

/**
 * Scratch space an evaluator keeps for its work.
 */
public class WorkBuffer
{
} // class WorkBuffer

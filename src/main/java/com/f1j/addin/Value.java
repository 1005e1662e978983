package com.f1j.addin;

/**
 * An argument value handed to an add-in function through FuncContext.getArgument.
 */
public interface Value {
}

package com.f1j.addin;

/**
 * The calling convention of an add-in function: it reads its arguments and writes its result
 * through the context the evaluator hands it.
 */
public interface FuncContext {
    /**
     * The argument at index, counted from the first argument.
     */
    Value getArgument(int index);

    int getArgumentCount();

    void setReturnValue(double value);

    void setReturnValue(String value);

    void setReturnValue(StringBuffer value);

    /**
     * Returns an error value by its code.
     */
    void setReturnValue(short error);

    void setReturnValue(boolean value);
}

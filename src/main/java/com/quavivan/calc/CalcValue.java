package com.quavivan.calc;

/**
 * A value the engine hands out from evaluate and getValue; an Operand.
 */
public interface CalcValue {
}

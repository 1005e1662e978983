package com.quavivan.calc;

/**
 * Tables shared by the statistical functions.
 */
class DistributionFuncs {

    /**
     * n! for n from 0 to 100.
     */
    static final double[] factorials = new double[101];

    static {
        double f = 1.0;
        factorials[0] = 1.0;
        for (int n = 1; n < factorials.length; n++) {
            f *= n;
            factorials[n] = f;
        }
    }
}

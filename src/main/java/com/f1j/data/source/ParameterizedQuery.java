package com.f1j.data.source;

/**
 * Reads and sets the input parameters of a source's query by index; JDBC answers these calls from
 * its first query.
 */
public interface ParameterizedQuery {
    public abstract int getParameterType(int i);

    public abstract String getParameterValue(int i);

    public abstract int getParametersCount();

    public abstract void setParameter(int i, int j, String s);
}

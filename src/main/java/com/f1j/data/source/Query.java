package com.f1j.data.source;

/**
 * Connection settings packed into one string, plus the query text; JDBC joins and splits the
 * settings on ';'.
 */
public interface Query {
    public abstract String getConnectionParameters();

    public abstract String getQuery();

    public abstract void setConnectionParameters(String s);

    public abstract void setQuery(String s);
}

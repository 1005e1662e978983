package com.f1j.data.query;

/**
 * A query that runs SQL, or calls a stored procedure, on a database source.
 */
public interface DatabaseQuery {
  public short getFetchSize();

  public DatabaseQueryParamCollection getParameterCollection();

  public String getQuery();

  public boolean isQueryStoredProcedure();

  public void setQuery(String query, boolean isStoredProcedure);
}

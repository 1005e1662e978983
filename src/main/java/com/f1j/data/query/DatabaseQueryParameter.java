package com.f1j.data.query;

/**
 * A parameter of a database query: its 0-based index, name, java.sql.Types type and, for an
 * input parameter, the formula text that gives its value.
 */
public interface DatabaseQueryParameter {
  public int getIndex();

  public String getName();

  public int getType();

  public String getValue();

  public boolean isInputParameter();

  public boolean isOutputParameter();
}

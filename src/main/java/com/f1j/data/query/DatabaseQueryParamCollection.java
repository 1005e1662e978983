package com.f1j.data.query;

import com.seldelor.util.F1Exception;

/**
 * The parameters of a database query by index: any number of input parameters and at most one
 * output parameter.
 */
public interface DatabaseQueryParamCollection {
  public void addInputParameter(int index, int sqlType, String value);

  public void addInputParameter(int index, int sqlType, String value, String name);

  public DatabaseQueryParameter[] get() throws F1Exception;

  public int getInputParameterCount();

  public DatabaseQueryParameter getOutputParameter();

  public DatabaseQueryParameter getParameter(int index);

  public boolean isContainsInputParameters();

  public boolean isContainsOutputParameter();

  public void removeParameter(int index);
}

/*
 * Holds one query parameter's index, SQL type, value and name, with flag bits that tell input from
 * output.
 */
package com.f1j.data.query;

/**
* A DatabaseQueryParameterImpl object is used to hold
* a database stored procedure or parametrized SQL type information.
*/


public class DatabaseQueryParameterImpl implements DatabaseQueryParameter {
  protected int index;
  protected int type;
  protected String name;
  protected String value;
  protected int flags;

  public DatabaseQueryParameterImpl(int index,int type,int flags,String value,String name){
    this.index = index;
    this.type = type;
    this.name = name;
    this.value = value;
    this.flags = flags;
  }

  public int getIndex(){
    return index;
  }

  public String getName(){
    return name;
  }

  public int getType(){
    return type;
  }

  public String getValue(){
    return value;
  }

  /**
   * Bit 1 marks input and bit 2 marks output; both tests read the same flags, so flags of 3 would
   * report both.
   */
  public boolean isInputParameter(){
    return ((flags & 1) == 0) ? false : true;
  }

  public boolean isOutputParameter(){
    return ((flags & 2) == 0) ? false : true;
  }
}

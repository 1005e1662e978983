/*
 * Stores query parameters in a Hashtable keyed by their 0-based index, so adding at an index
 * already in use replaces the older entry. Input parameters carry a value and flag 1, and an
 * output parameter has no value and flag 2. Lookups scan the table in hash order, while get()
 * places entries into an array by their index.
 */
package com.f1j.data.query;

import com.seldelor.util.F1Exception;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* A DatabaseQueryParamMap
* is where <code>DatabaseQueryParameter</code>s are
* stored.
* DatabaseQueryParamMap does not sort the parameters
* in any particular order.
*/


public class DatabaseQueryParamMap implements DatabaseQueryParamCollection {

  DatabaseQueryParamMap(){
    parameters = new Hashtable();
  }

  public void addInputParameter(int index, int sqlType, String value){
    addInputParameter(index,sqlType,value,null);
  }


  public void addInputParameter(int index, int sqlType, String value
      , String name){
    putParameter(index,sqlType,1,value,name); // 1: input parameter flag
  }


  protected void putParameter(int index, int sqlType, int flags, String value, String name){
    // Negative indices are ignored without any error.
    if(index<0) return;
    Integer key = new Integer(index);
    DatabaseQueryParameterImpl p =
            new DatabaseQueryParameterImpl(key, sqlType, flags,value,name);
    // Any entry already at this index, input or output, is replaced by the new one.
    if(parameters.containsKey(key))
      parameters.remove(key);
    parameters.put(key,p);
  }


  /**
   * Removes only the first output parameter met while enumerating, then stops.
   */
  public void clearOutputParameterInfo(){
    Enumeration keys = parameters.keys();
    Object k = null;
    while(keys.hasMoreElements()){
      k = keys.nextElement();
      DatabaseQueryParameter aux = (DatabaseQueryParameter)parameters.get(k);
      if(aux.isOutputParameter()){
        parameters.remove(k);
        break;
      }
    }
  }

  /**
   * Each parameter goes into the slot of its own index, so indices must run from 0 to size-1. With
   * keys 0 and 2, the array has length 2 and index 2 raises F1Exception 46. An empty map yields
   * null rather than an empty array.
   */
  public DatabaseQueryParameter[] get() throws F1Exception{
    DatabaseQueryParameter[] pp = new DatabaseQueryParameter[parameters.size()];
    Enumeration pars = parameters.elements();
    DatabaseQueryParameter aux;
    while(pars.hasMoreElements()){
      aux = (DatabaseQueryParameter)pars.nextElement();
      int index = aux.getIndex();
      if(index >= pp.length){
        throw new F1Exception((short)46);
      }
      pp[index] = aux;
    }
    return (pp.length > 0) ? pp : null;
  }


  public int getInputParameterCount(){
    int count = 0;
    Enumeration keys = parameters.keys();
    while(keys.hasMoreElements()){
      DatabaseQueryParameter p = (DatabaseQueryParameter)parameters.get(keys.nextElement());
      count = p.isInputParameter() ? ++count : count;
    }
    return count;
  }

  public DatabaseQueryParameter getOutputParameter(){
    DatabaseQueryParameter ret = null;
    Enumeration keys = parameters.keys();
    DatabaseQueryParameter aux;
    while(keys.hasMoreElements()){
      aux = (DatabaseQueryParameter)parameters.get(keys.nextElement());
      if(aux.isOutputParameter()) {
        ret = aux;
        break;
      }
    }
    return ret;
  }

  public DatabaseQueryParameter getParameter(int index){
    return (DatabaseQueryParameter)parameters.get(new Integer(index));
  }

  public boolean isContainsInputParameters(){
    boolean ret = false;
    Enumeration pars = parameters.keys();
    DatabaseQueryParameter aux;
    while(pars.hasMoreElements()){
      aux = (DatabaseQueryParameter)parameters.get(pars.nextElement());
      if(aux.isInputParameter()){
        ret = true;
        break;
      }
    }
    return ret;
  }

  public boolean isContainsOutputParameter(){
      return (getOutputParameter() == null) ? false : true;
  }

  public void removeParameter(int index){
    parameters.remove(new Integer(index));
  }

  public void setOutputParameterInfo(int index, int sqlType) {
    setOutputParameterInfo(index,sqlType,null);
  }

  public void setOutputParameterInfo(int index, int sqlType, String name){
    // Clearing first means a new output parameter takes the place of the previous one rather than
    // sitting beside it.
    clearOutputParameterInfo();
    putParameter(index,sqlType,2,null,name); // 2: output parameter flag
  }

  protected Hashtable parameters;
}

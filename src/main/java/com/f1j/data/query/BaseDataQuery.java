package com.f1j.data.query;

import com.f1j.data.DataQueryCollectionImpl;
import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.ResultSet;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Mapper;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjArray;
import com.seldelor.util.ReflectUtil;

/**
 * BaseDataQuery is the base class for all types
 * of data query objects.  It manages the
 * list of listeners and the list of data format handlers.
 *
 */

public abstract class BaseDataQuery extends Obj implements DataQuery {
  public BaseDataQuery(String name, Source dataSource)
      throws F1Exception {
    // The source is checked before anything else because the name check below needs its query
    // collection.
    if (dataSource == null) {
      throw new F1Exception((short) 2);
    }
    DataQueryCollectionImpl coll = (DataQueryCollectionImpl) dataSource.getDataQueryCollection();
    // Rejects a name already in use in this source's query collection.
    coll.checkName(name);

    this.name = name;
    this.source = dataSource;
    this.handlerType = Handler.kInvalid; // no handler selected
    enableRefreshOnFileOpen = false;
    refreshIndex = -1; // use -1 to mark not used since 0 is valid
    this.listeners = new ObjArray(256);

    // The array is indexed by handler type. Slot 1 is never filled, so type 1 yields a null
    // handler.
    this.handlers = new Handler[5];
    for (int i = 0; i < handlers.length; ++i) {
      handlers[i] = null;
    }
    // handler types: 0 result set, 2 delimited text, 3 user-extended, 4 positional text
    handlers[Handler.kJDBCResultSet] = new ResultSet();
    handlers[Handler.kDelimitedText] = new DelimitedText();
    handlers[Handler.kPositionalText] = new PositionalText();
    // the user-extended handler is loaded by reflection if available
    try {
      // Any Throwable, including a missing class, leaves slot 3 null; setDataHandlerType(3) is
      // then rejected.
      Handler userExt = (Handler) ReflectUtil.newInstance(Class.forName(Mapper.m_strMap[50]),
          null);
      handlers[Handler.kXML] = userExt;
    }
    catch (Throwable tr_ignored) {
      // this handler will remain null
    }
  }

  /**
   * Checks if the new name of this <code>DataRange</code> doesn't exist in
   * all registered <code>DataRange</code>s.
   *
   * @param name
   *          the new name of this <code>DataRange</code>
   */
  private void checkUniqueName(String name)
      throws F1Exception {
    // Names are compared case-insensitively, so a second range named with only a case difference
    // is rejected.
    DataRange[] listens = getDataRanges();
    for (int i = 0; i < listens.length; ++i) {
      if (listens[i].getName().equalsIgnoreCase(name)) {
        throw new F1Exception((short) 57);
      }
    }
  }

  /**
   * Get the Handler for this data query.  May be null if it is not set.  See
   * <code>getDataHandlerType()</code> for more info.
   *
   * @return a reference to the Handler for this data query
   * @see #getDataHandlerType
   */
  public Handler getDataHandler() {
    // -1 means no handler is selected; any other value must be a valid slot index.
    if (handlerType == Handler.kInvalid) {
      return null;
    }
    else {
      return handlers[handlerType];
    }
  }

  /**
   * Get the type of Handler specified for this data query.
   *
   * @return the data handler type
   *
   */
  public int getDataHandlerType() {
    return handlerType;
  }

  /**
   * Get registered DataRange objects that are listening to this DataQuery.
   * Each element of the returned array is a reference to a unique DataRange
   * object.
   *
   * @return all registered DataRanges that are listening to this DataQuery
   */
  public DataRange[] getDataRanges() {
    // A fresh array is built on each call, so later adds and removes do not change an array
    // already returned.
    DataRange[] ranges = new DataRange[listeners.count];
    for (int i = 0; i < ranges.length; ++i) {
      ranges[i] = (DataRange) this.listeners.items[i];
    }
    return ranges;
  }

  /**
   * Gets the parent Source object for this DataQuery object.
   *
   * @return the parent Source object
   *
   */
  public Source getDataSource() {
    return source;
  }

  /**
   * Gets the name of this DataQuery.
   *
   * @return the name of this data query.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the 0-based refresh order number of this data query.
   *
   * @return the 0-based refresh order number of this data query.
   */
  public int getRefreshIndex() {
    return refreshIndex;
  }

  /**
   * Gets whether this data query should be "refreshed on file open".
   *
   * @return whether this data query should be "refreshed on file open".
   */
  public boolean isEnableRefreshOnFileOpen() {
    return enableRefreshOnFileOpen;
  }

  /**
   * Finds out whether a particular DataRange is listening to this DataQuery.
   *
   * @param listener
   *          another DataRange
   * @return whether a particular DataRange is listening to this DataQuery
   * @see #isListening(String)
   */
  public boolean isListening(DataRange listener) {
    Obj[] lsnrs = this.listeners.items;
    int i = 0;
    int n = this.listeners.count;
    for (i = 0; i < n; i++) {
      DataRange aux = ((DataRange) lsnrs[i]);
      // Listeners are matched by identity, not by equals().
      if (aux == listener) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds out whether DataRange with a particular name is listening to this
   * DataQuery.
   *
   * @param listenerName
   *          another DataRange
   * @return whether DataRange with a particular name is listening to this
   *         DataQuery
   * @see #isListening(DataRange)
   */
  public boolean isListening(String listenerName) {
    Obj[] lsnrs = this.listeners.items;
    int i = 0;
    int n = this.listeners.count;
    for (i = 0; i < n; i++) {
      DataRange aux = ((DataRange) lsnrs[i]);
      // Names are matched case-insensitively, the same rule addListener enforces.
      if (aux.getName().equalsIgnoreCase(listenerName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether this data query is enabled. Default is true.
   *
   * @return whether this data query is enabled
   */

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Executes the query against the data source and calls the data handler to
   * load the data for all listening data ranges.
   *
   * @param sheet
   *          The sheet to which the query should be applied
   *
   * @exception Exception
   *              Thrown on error in the execution of the query
   */
  public abstract void refresh(DataRangeSink sheet)
    throws Exception;

  /**
   * Adds a new listener (<code>DataRange</code>).
   *
   * @param newDataRange
   *          The new DataRange to add to this DataQuery.
   */
  public void addListener(DataRange newDataRange)
    throws F1Exception // If another QueryListener w/ the same name is listening
  {
    // The check runs before the add, so a duplicate name throws and leaves the listener list
    // unchanged.
    checkUniqueName(newDataRange.getName());
    this.listeners.add((Obj) newDataRange);
  }

  /**
   * resets this query to its default settings
   */
  protected void reset() {
    // set all non-null handlers to use default codepage
    for (int i = 0; i < handlers.length; ++i) {
      // Reset keeps the handler objects, listeners, name and enabled flag. It only restores each
      // handler's code page and clears the selection and refresh settings.
      Handler h = handlers[i];
      if (h != null) {
        h.setCodePage(0);
      }
    }
    handlerType = Handler.kInvalid;
    refreshIndex = -1;
    enableRefreshOnFileOpen = false;
  }

  /**
   * Sets the Handler for this data query. This method might be called only by
   * an advanced user who needs complete control over the data format.
   *
   * @param dataHandlerType
   *          the handler type, 0 to 4
   * @exception F1Exception
   *              Thrown if the specified data format doesn't exist.
   */
  public void setDataHandlerType(int dataHandlerType)
      throws F1Exception {
    // Only types 0 to 4 are accepted. Type 3 also needs its handler to have loaded at
    // construction.
    if ((dataHandlerType < 0)
        || (dataHandlerType > 4)) {
      throw new F1Exception((short) 2);
    }
    else if (dataHandlerType == Handler.kXML
        && handlers[Handler.kXML] == null) {
      throw new F1Exception((short) 58);
    }
    this.handlerType = dataHandlerType;
    markChanged();
  }

  /**
   * Sets whether this data query should be "refreshed on file open".
   *
   * @param enableRefreshOnFileOpen
   *          whether to refresh on file open
   */
  public void setEnableRefreshOnFileOpen(boolean enableRefreshOnFileOpen) {
    this.enableRefreshOnFileOpen = enableRefreshOnFileOpen;
    markChanged();
  }

  /**
   * Marks this <code>DataQuery</code> as needing a save of its data. Should
   * be called when any aspect of the this <code>DataQuery</code> changes
   * which may result in the need to re-save its state.
   */
  protected void markChanged() {
    ((SourceImpl) source).notifyChanged();
  }

  /**
   * Sets the name of this DataQuery.
   *
   * @param name
   *          the new name
   * @exception F1Exception
   *              if the new name is duplicated
   */
  public void setName(String name)
    throws F1Exception {
    // Renaming to the same name or a case variant of it skips the collection check.
    if (!name.equalsIgnoreCase(this.name)) {
      DataQueryCollectionImpl coll = (DataQueryCollectionImpl) source.getDataQueryCollection();
      // will throw if duplicated name found
      coll.checkName(name);

    }
    this.name = name;
    markChanged();
  }

  /**
   * Sets the 0-based refresh order number of this data query.
   *
   * @param refreshIndex
   *          The new 0-based refresh order number of this data query. The
   *          value is clamped to the range -1 to 128.
   */
  public void setRefreshIndex(int refreshIndex) {
    // Clamps the value to the range -1 to 128. For example, 200 becomes 128 and -7 becomes -1.
    refreshIndex = Math.max(Math.min(refreshIndex, 128), -1);
    this.refreshIndex = refreshIndex;
  }

  /**
   * Sets whether this data query is enabled. Default is true.
   *
   * @param enabled
   *          whether this data query is enabled
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Removes another DataRange from the list of listeners for this DataQuery.
   *
   * @param listener
   *          another DataRange to remove from the list of listeners for this
   *          DataQuery
   */
  public void removeListener(DataRange listener) {
    // Removal goes through the same identity match as isListening.
    if (isListening(listener)) {
      this.listeners.remove((Obj) listener);
    }
  }

  private String name;

  private Source source; // the parent source

  private int handlerType;

  private Handler[] handlers;

  // fields for controls of when / how to execute this query
  private int refreshIndex;

  private boolean enableRefreshOnFileOpen;

  private ObjArray listeners;

  private boolean enabled = true;
}

package com.f1j.data.query;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.Source;
import com.seldelor.util.F1Exception;

/**
 *  DataQuery objects hold all parameters necessary for generating new worksheet
 *  content from external data sources and mapping that data to the worksheet.
 *
 *@see       DataRange
 */
public interface DataQuery {

  /**
   * Get the Handler for this data query.  May be null if it is not set.  See
   * <code>getDataHandlerType()</code> for more info.
   *
     * @return the data handler
   * @see #getDataHandlerType()
   */
  public Handler getDataHandler();

  /**
   * Get the type of Handler specified for this data query.  The actual handler is
   * retrieved with <code>getDataHandler()</code> method.
     *
     * @return the data handler type
   * @see #getDataHandler()
   */
  public int getDataHandlerType();

  /**
   * Returns an array of all registered DataRange objects that are listening to this DataQuery.
   * Each element of the array is a reference to a unique DataRange object.
     *
     * @return all registered DataRange objects that are listening to this DataQuery
   */
  public DataRange[] getDataRanges();

  /**
   * Returns the parent Source object for this DataQuery object.
     *
     * @return the parent Source object
   */
  public Source getDataSource();

  /**
   * Get the name of this DataQuery.
     *
     * @return the name of this DataQuery
   */
  public String getName();

  /**
   * Get the 0-based refresh order number of this data query.
   *
     * @return the 0-based refresh order number of this data query
   */
  public int getRefreshIndex();

  /**
   * Get whether this data query should be "refreshed on file open".
     *
     * @return whether this data query should be "refreshed on file open"
   */
  public boolean isEnableRefreshOnFileOpen();

  /**
   * Find out whether a particular DataRange is listening to this DataQuery.
     *
   * @param listener
     *            another DataRange
     * @return whether a particular DataRange is listening to this DataQuery
   * @see #isListening(String)
   */
  public boolean isListening(DataRange listener);

  /**
   * Find out whether DataRange with a particular name is listening to this DataQuery.
     *
   * @param listenerName
     *            another DataRange
     * @return whether DataRange with a particular name is listening to this DataQuery
   * @see #isListening(DataRange)
   */
  public boolean isListening(String listenerName);

  /**
   * Actually executes the query against the data source and
   * calls the data handler to load the data for the
   * listening data ranges.
   *
   * @param sheet_loc  The sheet to which the query should be
   * applied
     *
     * @exception Exception
     *                Thrown on error in the execution of the query
   */
  public void refresh(DataRangeSink sheet_loc)
    throws Exception;

  /**
   * Set the Handler for this data query.  This function should be called only by an
   * advanced user who needs complete control over the data format.
   *
     * @param dataHandlerType
     *            .
   * @exception F1Exception
   *                if the specified data format  doesn't exist.
   */
  public void setDataHandlerType(int dataHandlerType)
    throws F1Exception;

  /**
   * Set whether this data query should be "refreshed on file open".
     *
     * @param enableRefreshOnFileOpen
     *            .
   */
  public void setEnableRefreshOnFileOpen(boolean enableRefreshOnFileOpen);

  /**
   * Set the name of this DataQuery.
     *
   * @param name
     *            The new name of this DataQuery
     * @exception F1Exception
   *                if the new name of this DataQuery is duplicated.
   */
  public void setName(String name)
    throws F1Exception;

  /**
   * Set the refresh order number of this data query.
   *
   * @param refreshIndex
   *            The new refresh order number of this data query.
   */
  public void setRefreshIndex(int refreshIndex);
}

package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.InputStream;
import com.seldelor.util.F1Exception;

/**
 * An InputStreamQuery object is used to extract data from an InputStream
 * source.
 *
 * @see Source
 */

public class InputStreamQuery extends BaseDataQuery implements
    DataQuery {
  /**
   * Constructs an InputStreamQuery.
   *
   * @param name
   *          The name for the new query
   * @param dataSource
   *          The parent source containing the data for the new query
   *
   * @exception F1Exception
   *              Thrown if the name of the new query is duplicated
   */
  public InputStreamQuery(String name,
      InputStream dataSource)
      throws F1Exception {
    super(name, dataSource);
  }


  /**
   * Executes a query against the parent data source and calls the handler to
   * load the data for all data ranges that are listening to this query.
   *
   * @param loc
   *          A pair of sheet and range to which the query should be applied
   * @exception Exception
   *              Thrown on error in the execution of the query
   *
   */
  public void refresh(DataRangeSink loc) throws Exception {
    // This is the com.f1j.data.source.InputStream source type, not java.io.InputStream; any other
    // source type fails the cast.
    InputStream dataSource = (InputStream) getDataSource();
    Handler dataHandler = getDataHandler();
    if (dataHandler == null) {
      return;
    }
    // This method does not close the stream it passes on; the stream stays with the source.
    dataHandler.refresh(dataSource.getInputStream(), loc, getDataRanges());
  }
}

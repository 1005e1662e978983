package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.DOM;
import com.f1j.data.source.Source;
import com.seldelor.util.F1Exception;
import com.f1j.xml.dom.XmlDocument;

/**
 * DomQuery objects are used to extract data from a DOM source.
 *
 * @see Source
 */

public class DomQuery extends BaseDataQuery implements DataQuery {
  /**
   * Constructs a DomQuery.
   *
   * @param name
   *          The name for the new query
   * @param dataSource
   *          The parent source containing the data for the new query.
   *
   * @exception F1Exception
   *              Thrown if the name of new query is duplicated or the
   *              source is null.
   */
  public DomQuery(String name, Source dataSource)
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
   */
  public void refresh(DataRangeSink loc) throws Exception {
    // The cast assumes the parent source is a DOM source; a query attached to any other source
    // type fails here with a ClassCastException.
    DOM dataSource = (DOM) getDataSource();
    XmlDocument doc = dataSource.getDocumentHolder();
    Handler dataHandler = getDataHandler();

    // With no loaded document or no chosen handler, refresh returns quietly and leaves the data
    // ranges untouched.
    if (doc == null || dataHandler == null) {
      return;
    }

    dataHandler.refresh(doc, loc, getDataRanges());
  }
}

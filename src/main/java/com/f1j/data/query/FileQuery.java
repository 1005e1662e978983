package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.File;
import com.seldelor.util.F1Exception;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * A FileQuery object is
 * used to
 * extract data from a File source.  The source
 * file may be a local path or a URL.
 *
 * @see Source
 */

public class FileQuery extends BaseDataQuery implements DataQuery {
  /**
   * Constructs a FileQuery.
   *
   * @param name
   *          the name for the new query
   * @param dataSource
   *          the parent source containing the data for the new query
   *
   * @exception F1Exception
   *              Thrown if the name of the new query is duplicated or the
   *              source is null
   */
  public FileQuery(String name, File dataSource)
      throws F1Exception {
    super(name, dataSource);
  }

  // tries the path as a URL first, then as a local file
  private static InputStream openStream(String filepath)
      throws Exception {
    InputStream is = null;
    try {

      // A plain local path is not a valid URL, so this constructor throws and control falls
      // through to opening the path as a file.
      URL url = new URL(filepath);
      is = url == null ? null : url.openStream();
    }
    catch (Exception ignore) {
      is = null;
    }
    // Reached when the path could not be parsed or opened as a URL; a missing local file then
    // throws from FileInputStream to the caller.
    if (is == null) {
      is = new FileInputStream(filepath);
    }
    return is;

  }

  /**
   * Executes a query against the parent data source and calls the handler to
   * load the data for all data ranges that are listening to this query.
   *
   * @param loc
   *          A pair of sheet and range for which the query should be applied
   * @exception Exception
   *              Thrown on error in the execution of the query
   *
   */
  public void refresh(DataRangeSink loc) throws Exception {
    File dataSource = (File) getDataSource();
    Handler dataHandler = getDataHandler();
    InputStream is = openStream(dataSource.getFilePath());
    if (dataHandler == null || is == null) {
      if (is != null) {
        is.close();
      }
      return;
    }
    try {
      dataHandler.refresh(is, loc, getDataRanges());
    }
    finally {
      // Closing in finally releases the file or URL connection even when the handler throws.
      is.close();
    }
  }

  public void reset() {
    super.reset();
  }

}

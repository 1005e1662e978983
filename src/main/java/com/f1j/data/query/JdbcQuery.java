package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.quavivan.calc.CalcValue;
import com.seldelor.util.DateFields;
import com.seldelor.util.F1Exception;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A JdbcQuery object
 * holds all data
 * extraction parameters necessary
 * to retrieve data from a JDBC data source into a workbook.
 * <p>
 * <a name="java.sql.*"></a> Note that code in this file uses classes in the
 * <code>java.sql</code> package.
 */

public class JdbcQuery extends BaseDataQuery implements DataQuery,
    DatabaseQuery {

  public JdbcQuery(String name, JDBC dataSource, BookImpl _wb)
      throws F1Exception {
    super(name, dataSource);
    wb = _wb;
    // reset() also reruns the base reset, so a new query starts with no handler selected, no SQL,
    // an empty parameter map and fetch size 0.
    reset();
  }

  /**
   * Binds each input parameter by evaluating its value string as a formula. Array slot i holds the
   * parameter with index i, because get() places each parameter at its own index, so i + 1 is its
   * 1-based JDBC position. Output parameters are skipped.
   */
  private void bindParameters()
      throws SQLException, F1Exception {
    int i, // parameter count (0 based)
    err;
    TextBuffer tb = new TextBuffer();
    err = 0;
    DatabaseQueryParameter[] qp = parameterCollection.get();
    if (qp == null) {
      return;
    }
    for (i = 0; i < qp.length; i++) {
      DatabaseQueryParameter p = qp[i];
      if (p.isOutputParameter()) {
        continue;
      }
      // Formulas are evaluated against sheet 0, cell (0,0), so relative references resolve from
      // that cell.
      CalcValue value = evaluateFormula(p.getValue());
      switch (p.getType()) {
        case Types.CHAR:
        case Types.LONGVARCHAR:
        case Types.VARCHAR: {
          value.appendText(tb);
          statement.setString(i + 1, tb.toString());
          tb.clear();
        }
          break;

        case Types.BIGINT:
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.INTEGER:
        case Types.NUMERIC:
        case Types.REAL:
        case Types.SMALLINT:
        case Types.TINYINT: {
          statement.setDouble(i + 1, value.getNumber());
        }
          break;
        case Types.BIT: {
          NumericValue aux = new NumericValue();
          value.copyValue(aux);
          boolean bool = aux.isTrue(wb.getGroup(), true);
          // Boolean true is bound as the integer -1, not 1.
          statement.setInt(i + 1, bool ? -1 : 0);
        }
          break;
        case Types.DATE: {
          DateFields val = new DateFields();
          // On success the serial number is split into year, month and day fields. If the
          // conversion fails, SQL NULL is bound instead of a date.
          if (val.setSerialDate(value.getNumber(), 3)) {
            // java.sql.Date takes the year minus 1900 and a 0-based month
            java.sql.Date date = new java.sql.Date(val.year
                - 1900, val.month - 1, val.day);
            statement.setDate(i + 1, date);
          }
          else {
            statement.setNull(i + 1, Types.DATE);
          }
        }
          break;
        case Types.TIME: {
          DateFields val = new DateFields();
          if (val.setSerialTimeOnly(value.getNumber(),
              3)) {
            java.sql.Time time = new java.sql.Time(val.hour,
                val.minute, val.second);
            statement.setTime(i + 1, time);
          }
          else {
            statement.setNull(i + 1, Types.TIME);
          }
        }
          break;
        case Types.TIMESTAMP: {
          DateFields val = new DateFields();
          if (val.setSerialTimeWithInfo(wb.getGroup().getBasicLocaleInfo(),
              value.getNumber(), 3)) {
            java.sql.Timestamp time = new java.sql.Timestamp(
                val.year - 1900, val.month - 1, val.day, val.hour,
                val.minute, val.second, 0);
            statement.setTimestamp(i + 1, time);
          }
          else {
            statement.setNull(i + 1, Types.TIMESTAMP);
          }
        }
          break;
        default: {
          // An unsupported type does not stop the loop; the other parameters are still bound
          // before the exception below is thrown.
          err = 1;
        }
      }
    }
    if (err != 0) {
      throw new F1Exception((short) 48);
    }
  }

  /**
   * Returns the statically defined <a href="#fetchsize">fetch size</a>.
   *
   * @return The fetch size on success.
   * @see #setFetchSize
   */
  public short getFetchSize() {
    return fetchSize;
  }

  // reads a cursor output parameter from an Oracle callable statement
  private ResultSet getCursor(CallableStatement cs, int index) {
    ResultSet rs = null;
    try {
      // The driver class is looked up by name so this class has no compile-time link to it; any
      // failure, including a missing driver, returns null.
      Class oracleCallableStatement = Class.forName("oracle.jdbc.OracleCallableStatement");
      if (oracleCallableStatement.isInstance(cs)) {
        Method meth = oracleCallableStatement.getMethod("getCursor", new Class[] {
            Integer.TYPE
        });
        if (meth != null) {
          Object params[] = new Object[1];
          params[0] = new Integer(index);
          rs = (java.sql.ResultSet) meth.invoke(cs, params);
        }
      }
    }
    catch (Throwable tr_ex) {
      // suppress the exception
    }
    return rs;
  }

  /**
   *
   * Returns the parameter collection for this JdbcQuery.
   *
   * @return The query parameter collection.
   */
  public DatabaseQueryParamCollection getParameterCollection() {
    return parameterCollection;
  }

  public String getQuery() {
    return query;
  }

  private CalcValue evaluateFormula(String formula)
    throws F1Exception {
    return wb.getCalcEngine().evaluate(formula, (SheetImpl) wb.getSheet(0), 0, 0, true, wb.getGroup()
      .getBasicLocaleInfo());
  }

  public boolean isQueryStoredProcedure() {
    return storedProcedure;
  }

  /**
   * Invokes the query against the JDBC-connection data source and calls the
   * handler to load the data.
   *
   * @param sheet
   *          A pair of sheet and range on which the query should be
   *          invoked.
   * @exception Exception
   *              Thrown on error in the execution of the query.
   */
  public void refresh(DataRangeSink sheet)
      throws Exception {
    JDBC ds = (JDBC) getDataSource();
    // With no connection or no handler available the refresh does nothing and raises no error.
    Connection conn = ds.takeConnection();
    if (conn == null || getDataHandler() == null) {
      return;
    }

    ResultSet resultSetObject = null;
    ByteArrayInputStream inputStreamObject = null;
    StringReader stringReaderObject = null;

    boolean storedProc = isQueryStoredProcedure();

    // A completed refresh always closes and clears the statement at the end. Only a statement left
    // over from a refresh that threw, or one not yet cleared by setQuery, is reused here.
    if (statement == null) {
      statement = storedProc ? conn.prepareCall(getQuery())
          : conn.prepareStatement(getQuery());
    }
    // Inputs are bound before output registration and execution, because execute() sends whatever
    // values are bound at that point.
    if (parameterCollection.isContainsInputParameters()) {
      bindParameters();
    }

    if (storedProc && parameterCollection.isContainsOutputParameter()) {
      //
      // register output parameters
      //
      java.sql.CallableStatement cs = (java.sql.CallableStatement) statement;
      DatabaseQueryParameter output_param = parameterCollection.getOutputParameter();
      // Parameter indexes are 0-based and JDBC positions are 1-based. For example, index 0 is
      // registered as position 1.
      int out_ind = output_param.getIndex() + 1;
      int out_sql_type = output_param.getType();
      cs.registerOutParameter(out_ind, out_sql_type);
    }

    applyFetchSize(statement, fetchSize);

    boolean result = statement.execute();
    // execute() returns true when a result set is available. An update count of -1 together with
    // no result set means the results are exhausted, so update counts are skipped until the first
    // result set appears.
    while (result || statement.getUpdateCount() != -1) {

      if (result) {

        resultSetObject = statement.getResultSet();
        break; // only the first result set is used
      }
      result = statement.getMoreResults();
    }
    //
    // If there is no ResultSet to read, check whether the output param of
    // the stored procedure holds the data
    //
    if ((resultSetObject == null) && storedProc
        && parameterCollection.isContainsOutputParameter()) {
      //
      // statement is set for SPROC
      //
      java.sql.CallableStatement cs = (java.sql.CallableStatement) statement;
      //
      // NOTE: Only one out parameter could be used
      //
      DatabaseQueryParameter out_param = parameterCollection.getOutputParameter();
      int ouput_index = out_param.getIndex();
      int sql_type = out_param.getType();
      switch (sql_type) {
        case -10: { // Oracle cursor
          resultSetObject = getCursor(cs, ouput_index + 1);
        }
          break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR: {
          String strValue = cs.getString(ouput_index + 1);
          // An empty string is treated like null, so no reader is built and nothing is dispatched.
          if ((strValue != null) && (strValue.length() > 0)) {
            stringReaderObject = new StringReader(strValue);
          }
        }
          break;
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARBINARY: {
          byte[] byteArrayValue = cs.getBytes(ouput_index + 1);
          // An empty byte array is treated like null, so no stream is built and nothing is
          // dispatched.
          if ((byteArrayValue != null) && (byteArrayValue.length > 0)) {
            inputStreamObject = new ByteArrayInputStream(byteArrayValue);
          }
        }
          break;
        default:
          break;
      } // end switch
    } // end if there is a parameter
    // dispatch
    Handler dh = getDataHandler();
    if (resultSetObject != null) {
      // Handler type 0 is the result-set handler, which walks the rows itself.
      if (this.getDataHandlerType() == Handler.kJDBCResultSet) {
        //
        // result set handler reads the rows directly
        //
        dh.refresh(resultSetObject, sheet, getDataRanges());
      }
      else {
        //
        // other handlers read the bytes of the first column
        //
        byte[] buffer = resultSetObject.next() ? resultSetObject.getBytes(1) : null;
        if ((buffer != null) && (buffer.length > 0)) {
          ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
          dh.refresh(bais, sheet, getDataRanges());
        }
      }
    }
    else {
      if (inputStreamObject != null) {
        dh.refresh(inputStreamObject, sheet, getDataRanges());
      }
      else {
        if (stringReaderObject != null) {
          dh.refresh(stringReaderObject, sheet, getDataRanges());
        }
      }
    }
    // This call is not in a finally block, so an exception thrown earlier leaves the statement
    // open and cached for the next refresh.
    closeStatement();
    return;
  }

  /**
   * Close the statement.
   */
  public void closeStatement() {
    if (statement != null) {
      try {
        statement.close();
      }
      catch (SQLException ex) {
        //closing anyway.
      }
      statement = null;
    }
  }

  /**
   * Resets this JdbcQuery to the status of after it was constructed.
   */
  public void reset() {
    super.reset();
    closeStatement();
    query = null;
    parameterCollection = new DatabaseQueryParamMap();
    storedProcedure = false;
    fetchSize = 0;
  }

  /**
   * Applies the <a href="#fetchsize">Fetch Size</a> to a statement.
   * @param statement
   *          The statement to which to apply the fetch size.
   */
  private static void applyFetchSize(Statement statement, int fetchSize) {
    // Zero means the fetch size is unset, so the driver default is left in place.
    if (fetchSize == 0) {
      return;
    }
    try {
      // The call is made by reflection, and every failure is ignored, so the fetch size acts only
      // as a hint.
      Method setFS = statement.getClass().getMethod("setFetchSize",
          new Class[] {
          Integer.TYPE});
      if (setFS != null) {
        // An abstract method cannot be invoked, so it is skipped rather than raising an error.
        if (Modifier.isAbstract(setFS.getModifiers())) {
          return;
        }
        Object params[] = new Object[1];
        params[0] = new Integer(fetchSize);
        setFS.invoke(statement, params);
      }
    }
    catch (Exception ignore) {
      // ignore all exceptions
    }
  }

  /**
   * Sets the <a name="fetchsize">statically defined fetch size</a>. This
   * value is passed to the statement to control how many
   * rows of data are fetched at once.
   * 0 means the fetch size is not set (default). Negative values
   * are treated as 0.
   *
   * @param fetchSize
   *          The fetch size.
   */
  public void setFetchSize(short fetchSize) {
    // Negative values are clamped to 0. For example, -5 is stored as 0.
    this.fetchSize = fetchSize < 0 ? 0 : fetchSize;
    markChanged();
  }

  /**
   * Sets the query to the specified string which may or may not be a valid SQL
   * statement.
   *
   * @param query
   *          The new query string.
   * @param isStoredProcedure
   *          true if the specified string <code>query</code> is a stored
   *          procedure.
   *
   * @see #isQueryStoredProcedure
   */
  public void setQuery(String query, boolean isStoredProcedure) {
    this.query = query;
    this.storedProcedure = isStoredProcedure;
    // Dropping the cached statement forces the next refresh to prepare the new SQL as a call or as
    // a plain statement.
    closeStatement();
    markChanged();
  }

  private String query; //SQL

  private DatabaseQueryParamCollection parameterCollection; //parameters collection

  private boolean storedProcedure;

  private PreparedStatement statement; //cached statement or null

  private BookImpl wb;

  private short fetchSize;

}

/*
 * Copies a JDBC result set into the sink: one pass over the metadata picks a value kind for each
 * column and sends every column label, then each row of the result set becomes one row of cells,
 * with each value read according to its kind. Kinds are held in a ColumnInfo array indexed from 0,
 * while JDBC counts columns from 1. An unsupported column type does not stop the import; its cells
 * stay empty, and F1Exception 48 is thrown only after the range is ended and the sink cleared.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.seldelor.util.DateFields;
import com.seldelor.util.F1Exception;
import com.seldelor.util.TextBuffer;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Handles import of column names and data from the specified JDBC ResultSet.
 */
public class ResultSet extends Handler {

	public ResultSet() {
		super();
	}

	public void refresh(java.sql.ResultSet resultSet, DataRangeSink iter, DataRange[] ranges) throws Exception {
		boolean bRefreshError = false;
		ResultSetMetaData myMetaData = resultSet.getMetaData();
		int nColumns = myMetaData.getColumnCount();
		int nColumnCounter = 1;
		ColumnInfo[] colArray = new ColumnInfo[nColumns];

		//initialize the iterator with the ranges
		iter.setRanges(ranges);
		iter.startRange();
		// All labels go inside one startColumnName/endColumnName pair, unlike the text handlers,
		// which wrap each name separately.
		iter.startColumnName();
		for (nColumnCounter = 1; nColumnCounter <= nColumns; nColumnCounter++) {
			int dataType;
			int sqlType = myMetaData.getColumnType(nColumnCounter);
			switch (sqlType) {
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					dataType = ColumnInfo.STR;
					break;
				case java.sql.Types.TINYINT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.BIGINT:
				case java.sql.Types.REAL:
				case java.sql.Types.FLOAT:
				case java.sql.Types.DOUBLE:
					dataType = ColumnInfo.NUM;
					break;
				case java.sql.Types.TIMESTAMP:
					dataType = ColumnInfo.DTI;
					break;
				case java.sql.Types.DATE:
					dataType = ColumnInfo.DAT;
					break;
				case java.sql.Types.TIME:
					dataType = ColumnInfo.TIM;
					break;
				case java.sql.Types.BIT:
					dataType = ColumnInfo.BOO;
					break;
				// LONGVARCHAR columns are read as raw bytes and turned into text by TextBuffer
				// rather than through getString.
				case java.sql.Types.LONGVARCHAR:
					dataType = ColumnInfo.BIN;
					break;
				default:
					dataType = ColumnInfo.OTH;
					break;
			}

			String name = myMetaData.getColumnLabel(nColumnCounter);
			iter.setColumnName(name);
			colArray[nColumnCounter - 1] = new ColumnInfo();
			colArray[nColumnCounter - 1].kind = dataType;
		}
		iter.endColumnName();
		double doubleVal;
		boolean boolVal;

		while (resultSet.next() != false) {
			iter.startRow();
			for (nColumnCounter = 1; nColumnCounter <= nColumns; nColumnCounter++) {
				iter.startCell();
				// A SQL NULL still gets startCell and endCell but, except for the byte kind, no
				// setCell, so that cell is left without a value.
				switch (colArray[nColumnCounter - 1].kind) {
					case ColumnInfo.BIN:
						byte[] bytes = resultSet.getBytes(nColumnCounter);
						if (bytes == null)	{
							iter.setCell((String)null);
						} else {
							TextBuffer buffer = new TextBuffer();						
							buffer.appendBytes(bytes, 0, bytes.length);
							iter.setCell(buffer.toString());
						}
						break;

					case ColumnInfo.TIM:
					case ColumnInfo.DAT:
					case ColumnInfo.DTI:
						DateFields dateFields = new DateFields();
						Timestamp dateTime = resultSet.getTimestamp(nColumnCounter);
						if (dateTime != null) {
							// set the temporary date information from the sql timestamp
							Calendar cal = Calendar.getInstance();
							cal.setTime(dateTime);
							// Calendar months count from 0, hence the +1; the fields follow the
							// default time zone used by Calendar.getInstance.
							dateFields.setDate((cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), cal.get(Calendar.YEAR));
							// Nanoseconds become milliseconds, e.g. 123456789 ns gives 123 ms.
							dateFields.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), dateTime.getNanos() / 1000000);
							// check whether the timestamp gives a valid date
							boolean validDate = dateFields.isValid();
							// a timestamp column may still be usable as a time only
							if (!validDate) {
								// Only a date-time column gets this second chance; there the
								// result of setSerialFromTime decides whether the cell is written.
								if (colArray[nColumnCounter - 1].kind == ColumnInfo.DTI)
									validDate = dateFields.setSerialFromTime((cal.get(Calendar.MONTH) == 0) && (cal.get(Calendar.DAY_OF_WEEK) == 0) && (cal.get(Calendar.YEAR) == 0));
							}

							if (validDate)
								iter.setCell(dateFields.serial);
						}
						break;

					case ColumnInfo.BOO:
						boolVal = resultSet.getBoolean(nColumnCounter);
						// getBoolean and getDouble return false or 0 for SQL NULL, so wasNull
						// keeps a NULL from being written as a value.
						if (!resultSet.wasNull()) {
							iter.setCell(boolVal);
						}
						break;
					case ColumnInfo.STR :
						String stringVal = resultSet.getString(nColumnCounter);
						if (!resultSet.wasNull()) {
							iter.setCell(stringVal);
						}
						break;

					case ColumnInfo.NUM:
						doubleVal = resultSet.getDouble(nColumnCounter);
						if (!resultSet.wasNull()) {
							iter.setCell(doubleVal);
						}
						break;
					default:
						// Only the OTH kind reaches here; the flag defers the error so every row
						// is still written.
						bRefreshError = true;
						break;
				}
				//end of cell
				iter.endCell();
			}
			iter.endRow();
		}

		//end of range
		iter.endRange();

		//clear range
        iter.clear();

		if (bRefreshError) {
			throw new F1Exception((short) 48);
		}
	}

	private class ColumnInfo {
		int kind;
		static final int STR = 0;
		static final int NUM = 1;
		static final int DAT = 2;
		static final int TIM = 3;
		static final int DTI = 4; //date-time
		static final int BOO = 5;
		static final int OTH = 7; //unsupported type
		static final int BIN = 8; //read as bytes

		ColumnInfo() {
			super();
		}
	}

}

package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.seldelor.util.F1Exception;

/**
 * The data ranges of a sheet. get and getNames return null when there is none.
 */
public interface DataRangeCollection {
	public void delete(DataRange dr) throws F1Exception;
	public DataRange factory(String name, int col, int row) throws F1Exception;
	public DataRange find(int col, int row);
	public DataRange find(String name);
	public DataRange[] get();
	public String[] getNames();
	public void setDataQuery(DataRange dr, DataQuery dq) throws F1Exception;
	public void setDataSource(DataRange dr, Source ds);
}

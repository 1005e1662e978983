package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.seldelor.util.F1Exception;

/**
 * The queries of a source. get returns null when there is none.
 */
public interface DataQueryCollection {
	public void clear();
	public void delete(DataQuery dq);
	public DataQuery factory(String name) throws F1Exception;
	public DataQuery find(String name);
	public DataQuery[] get();
	public boolean isEmpty();
}

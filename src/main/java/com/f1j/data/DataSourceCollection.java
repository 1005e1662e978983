/*
 * Declares the operations on a book's data sources: create by name and type code, look up by name
 * or by attached range, list, delete and refresh; the short constants are the type codes.
 */
package com.f1j.data;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.source.Source;
import com.seldelor.util.F1Exception;

public interface DataSourceCollection {
	public void delete(Source s);
	public Source factory(String s, int conn) throws F1Exception;
	public Source find(DataRange dr);
	public Source find(String s);
	public Source[] get();
	public DataRangeSink getAdapter();
	public String[] getNames();
	public void refresh() throws Exception;
	public void refresh(Source s) throws Exception;

	public static final short 
		   kJDBC = 0,
		   kODBC = 1,
		   kFile = 2,
		   kJMS  = 3,
		   kInfoBus = 4,
		   kInputStream = 5,
		   kDOM = 6;
	}

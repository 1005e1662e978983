package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DomQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.InputStreamQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.SourceImpl;
import com.f1j.spreadsheet.BookImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;

// The queries of one source; factory makes the kind of query that the source's type reads.
public class SourceDataQueryCollection extends DataQueryCollectionImpl {
	private SourceImpl source;
	private BookImpl book;

	public SourceDataQueryCollection(SourceImpl source, BookImpl book) {
		this.source = source;
		this.book = book;
	}

	/**
	 * The query's constructor checks the name first, so a rejected name adds nothing.
	 */
	public DataQuery factory(String name) throws F1Exception {
		DataQuery dq = null;
		if (source instanceof JDBC)
			dq = new JdbcQuery(name, (JDBC) source, book);
		else if (source instanceof File)
			dq = new FileQuery(name, (File) source);
		else if (source instanceof InputStream)
			dq = new InputStreamQuery(name, (InputStream) source);
		else if (source instanceof DOM)
			dq = new DomQuery(name, source);

		if (dq != null) {
			add((Obj) dq);
			source.notifyChanged();	// flag the book as modified
		}
		return dq;
	}
}

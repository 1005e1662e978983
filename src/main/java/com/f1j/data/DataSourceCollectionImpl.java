/*
 * Holds a book's data sources, creates them from a type code, and refreshes them into one shared
 * DataRangeSink adapter. The adapter is chosen once at construction: a mapped implementation if it
 * loads, otherwise a MultiRangeAdapter. Source names are unique ignoring case, and each successful
 * factory call adds the source and marks the book modified under the book lock. get orders the
 * sources by refresh index, and refresh walks that order while holding the book lock.
 */
package com.f1j.data;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.adapter.MultiRangeAdapter;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.spreadsheet.BookImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Mapper;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjList;

public class DataSourceCollectionImpl extends ObjList implements DataSourceCollection {

	private BookImpl book;
	private DataRangeSink adapter;

	/**
	 * Private, so every instance is built through the public constructor, which chains here for
	 * the adapter and then sets the book.
	 */
	private DataSourceCollectionImpl() {
		super(256);
		// Any Throwable from the mapped lookup, a missing class included, falls back to the
		// built-in adapter.
		try {
			adapter = (DataRangeSink)
				Obj.getMapperInstance((short) 52, new Object[]{});
		} catch (Throwable e) {	// fall back to the built-in adapter
			adapter = new MultiRangeAdapter();
		}
	}

	public DataSourceCollectionImpl(BookImpl b) {
		this();
		book = b;
	}

	public void validateName(String sourceName) throws F1Exception {
		// A null name gets its own error before the blank check, which would otherwise fail on
		// trim.
		if (sourceName == null) 
			throw new F1Exception((short) 2);
		else if (sourceName.trim().length() == 0)
			throw new F1Exception((short) 31);

		// Check for duplicate
		String[] names = getNames();
		if (names == null) return;

		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(sourceName)) 
				throw new F1Exception((short) 57);
		}
	}

	// DataSourceCollection
	public void delete(Source s) {
		if (s == null) return;

		// The source's queries are cleared before the source leaves the list.
		s.getDataQueryCollection().clear();
		remove((Obj) s);
	}

	// DataSourceCollection

	public Source factory(String sourceName, int sourceType) throws F1Exception {
		Source ds = null;

		// Eliminate reuse of names
		validateName(sourceName);

		// Only input-stream, JDBC, file and DOM types are built; any other code leaves ds null, so
		// nothing is added and null is returned.
		switch (sourceType) {	// Different types of source
			case kInputStream:
				ds = new InputStream(sourceName, book);
				break;
			case kJDBC:
				ds = new JDBC(sourceName, book);
				break;
			case kFile:
				ds = new File(sourceName, book);
				break;
			case kDOM:
				boolean hasW3CDOM = true;
				// The DOM source is created through a Mapper, and any failure there is turned into
				// an F1Exception instead of a null result.
				try {
					Mapper w3cDOMloader = new Mapper((short) 62);
					ds = (Source) w3cDOMloader.newInstance(new Object[]{
							sourceName,
							book}
						);
				} catch (Throwable e) {
					hasW3CDOM = false;
				}
				if (!hasW3CDOM) {
					throw new F1Exception((short) 58);
				}
				break;
		}

		// Do we have a new Source?
		if (ds != null) {
			super.add((Obj) ds);

			// The lock guards only the modified flag; the add above happens outside it.
			book.getLock();			// flag Book as modified
			try {
				book.setModified(true);
			} finally {
				book.releaseLock();
			}
		}
		return ds;
	}

	// DataSourceCollection
	public Source find(DataRange dr) {
		Obj s[] = super.items;
		int n= this.count;
		for (int i = 0; i < n; i++) {
			Source ds = (Source) s[i];
			// Returns the first source, in storage order, that has the range as a listener.
			if (ds.isListening(dr)) {
				return ds;
			}
		}
		return null;
	}

	// DataSourceCollection
	public Source find(String s) {
		Obj[] items = super.items;
		int n= this.count;
		for (int i = 0; i < n; i++) {
			Source ds = (Source) items[i];
			if (ds.getName().equalsIgnoreCase(s)) {
				return ds;
			}
		}
		return null;
	}

	// DataSourceCollection; sources are sorted by refresh index
	public Source[] get() {
		Obj[] items = super.items;
		Source[] sa = new Source[super.count];
		for (int i = 0; i < sa.length; i++) {
			sa[i] = (Source) items[i];
		}
		// Bubble sort on refresh index that swaps only on a strictly smaller value, so equal
		// indices keep storage order; indices 3, 1, 2 become 1, 2, 3 after one swapping pass and
		// one clean pass.
		boolean sorted = false;
		while (!sorted) {
			sorted = true;
			for (int i = 0; i < sa.length - 1; i++) {
				if (sa[i + 1].getRefreshIndex() < sa[i].getRefreshIndex()) {
					Source temp = sa[i];
					sa[i] = sa[i + 1];
					sa[i + 1] = temp;
					sorted = false;
				}
			}
		}
		return sa.length > 0 ? sa : null;
	}

	public DataRangeSink getAdapter() {
		return adapter;
	}

	// DataSourceCollection
	public String[] getNames() {
		// Names come back in refresh-index order, not storage order, and null when there are no
		// sources.
		Source[] sa = get();
		if (sa == null) {
			return null;
		}
		String[] sn = new String[sa.length];
		for (int i = 0; i < sn.length; i++) {
			sn[i] = sa[i].getName();
		}
		return sn.length > 0 ? sn : null;
	}

	public static short getSourceType(Source s) {
		// Any source not matched below falls through to kJDBC.
		short sourceType = kJDBC;
		if (s instanceof JDBC) {
			sourceType = kJDBC;
		} else if (s instanceof File)	{
			sourceType = kFile;	
		} else if (s instanceof InputStream) {
			sourceType = kInputStream;	
		} else if (s instanceof DOM) {
			sourceType = kDOM;	
		}
		return sourceType;
	}

	/**
	 * Walks the sources in storage order, not refresh order, and takes no book lock.
	 */
	public void refreshAll() throws F1Exception {
		Obj[] items = super.items;
		int n= this.count;
		for (int i = 0; i < n; i++) {
			((SourceImpl) items[i]).updateDataRanges();
		}
	}

	// DataSourceCollection
	public void refresh() throws Exception {
		// The lock is held across the whole loop and released in finally; if one source's refresh
		// throws, the remaining sources are not refreshed.
		book.getLock();
		try {
			Source[] a = get();
			if (a != null) {
				for (int i = 0; i < a.length; i++) {
					a[i].refresh(adapter);
				}
			}
		} finally {
			book.releaseLock();
		}
	}

	// DataSourceCollection
	public void refresh(Source s) throws Exception {
		book.getLock();
		try {
			s.refresh(adapter);
		} finally {
			book.releaseLock();
		}
	}

}

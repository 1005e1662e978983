/*
 * Keeps a sheet's named data ranges in an ObjList and keeps three other records in step with it:
 * the book's defined names, the listener lists of data queries, and the book's modified flag.
 * Names are compared ignoring case, both when validating new names and in lookup by name. Creation
 * goes through addRange, which validates before adding; deletion removes the "sheet!name" defined
 * name, detaches the range from its query and then drops it from the list. A move to another sheet
 * reuses delete and then adds the same object to the target sheet's collection.
 */
package com.f1j.data;

import com.f1j.data.query.BaseDataQuery;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjList;

// Container class which holds all DataRange objects for a Sheet.
public class DataRangeCollectionImpl extends ObjList implements DataRangeCollection {
	/**
	 * This sheet's name prefixes the defined names removed in delete, it is handed to each new
	 * DataRangeImpl, and move compares the target sheet against it.
	 */
	SheetImpl sheet;

	public DataRangeCollectionImpl(SheetImpl sheet) {
		super(256);
		this.sheet = sheet;
	}

	public void validateName(String name) throws F1Exception {
		// Because of trim(), a name made only of spaces counts as blank.
		if (name.trim().length() == 0) throw new F1Exception((short) 31);	// blank name

		// getNames returns null when the collection is empty, hence the null check; with ranges
		// "Sales" and "Costs" present, "sales" is rejected as a duplicate.
		String[] names = getNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(name)) { 
					throw new F1Exception((short) 57);	// duplicate name
				}
			}
		}
	}

	// inherited from DataRangeCollection
	public void delete(DataRange dr) throws F1Exception {
		// The defined name is removed under the book lock, which the finally block releases even
		// if the deletion throws.
		sheet.getBook().getLock();
		try {
			sheet.getBook().deleteDefinedName(sheet.getName() + "!" + dr.getName());
		} finally {
			sheet.getBook().releaseLock();
		}
		// Passing null unregisters the range from its current query and leaves it with no query.
		setDataQuery(dr, null);

		super.remove((Obj) dr);
	}

	// inherited from DataRangeCollection
	public DataRange factory(String s, int c, int r) throws F1Exception {
		return addRange(s, c, r, true);
	}

	public DataRange addRange(String name, int col, int row, boolean autoSort) throws F1Exception {
		// Validation runs first, so a blank or duplicate name throws before any range is created
		// or added.
		validateName(name);

		DataRange dr = new DataRangeImpl(sheet, name, col, row, autoSort);

		super.add((Obj) dr);

		// flag the book as modified
		sheet.getBook().getLock();
		try {
			((BookImpl) sheet.getBook()).setModified(true);
		} finally {
			sheet.getBook().releaseLock();
		}

		return dr;
	}

	// inherited from DataRangeCollection
	public DataRange find(int c, int r) {
		Obj items[] = super.items; 
		int n= this.count;
		for (int i = 0; i < n; i++) {
			DataRange dr = (DataRange) items[i];
			// Ranges are checked in insertion order, so where several cover the cell the one added
			// earliest is returned.
			if (dr.intersects(c, r)) return dr;
		}
		return null;
	}

	// inherited from DataRangeCollection
	public DataRange find(String s) {
		Obj items[] = super.items;
		int n = this.count;
		for (int i = 0; i < n; i++) {
			DataRange dr = (DataRange) items[i];
			if (dr.getName().equalsIgnoreCase(s)) return dr;
		}
		return null;
	}
	public DataRange[] get() {
		Obj dra[] = super.items;
		DataRange[] r = new DataRange[ count];
		for (int i = 0; i < r.length; i++) r[i] = (DataRange) dra[i];
		// An empty collection yields null rather than an empty array.
		return r.length > 0 ? r : null;
	}
	public DataRange getDataRange(int idx) {
		return (DataRange)super.items[ idx];
	}

	public String[] getNames() {
		Obj dra[] = super.items;
		int cnt = this.count;
		String res[] = null;
		if (cnt > 0) {
			res = new String[ cnt];
			for (int i = 0; i < cnt; i++) {
				res[i] = ((DataRangeImpl) dra[i]).getName();
			}
		}	
		return res;
	}

	// used to move a Range, possibly to another sheet
	public void move(DataQuery dq, DataRange dr, Sheet ts, int c, int r) throws F1Exception {
		// A move within the same sheet only shifts the range; a cross-sheet move deletes it here,
		// dropping its defined name and query, then re-adds it to the target collection and
		// attaches it to dq.
		if (ts != sheet) {
			delete(dr);
			DataRangeCollectionImpl tdrc = (DataRangeCollectionImpl) (ts.getDataRangeCollection());
			DataRangeImpl drx = (DataRangeImpl) dr;
			drx.sheet = (SheetImpl) ts;
			tdrc.add((Obj) dr);
			setDataQuery(dr, dq);
		}
		dr.move(c, r);
	}

	// used to move a Range, possibly to another sheet
	public void move(Source ds, DataRange dr, Sheet ts, int c, int r) throws F1Exception {
		// Unlike the query overload, the moved range is reattached by registering it as a listener
		// on the source itself.
		if (ts != sheet) {
			delete(dr);
			DataRangeCollectionImpl tdrc = (DataRangeCollectionImpl) (ts.getDataRangeCollection());
			DataRangeImpl drx = (DataRangeImpl) dr;
			drx.sheet = (SheetImpl) ts;
			tdrc.add((Obj) dr);
			ds.registerDataRangeListener(dr);
		}
		dr.move(c, r);
	}

	// moves the range's listener registration from its old query to the new one
	public void setDataQuery(DataRange dr, DataQuery dq) throws F1Exception {
		if (dr == null) return;
		BaseDataQuery oq = (BaseDataQuery) (dr.getQuery());
		BaseDataQuery nq = (BaseDataQuery) dq;

		if (oq != null) oq.removeListener(dr);
		if (nq != null) nq.addListener(dr);

		DataRangeImpl drx = (DataRangeImpl) dr;
		drx.setQuery(nq);
	}


	// binds the range to the first query of the source, or to none
	public void setDataSource(DataRange dr, Source ds) {
		if (dr != null) {
			DataQuery dq = null;
			if (ds != null) {
				DataQuery[] dqa = ds.getDataQueryCollection().get();
				// Only the first query of the source is used; a null query array, or a null
				// source, leaves the range with no query.
				dq = dqa != null ? dqa[0] : null;
			}
			// An F1Exception from the rebinding is swallowed, so this method never reports a
			// failure.
			try {
				setDataQuery(dr, dq);
			} catch (F1Exception e) { }	// ignored
		}
	}
}

package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjList;

// Container class which holds the DataQuery objects of a source; subclasses make the queries.
public abstract class DataQueryCollectionImpl extends ObjList implements DataQueryCollection {

	public DataQueryCollectionImpl() {
		super(16);
	}

	/**
	 * Null throws 2, blank throws 31, and a name matching ignoring case throws 57.
	 */
	public void checkName(String name) throws F1Exception {
		if (name == null)
			throw new F1Exception((short) 2);
		else if (name.trim().length() == 0)
			throw new F1Exception((short) 31);

		if (find(name) != null)
			throw new F1Exception((short) 57);
	}

	// inherited from DataQueryCollection
	public void delete(DataQuery dq) {
		remove((Obj) dq);
	}

	// inherited from DataQueryCollection
	public DataQuery find(String name) {
		for (int i = 0; i < count; i++) {
			DataQuery dq = (DataQuery) items[i];
			if (dq.getName().equalsIgnoreCase(name)) return dq;
		}
		return null;
	}

	// inherited from DataQueryCollection
	public DataQuery[] get() {
		DataQuery[] r = new DataQuery[count];
		for (int i = 0; i < r.length; i++) r[i] = (DataQuery) items[i];
		return r.length > 0 ? r : null;
	}

	// inherited from DataQueryCollection
	public boolean isEmpty() {
		return count == 0;
	}
}

/*
 * Exercises name rules of the data source and data range collections. Every refused call must
 * throw F1Exception with the expected error code.
 */
package com.f1j.data;

import static org.junit.Assert.*;

import com.f1j.data.source.File;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;

import org.junit.Before;
import org.junit.Test;

/**
 * Names of sources and ranges that the collections refuse, with the error codes they give.
 */
public class DataSourceCollectionImplTest
{
	private BookImpl book;
	private SheetImpl sheet;
	private DataSourceCollection sources;

	@Before
	public void setUp()
	{
		book = new BookImpl(new Group());
		book.initBook();
		sheet = (SheetImpl) book.getSheet(0);
		sources = book.getDataSourceCollection();
	}

	/**
	 * fail() raises an AssertionError, which this catch does not take, so a call that throws
	 * nothing fails the test.
	 */
	private static void assertError(int code, ThrowingRunnable r)
	{
		try
		{
			r.run();
			fail();
		}
		catch (F1Exception e)
		{
			assertEquals(code, e.getError());
		}
	}

	/**
	 * Lets lambdas throw the checked F1Exception, which Runnable cannot.
	 */
	interface ThrowingRunnable
	{
		void run() throws F1Exception;
	}

	@Test
	public void sourceNames() throws F1Exception
	{
		Source csv = sources.factory("csv", DataSourceCollection.kFile);
		((File) csv).resetState();
		sources.factory("db", DataSourceCollection.kJDBC);
		// A null name, a blank name and a name that differs from an existing one only in case each
		// throw their own code.
		assertError(2, () -> sources.factory(null, DataSourceCollection.kFile));
		assertError(31, () -> sources.factory("  ", DataSourceCollection.kFile));
		assertError(57, () -> sources.factory("CSV", DataSourceCollection.kJDBC));
		assertError(57, () -> csv.setName("DB"));
		// Asking for an ODBC source gives null and adds nothing, so only csv and db are counted.
		assertNull(sources.factory("odbc", DataSourceCollection.kODBC));
		assertEquals(2, sources.getNames().length);
		assertError(2, () -> csv.setDataHandler(5));
	}

	@Test
	public void rangeNames() throws F1Exception
	{
		DataRangeCollection ranges = sheet.getDataRangeCollection();
		// Making a range also defines the name "Data" on the sheet, as the check below shows.
		DataRange r = ranges.factory("Data", 2, 3);
		assertError(57, () -> ranges.factory("DATA", 0, 0));
		assertError(31, () -> ranges.factory(" ", 0, 0));
		assertSame(r, ranges.find(2, 3));
		assertNotNull(book.findDefinedName("Data", sheet));
		ranges.delete(r);
		// Deleting the only range leaves the collection empty and removes its defined name.
		assertNull(ranges.get());
		assertNull(book.findDefinedName("Data", sheet));
	}
}

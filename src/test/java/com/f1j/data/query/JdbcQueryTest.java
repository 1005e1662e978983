/*
 * Creates an in-memory H2 table of three orders before each test and shuts the database down after
 * it. A helper builds JDBC sources, each bound to a range named Orders anchored at column 1, row
 * 2. Tests refresh these sources through the book's collection and check the cells. They cover a
 * formula parameter, a connection found by naming lookup, a failing column type, and cases that
 * write nothing.
 */
package com.f1j.data.query;

import static org.junit.Assert.*;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A JDBC source on an in-memory H2 database, refreshed into a data range of a real book.
 */
public class JdbcQueryTest
{
	private BookImpl book;
	private SheetImpl sheet;
	private DataSourceCollection sources;
	private Connection db;

	@Before
	public void setUp() throws Exception
	{
		book = new BookImpl(new Group());
		book.initBook();
		sheet = (SheetImpl) book.getSheet(0);
		sources = book.getDataSourceCollection();
		// This connection keeps the named in-memory database alive, so the sources' own
		// connections to the same URL see the table.
		db = DriverManager.getConnection("jdbc:h2:mem:orders", "sa", "");
		db.createStatement().execute("create table orders (id int, customer varchar(20), amount decimal(9,2), dt date, paid boolean);"
			+ "insert into orders values (1, 'Al', 5, date '1999-01-01', true), (2, 'Bob', null, null, false),"
			+ " (3, 'Cy', 7.5, date '1999-12-31', true)");
	}

	@After
	public void tearDown() throws Exception
	{
		// shutdown drops the in-memory database, so each test starts from a fresh table.
		db.createStatement().execute("shutdown");
	}

	/**
	 * The source is named db and bound to range Orders at column 1, row 2; a negative handler
	 * skips setDataHandler.
	 */
	private JDBC source(String sql, int handler) throws Exception
	{
		JDBC src = (JDBC) sources.factory("db", DataSourceCollection.kJDBC);
		// The semicolon-separated parameters give the driver class, URL and user, ending with an
		// empty field.
		src.setConnectionParameters("org.h2.Driver;jdbc:h2:mem:orders;sa;");
		src.setQuery(sql);
		if (handler >= 0)
			src.setDataHandler(handler);
		src.registerDataRangeListener(sheet.getDataRangeCollection().factory("Orders", 1, 2));
		return src;
	}

	/**
	 * Fails unless the cell has type 1, as the numeric results here do, then returns its value.
	 */
	private double number(int row, int col)
	{
		assertEquals(1, sheet.getCell(row, col).type);
		return sheet.getCell(row, col).value;
	}

	@Test
	public void parameterIsAFormulaAndRowsReplaceTheLastRefresh() throws Exception
	{
		sheet.setNumber(0, 0, 1);
		JDBC src = source("select id, customer, amount, dt from orders where id >= ? order by id", Handler.kJDBCResultSet);
		// A1 holds 1, so the formula A1+1 gives 2 and the query returns orders 2 and 3.
		src.setParameter(0, Types.NUMERIC, "A1+1");
		sources.refresh(src);

		// The header row takes H2's upper-case column labels, written across anchor row 2 from
		// column 1.
		assertEquals("ID CUSTOMER AMOUNT DT", sheet.getText(2, 1) + " " + sheet.getText(2, 2) + " " + sheet.getText(2, 3) + " " + sheet.getText(2, 4));
		assertEquals(2, number(3, 1), 0);
		assertEquals(2, sheet.getCell(3, 2).type);
		assertEquals("Bob", sheet.getText(3, 2));
		// Bob's null amount and null date leave no cells.
		assertNull(sheet.getCell(3, 3));
		assertNull(sheet.getCell(3, 4));
		assertEquals(3, number(4, 1), 0);
		assertEquals("Cy", sheet.getText(4, 2));
		assertEquals(7.5, number(4, 3), 0);
		assertEquals(36525, number(4, 4), 0);	// 1999-12-31 as a date serial

		// With A1 at 2 the parameter is 3, so only order 3 returns; it moves up to row 3 and the
		// old row 4 is cleared.
		sheet.setNumber(0, 0, 2);
		sources.refresh(src);
		assertEquals(3, number(3, 1), 0);
		assertNull(sheet.getCell(4, 1));
		assertNotNull(sheet.getDataRangeCollection().find(4, 3));
		assertNull(sheet.getDataRangeCollection().find(4, 4));
	}

	/**
	 * Stands in for the application server's naming service: every name is the test database.
	 */
	public static class Naming implements InitialContextFactory
	{
		/**
		 * Returns a dynamic proxy of Context whose lookup hands back one H2 data source on the
		 * test URL for any name; every other method returns null.
		 */
		public Context getInitialContext(Hashtable<?, ?> environment)
		{
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:mem:orders");
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
				(proxy, method, args) -> method.getName().equals("lookup") ? ds : null);
		}
	}

	@Test
	public void jndiNameGivesTheConnection() throws Exception
	{
		// New initial contexts now come from Naming; the finally block clears the property so
		// later tests are unaffected.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
		try
		{
			JDBC src = source("select customer from orders order by id", Handler.kJDBCResultSet);
			src.setJndiName("java:comp/env/jdbc/orders");
			sources.refresh(src);
			// Data runs from row 3 under the header at row 2, so the third customer, Cy, lands at
			// row 5.
			assertEquals("Cy", sheet.getText(5, 1));
		}
		finally
		{
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}

	@Test
	public void unsupportedColumnTypeFailsWith48AfterTheCellsAreWritten() throws Exception
	{
		// The boolean paid column raises error 48, but only after the customer column has been
		// written down to Cy.
		JDBC src = source("select customer, paid from orders order by id", Handler.kJDBCResultSet);
		try
		{
			sources.refresh(src);
			fail();
		}
		catch (F1Exception e)
		{
			assertEquals(48, e.getError());
		}
		assertEquals("Cy", sheet.getText(5, 1));
		assertNull(sheet.getCell(5, 2));
	}

	@Test
	public void queryWithoutHandlerWritesNothing() throws Exception
	{
		// With kInvalid no rows reach the range, so even the header cell at row 2 stays empty.
		sources.refresh(source("select id from orders", Handler.kInvalid));
		assertNull(sheet.getCell(2, 1));
	}

	@Test
	public void databaseUrlWithSettingsReadsBack() throws Exception
	{
		JDBC src = source("select customer from orders order by id", Handler.kJDBCResultSet);
		// The URL carries its own semicolon-separated setting, and the getter returns the whole
		// string unchanged.
		String parameters = "org.h2.Driver;jdbc:h2:mem:orders;IFEXISTS=TRUE;sa;";
		src.setConnectionParameters(parameters);
		assertEquals(parameters, src.getConnectionParameters());
		sources.refresh(src);
		assertEquals("Cy", sheet.getText(5, 1));
	}

	@Test
	public void textHandlerOnNoRowsWritesNothing() throws Exception
	{
		// No order has an id above 3, so the delimited text handler gets an empty result and
		// writes not even a header.
		sources.refresh(source("select customer from orders where id > 3", Handler.kDelimitedText));
		assertNull(sheet.getCell(2, 1));
	}
}

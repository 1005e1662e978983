/*
 * Connects a book data source to a database through JDBC, in one of two ways: a JNDI lookup of a
 * javax.sql.DataSource, or loading a named driver class and calling DriverManager. connect() opens
 * lazily and reuses an open connection, while a connection handed in through setConnection is used
 * as given. Changing the driver or database disconnects, which closes the connection this object
 * opened, deregisters the driver and closes the statements of every query. Query text and
 * parameters live on the source's first DatabaseQuery, which the setters create on demand. Table
 * and column names are read from the connection's metadata.
 */
package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.spreadsheet.BookImpl;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class JDBC extends SourceImpl implements Source, Query, ParameterizedQuery {
    /**
     * Driver instance loaded from driverName and registered with DriverManager; it stays null
     * until the first connect without a JNDI name, and disconnect clears it.
     */
    private Driver driver;
    /**
     * Reused across calls until it is closed or cleared by disconnect, resetState or
     * takeConnection.
     */
    private Connection connection;
    private String jndiName;
    private String database;
    private String driverName;
    private String userName;
    private String password;
    /**
     * True when the connection came from setConnection: connect then reports success without
     * checking it, and disconnect leaves it open.
     */
    private boolean connectionSet;
    private int optimizationFlag;
    /**
     * When not null, these properties are passed to DriverManager.getConnection in place of the
     * user name and password.
     */
    Properties advancedProperties;
    /**
     * Class objects for the reflective calls, filled on first use through lookupClass.
     */
    static Class stringClass;
    static Class objectClass;
    static Class classClass;

    public JDBC(String s, BookImpl bookimpl) {
        super(s, bookimpl);
        jndiName = "";
        database = "";
        driverName = "";
        userName = "";
        password = "";
        connectionSet = false;
    }

    /**
     * Returns whether a connection is available, opening one when needed. The order is: a
     * caller-set connection, then a non-empty JNDI name, then the driver class. Class-loading,
     * reflection and SQL exceptions propagate. With no JNDI name and an empty driver name,
     * Class.forName fails and its exception is thrown.
     */
    public boolean connect() throws Exception {
        boolean connected = false;
        if (connectionSet)
            connected = true;
        else if (jndiName != null && jndiName.length() > 0) {
            // JNDI lookup done by reflection so the naming classes stay optional
            Class class_ = Class.forName("javax.naming.InitialContext");
            if (class_ != null) {
                // The InitialContext is built with its default environment, so the naming setup
                // comes from the platform's usual JNDI configuration.
                Object context = class_.newInstance();
                if (context != null) {
                    Class aclass[] = new Class[1];
                    Class class1;
                    // Each needed Class is fetched once and kept in the static field for later
                    // calls.
                    if (stringClass != null)
                        class1 = stringClass;
                    else
                        stringClass = class1 = lookupClass("java.lang.String");
                    aclass[0] = class1;
                    Method method = class_.getMethod("lookup", aclass);
                    Object lookupArgs[] = new Object[1];
                    lookupArgs[0] = jndiName;
                    Object found = method.invoke(context, lookupArgs);
                    if (found != null) {
                        Class class2 = Class.forName("javax.sql.DataSource");
                        Class class3 = Class.forName("javax.rmi.PortableRemoteObject");
                        Class aclass1[] = new Class[2];
                        Class class4;
                        if (objectClass != null)
                            class4 = objectClass;
                        else
                            objectClass = class4 = lookupClass("java.lang.Object");
                        aclass1[0] = class4;
                        Class class5;
                        if (classClass != null)
                            class5 = classClass;
                        else
                            classClass = class5 = lookupClass("java.lang.Class");
                        aclass1[1] = class5;
                        // PortableRemoteObject.narrow(found, DataSource.class) converts the
                        // looked-up object to a DataSource before getConnection is called on it.
                        Method method1 = class3.getMethod("narrow", aclass1);
                        Object narrowArgs[] = new Object[2];
                        narrowArgs[0] = found;
                        narrowArgs[1] = class2;
                        Object dataSource = method1.invoke(null, narrowArgs);
                        // If the narrowed object is not a DataSource, connected stays false and no
                        // exception is thrown.
                        if (dataSource != null && class2.isInstance(dataSource)) {
                            Class aclass2[] = new Class[2];
                            Class class6;
                            if (stringClass != null)
                                class6 = stringClass;
                            else
                                stringClass = class6 = lookupClass("java.lang.String");
                            aclass2[0] = class6;
                            Class class7;
                            if (stringClass != null)
                                class7 = stringClass;
                            else
                                stringClass = class7 = lookupClass("java.lang.String");
                            aclass2[1] = class7;
                            Method method2 = class2.getMethod("getConnection", aclass2);
                            Object connectArgs[] = new Object[2];
                            connectArgs[0] = userName;
                            connectArgs[1] = password;
                            // DataSource.getConnection(user, password) is called only when there
                            // is no open connection, so an open one is reused.
                            if (connection == null || connection.isClosed())
                                connection = (Connection) method2.invoke(dataSource, connectArgs);
                            connected = connection != null;
                        }
                    }
                }
            }
        } else {
            // The driver is loaded and registered once. A failed registration clears it, so the
            // next connect tries again.
            if (driver == null) {
                driver = (Driver) Class.forName(driverName).newInstance();
                try {
                    DriverManager.registerDriver(driver);
                } catch (SQLException e) {
                    driver = null;
                    throw e;
                }
            }
            if (driver != null) {
                // An open connection is kept. A missing or closed one is replaced, and
                // advancedProperties win over the user name and password.
                if (connection == null || (connection != null) && connection.isClosed())
                    try {
                        if (advancedProperties != null)
                            connection = DriverManager.getConnection(database, advancedProperties);
                        else
                            connection = DriverManager.getConnection(database, userName, password);
                    } catch (SQLException e) {
                        // Cleared on failure so that a later connect starts over instead of
                        // holding a stale connection.
                        connection = null;
                        throw e;
                    }
            }
            connected = driver != null && connection != null;
        }
        return connected;
    }

    /**
     * Whether the settings give a connection; the reasons one can't be had are thrown as connect
     * throws them.
     */
    public boolean isValid() throws Exception {
        return connect();
    }

    /**
     * Runs disconnect when the object is collected, releasing a self-opened connection and the
     * driver registration.
     */
    public void finalize() {
        disconnect();
    }

    public Properties getAdvancedConnectionProperties() {
        // Hands out a clone, so callers can't change the stored properties through the returned
        // object; null when none were set.
        return (Properties) (advancedProperties != null ? advancedProperties.clone() : null);
    }

    /**
     * Connects and returns the current connection; the result of connect is not checked, so this
     * can return null. For the driver class org.hsql.jdbcDriver the field is cleared, so the
     * caller keeps that connection and the next connect opens a new one.
     */
    public Connection takeConnection() throws Exception {
        connect();
        Connection connection = this.connection;
        // connections of this driver are not kept for reuse
        if (driverName != null && driverName.equals("org.hsql.jdbcDriver"))
            this.connection = null;
        return connection;
    }

    /**
     * Joins driver, database, user and password with ';'. For example, driver d, database jdbc:x,
     * user u and password p give d;jdbc:x;u;p, which setConnectionParameters splits back.
     */
    public String getConnectionParameters() {
        StringBuffer buffer = new StringBuffer(getDriverName());
        buffer.append((new StringBuffer(";")).append(getDatabase()).toString());
        buffer.append((new StringBuffer(";")).append(getUserName()).toString());
        buffer.append((new StringBuffer(";")).append(getPassword()).toString());
        return buffer.toString();
    }

    public int getConnectionUseOptimizationFlag() {
        // Stored and reported only; setting it marks the book modified.
        return optimizationFlag;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Lists table names through metadata; i picks the kind: 0 tables, 1 views, 2 aliases and
     * synonyms, 3 system tables, 4 global and local temporaries. The result is an empty vector
     * when connect returns false.
     */
    public Vector getTableNames(int i) throws Exception {
        Vector vector = new Vector();
        if (connect()) {
            String as[] = new String[2];
            switch (i) {
                case 0:
                    as[0] = "TABLE";
                    // Kinds with a single type name fill the second slot with a blank.
                    as[1] = " ";
                    break;

                case 1:
                    as[0] = "VIEW";
                    as[1] = " ";
                    break;

                case 2:
                    as[0] = "ALIAS";
                    as[1] = "SYNONYM";
                    break;

                case 3:
                    as[0] = "SYSTEM TABLE";
                    as[1] = " ";
                    break;

                case 4:
                    as[0] = "GLOBAL TEMPORARY";
                    as[1] = "LOCAL TEMPORARY";
                    break;
            }
            // Any catalog and schema, every name ("%"); column 3 of the result is TABLE_NAME.
            ResultSet resultset = connection.getMetaData().getTables(null, null, "%", as);
            while (resultset.next())
                vector.addElement(resultset.getString(3));
            resultset.close();
        }
        return vector;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getJndiName() {
        return jndiName;
    }

    public int getParameterType(int i) {
        // getDataQuery(false) never creates a query, so this returns -1 when there is no query or
        // no parameter at index i.
        DatabaseQuery dataquery = (DatabaseQuery) getDataQuery(false);
        DatabaseQueryParameter parameter = null;
        if (dataquery != null)
            parameter = dataquery.getParameterCollection().getParameter(i);
        if (parameter != null)
            return parameter.getType();
        else
            return -1;
    }

    public String getParameterValue(int i) {
        // Returns null in the same cases in which getParameterType returns -1.
        DatabaseQuery dataquery = (DatabaseQuery) getDataQuery(false);
        DatabaseQueryParameter parameter = null;
        if (dataquery != null)
            parameter = dataquery.getParameterCollection().getParameter(i);
        if (parameter != null)
            return parameter.getValue();
        else
            return null;
    }

    public int getParametersCount() {
        DatabaseQuery dataquery = (DatabaseQuery) getDataQuery(false);
        // Counts only input parameters, and returns -1 rather than 0 when no query exists.
        if (dataquery != null)
            return dataquery.getParameterCollection().getInputParameterCount();
        else
            return -1;
    }

    public String getPassword() {
        return password;
    }

    public String getQuery() {
        // Query text of the first query, or null when the source has none.
        DatabaseQuery dataquery = (DatabaseQuery) getDataQuery(false);
        if (dataquery != null)
            return dataquery.getQuery();
        else
            return null;
    }

    public Vector getColumnNames(String s) throws Exception {
        Vector vector = new Vector();
        if (connect() && s != null) {
            // Column 4 of getColumns is COLUMN_NAME. The vector is empty when s is null or no
            // connection is available.
            ResultSet resultset = connection.getMetaData().getColumns(null, null, s, null);
            while (resultset.next())
                vector.addElement(resultset.getString(4));
            resultset.close();
        }
        return vector;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isContainsParameters() {
        boolean flag = false;
        DataQuery dataquery = getDataQuery(false);
        // False when no query exists; otherwise the parameter collection decides.
        if (dataquery != null)
            flag = ((DatabaseQuery) dataquery).getParameterCollection().isContainsInputParameters();
        return flag;
    }

    /**
     * Refreshes every query of the source in order, not only the first one as SourceImpl.refresh
     * does; an exception from one query stops the rest.
     */
    public void refresh(DataRangeSink datarangesink) throws Exception {
        DataQueryCollection dataquerycollection = getDataQueryCollection();
        DataQuery adataquery[] = dataquerycollection.get();
        if (adataquery != null) {
            for (int i = 0; i < adataquery.length; i++)
                adataquery[i].refresh(datarangesink);

            return;
        } else {
            return;
        }
    }

    /**
     * Releases resources and clears the driver, connection and caller-set flag so that the next
     * connect starts fresh. An SQLException from close skips the deregistration and is ignored.
     * Each query is then cast to JdbcQuery so that its statement can be closed.
     */
    private void disconnect() {
        // a connection handed in by the caller is not closed here
        if (!connectionSet)
            try {
                if (connection != null)
                    connection.close();
                if (driver != null)
                    DriverManager.deregisterDriver(driver);
            } catch (SQLException ignored) {
            }
        DataQueryCollection dataquerycollection = getDataQueryCollection();
        if (!dataquerycollection.isEmpty()) {
            DataQuery adataquery[] = dataquerycollection.get();
            for (int i = 0; i < adataquery.length; i++)
                ((JdbcQuery) adataquery[i]).closeStatement();

        }
        driver = null;
        connection = null;
        connectionSet = false;
    }

    public void resetState() {
        // Clears all settings without closing the connection or deregistering the driver, unlike
        // disconnect, and does not mark the book modified.
        super.resetState();
        driver = null;
        connection = null;
        jndiName = "";
        database = "";
        driverName = "";
        userName = "";
        password = "";
        connectionSet = false;
        optimizationFlag = 0;
        advancedProperties = null;
    }

    public void setAdvancedConnectionProperties(Properties properties) {
        // Stores a clone, so later changes to the caller's object don't reach the connection
        // settings.
        advancedProperties = (Properties) (properties != null ? properties.clone() : null);
    }

    public void setConnection(Connection connection) {
        // A non-null connection makes connect use it as is and keeps disconnect from closing it;
        // null returns to self-managed connecting.
        connectionSet = connection != null;
        this.connection = connection;
    }

    /**
     * Splits on ';' into driver, database, user and password, the order getConnectionParameters
     * writes. An empty part gives an empty field, and a ';' past the third belongs to the database
     * URL. A null string changes nothing, and fewer than four parts set the remaining fields to
     * null.
     */
    public void setConnectionParameters(String s) {
        String fields[] = null;
        if (s != null) {
            fields = new String[4];
            String parts[] = s.split(";", -1);
            // Surplus parts beyond four are joined back into the database URL. For
            // "d;jdbc:a;b;u;p" there are 5 parts and extra is 1: j=2 appends "b" to give jdbc:a;b,
            // j=3 sets the user to u and j=4 sets the password to p. Splitting with limit -1 keeps
            // trailing empty parts.
            int extra = Math.max(parts.length - 4, 0);
            for (int j = 0; j < parts.length; j++)
                if (j < 2)
                    fields[j] = parts[j];
                else if (j <= extra + 1)
                    fields[1] = fields[1] + ";" + parts[j];
                else
                    fields[j - extra] = parts[j];

        }
        if (fields != null) {
            // setDriverName and setDatabase each disconnect, so applying parameters drops any open
            // connection, and each of the four setters marks the book modified.
            setDriverName(fields[0]);
            setDatabase(fields[1]);
            setUserName(fields[2]);
            setPassword(fields[3]);
        }
    }

    public void setConnectionUseOptimizationFlag(int i) {
        optimizationFlag = i;
        notifyChanged();
    }

    public void setDatabase(String s) {
        database = s;
        // Disconnects so that the next connect opens against the new database URL.
        disconnect();
        notifyChanged();
    }

    public void setDriverName(String s) {
        driverName = s;
        // Disconnects so that the next connect loads and registers the new driver class.
        disconnect();
        notifyChanged();
    }

    public void setJndiName(String s) {
        // Unlike the driver and database setters, this one does not disconnect, so an open
        // connection stays in use.
        jndiName = s;
        notifyChanged();
    }

    public void setParameter(int i, int j, String s) {
        // Creates the first query when none exists, so parameters can be set before the query
        // text.
        DatabaseQuery dataquery = (DatabaseQuery) getDataQuery(true);
        dataquery.getParameterCollection().addInputParameter(i, j, s);
    }

    public void setPassword(String s) {
        password = s;
        notifyChanged();
    }

    public void setQuery(String s) {
        // Creates the first query when none exists before storing the text.
        DatabaseQuery dataquery = (DatabaseQuery) getDataQuery(true);
        dataquery.setQuery(s, false);
    }

    public void setUserName(String s) {
        userName = s;
        notifyChanged();
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so callers need not declare
     * ClassNotFoundException.
     */
    static Class lookupClass(String s) {
        Class class_;
        try {
            class_ = Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return class_;
    }
}

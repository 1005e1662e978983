package com.f1j.swing.spreadsheet;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.tools.PageController;

/**
 * The source and query that the data pages edit, the backups that undo their changes, and the
 * settings one page hands on to the next.
 */
public interface DataSourceController
    extends PageController
{

    public JDBC getSource();

    public void setSource(Source source);

    public DataSourceCollection getSourceCollection();

    /**
     * Keeps the source's settings until restoreSource puts them back. A backup already held is
     * kept, so a page saved twice restores the first state.
     */
    public void backupSource();

    public void restoreSource() throws Throwable;

    public DataQueryCollection getQueryCollection();

    public DataQuery getDataQuery();

    public void setDataQuery(DataQuery dataquery);

    /**
     * Keeps the query's text, handler, options and parameters until restoreQuery puts them back.
     * A backup already held is kept.
     */
    public void backupQuery() throws Throwable;

    public void restoreQuery() throws Throwable;

    public boolean isRefreshOnOpen();

    public void setRefreshOnOpen(boolean flag);

    public boolean hasParameters();

    public void setHasParameters(boolean flag);

    public boolean isCustomHandler();

    public void setCustomHandler(boolean flag);
}

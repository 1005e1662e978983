/*
 * Base of a book's data sources. Each source owns a lazily created query collection. The handler,
 * code page and refresh-on-open setting are read and written on the first query, which
 * getDataQuery(true) creates when none exists, while the other flags are fields here. Data ranges
 * are bound to a query through their sheet's DataRangeCollection. Setters mark the book modified
 * under its lock through notifyChanged, which subclasses also call.
 */
package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.SourceDataQueryCollection;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.query.BaseDataQuery;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.BookImpl;
import com.seldelor.util.BaseObject;
import com.seldelor.util.F1Exception;

public abstract class SourceImpl extends BaseObject implements Source {
    /**
     * -1 means unset; setRefreshIndex keeps it between -1 and 128.
     */
    protected int refreshIndex;
    protected String name;
    /**
     * Null until getDataQueryCollection creates it, so reads go through that method.
     */
    protected DataQueryCollection dataQueryCollection;
    /**
     * Owning book, used for name validation, the modified flag and sheet lookups.
     */
    protected BookImpl book;
    protected boolean removeSourceBeforeSave;
    protected short codePage;
    protected boolean backgroundRefresh;
    /**
     * Only stored and read here; resetState leaves it unchanged.
     */
    private boolean enabled;

    public SourceImpl(String s, BookImpl bookimpl) {
        refreshIndex = -1;
        removeSourceBeforeSave = false;
        backgroundRefresh = true;
        enabled = true;
        name = s;
        book = bookimpl;
    }

    /**
     * Only validates the new name against the book's source collection and throws F1Exception if
     * it is rejected; setName stores the name.
     */
    private void renameSource(String s) throws F1Exception {
        DataSourceCollectionImpl datasourcecollectionimpl = (DataSourceCollectionImpl) book.getDataSourceCollection();
        datasourcecollectionimpl.validateName(s);
    }

    public short getCodePage() {
        // getDataHandler creates the first query when there is none, so reading the code page of
        // an empty source adds a query; the result is 0 when there is no handler.
        Handler groupandtabledatahandler = getDataHandler();
        if (groupandtabledatahandler != null)
            return (short) groupandtabledatahandler.getCodePage();
        else
            return 0;
    }

    public Handler getDataHandler() {
        // Creates the first query when there is none; that query must be a BaseDataQuery for the
        // cast.
        return ((BaseDataQuery) getDataQuery(true)).getDataHandler();
    }

    public int getDataHandlerType() {
        // Returns -1 when no query exists, without creating one.
        DataQuery dataquery = getDataQuery(false);
        if (dataquery != null)
            return dataquery.getDataHandlerType();
        else
            return -1;
    }

    public DataQueryCollection getDataQueryCollection() {
        if (dataQueryCollection == null)
            dataQueryCollection = new SourceDataQueryCollection(this, book);
        return dataQueryCollection;
    }

    public DataRange[] getDataRanges() {
        DataRange adatarange[] = null;
        DataQuery dataquery = getDataQuery(false);
        // Copies the first query's ranges into a new array; an empty array rather than null is
        // returned when there is no query.
        if (dataquery != null) {
            DataRange adatarange1[] = dataquery.getDataRanges();
            adatarange = new DataRange[adatarange1.length];
            for (int i = 0; i < adatarange1.length; i++)
                adatarange[i] = adatarange1[i];

        }
        if (adatarange == null)
            adatarange = new DataRange[0];
        return adatarange;
    }

    // returns the first query of this source, creating one when asked to and none exists
    public DataQuery getDataQuery(boolean create) {
        DataQuery dataquery = null;
        DataQueryCollection dataquerycollection = getDataQueryCollection();
        boolean empty = dataquerycollection.isEmpty();
        if (empty && create)
            try {
                // A factory failure is rethrown unchecked, carrying the original error as its cause.
                dataquery = dataquerycollection.factory(getName());
            } catch (F1Exception e) {
                throw new IllegalStateException(e);
            }
        else if (!empty)
            dataquery = dataquerycollection.get()[0];
        return dataquery;
    }

    public String getName() {
        return name;
    }

    public int getRefreshIndex() {
        return refreshIndex;
    }

    /**
     * Updates every range of every query, not only those of the first; each range must be a
     * DataRangeImpl.
     */
    public void updateDataRanges() throws F1Exception {
        DataQueryCollection dataquerycollection = getDataQueryCollection();
        boolean empty = dataquerycollection.isEmpty();
        if (!empty) {
            DataQuery adataquery[] = dataquerycollection.get();
            for (int i = 0; i < adataquery.length; i++) {
                DataRange adatarange[] = adataquery[i].getDataRanges();
                for (int j = 0; j < adatarange.length; j++)
                    ((DataRangeImpl) adatarange[j]).update();

            }

        }
    }

    public boolean isEnableBackgroundRefresh() {
        return backgroundRefresh;
    }

    public boolean isEnableRefreshOnFileOpen() {
        // Creates the first query when there is none.
        return getDataQuery(true).isEnableRefreshOnFileOpen();
    }

    public boolean isEnableSourceRemovalBeforeSave() {
        return removeSourceBeforeSave;
    }

    /**
     * True if any query listens to the range. Unlike getDataRanges, this checks every query.
     */
    public boolean isListening(DataRange datarange) {
        DataQueryCollection dataquerycollection = getDataQueryCollection();
        DataQuery adataquery[] = dataquerycollection.get();
        if (adataquery != null) {
            for (int i = 0; i < adataquery.length; i++)
                if (adataquery[i].isListening(datarange))
                    return true;

            return false;
        } else {
            return false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Refreshes only the first query and does nothing when there is none; JDBC overrides this to
     * refresh all queries.
     */
    public void refresh(DataRangeSink datarangesink)
            throws Exception {
        DataQuery dataquery = getDataQuery(false);
        if (dataquery != null)
            dataquery.refresh(datarangesink);
    }

    /**
     * Binds the range to the first query, created if needed, on the first sheet whose collection
     * maps the range's name to this same object. For example, with a range named R on sheet 2,
     * sheets 0 and 1 are skipped because they lack R or hold a different object by that name. A
     * failure from setDataQuery is ignored, and with no match the range stays unbound.
     */
    public void registerDataRangeListener(DataRange datarange) {
        int i = book.getSheetCount();
        String s = datarange.getName();
        for (int j = 0; j < i; j++) {
            DataRangeCollection datarangecollection = book.getSheet(j).getDataRangeCollection();
            if (datarange != datarangecollection.find(s))
                continue;
            try {
                datarangecollection.setDataQuery(datarange, getDataQuery(true));
            } catch (F1Exception ignored) {
            }
            return;
        }

    }

    /**
     * Restores the constructor defaults for the refresh index, both flags and the code page field.
     * The name, book, queries and enabled flag stay as they are, and the book is not marked
     * modified.
     */
    protected void resetState() {
        refreshIndex = -1;
        removeSourceBeforeSave = false;
        codePage = 0;
        backgroundRefresh = true;
    }

    public void setCodePage(short word0) {
        Handler groupandtabledatahandler = getDataHandler();
        // Without a handler nothing is stored and the book is not marked modified.
        if (groupandtabledatahandler != null) {
            groupandtabledatahandler.setCodePage(word0);
            notifyChanged();
        }
    }

    public void setDataHandler(int i) throws F1Exception {
        getDataQuery(true).setDataHandlerType(i);
    }

    public void setEnableBackgroundRefresh(boolean flag) {
        backgroundRefresh = flag;
    }

    public void setEnableRefreshOnFileOpen(boolean flag) {
        getDataQuery(true).setEnableRefreshOnFileOpen(flag);
    }

    public void setEnableSourceRemovalBeforeSave(boolean flag) {
        removeSourceBeforeSave = flag;
        notifyChanged();
    }

    public void notifyChanged() {
        // The lock is released in finally, so an exception from setModified does not leave the
        // book locked.
        book.getLock();
        try {
            book.setModified(true);
        } finally {
            book.releaseLock();
        }
    }

    public void setName(String s) throws F1Exception {
        // Validation runs only when the name differs ignoring case, so changing Sales to SALES
        // skips it, yet the new spelling is still stored.
        if (!s.equalsIgnoreCase(name))
            renameSource(s);
        name = s;
        notifyChanged();
    }

    public void setRefreshIndex(int i) {
        // Clamped to -1 through 128: 200 becomes 128, -5 becomes -1 and 10 stays 10.
        refreshIndex = Math.max(Math.min(i, 128), -1);
        notifyChanged();
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    /**
     * Uses the same identity search as registerDataRangeListener but unbinds the range by setting
     * its query to null.
     */
    public void unregisterDataRangeListener(DataRange datarange) {
        int i = book.getSheetCount();
        String s = datarange.getName();
        for (int j = 0; j < i; j++) {
            DataRangeCollection datarangecollection = book.getSheet(j).getDataRangeCollection();
            if (datarange != datarangecollection.find(s))
                continue;
            try {
                datarangecollection.setDataQuery(datarange, null);
            } catch (F1Exception ignored) {
            }
            return;
        }

    }
}

package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.seldelor.util.F1Exception;

/**
 * Contract that each data source of a book meets: a name, a refresh index, flags for refresh on
 * file open, removal before save and background refresh, a code page and data handler, and the
 * data queries and data ranges tied to it. SourceImpl keeps the handler, code page and
 * refresh-on-open setting on the source's first query, and the other flags in its own fields.
 */
public interface Source {
    short getCodePage();

    Handler getDataHandler();

    int getDataHandlerType();

    int getRefreshIndex();

    String getName();

    DataQueryCollection getDataQueryCollection();

    DataRange[] getDataRanges();

    boolean isListening(DataRange datarange);

    boolean isEnableRefreshOnFileOpen();

    boolean isEnableSourceRemovalBeforeSave();

    boolean isEnableBackgroundRefresh();

    void refresh(DataRangeSink datarangesink) throws Exception;

    void registerDataRangeListener(DataRange datarange);

    void setCodePage(short word0);

    void setDataHandler(int i) throws F1Exception;

    void setEnableRefreshOnFileOpen(boolean flag);

    void setEnableSourceRemovalBeforeSave(boolean flag);

    void setEnableBackgroundRefresh(boolean flag);

    void setName(String s) throws F1Exception;

    /**
     * SourceImpl clamps the index to the range -1 to 128.
     */
    void setRefreshIndex(int i) throws F1Exception;

    void unregisterDataRangeListener(DataRange datarange);
}

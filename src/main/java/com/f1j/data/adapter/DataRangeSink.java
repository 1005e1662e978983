package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeIterator;

/*! \interface DataRangeSink
 \brief DataRangeSink is an interface for performing import and export operations on DataRanges.
 */
public interface DataRangeSink extends DataRangeIterator {
    /*!
     \brief This method clears the Ranges associated with this sink.
     The Ranges can be associated with the sink by calling the setRanges() method.
     */
    void clear();
    /*!
     \brief Sets additional optional parameters.
     Use this method to set specific options that determine how the data should be handled by the DataRangeSink implementation.
     \param isPreviewOnly
     \param profileXML
     */
    void setOptions(boolean isPreviewOnly, String profileXML);
    /*!
     \brief Sets an array of DataRanges for the sink.
     \param ranges the array of Ranges to set
     */
    void setRanges(DataRange[] ranges); 
}

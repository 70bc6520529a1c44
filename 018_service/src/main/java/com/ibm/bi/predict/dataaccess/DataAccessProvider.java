package com.ibm.bi.predict.dataaccess;

/**
 * The data an analysis reads: its fields (metadata) and its rows. The caller releases it once the
 * analysis is done.
 */
public interface DataAccessProvider {
    /**
     * ExploreService resets the iterator before reading it.
     */
    DataIterator getDataIterator();

    /** @return how the provider's values are to be shown, or null for as they are */
    Decorator getDecorator();

    MetaData getMetaData();

    /**
     * The caller calls this once the analysis is done.
     */
    void release();
}

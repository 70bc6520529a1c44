/*
 * Base for the TM1 metadata queries: it holds the session that supplies the connection, server,
 * loader and cube cache, plus a locale and a from/size paging window that subclasses read in
 * execute. Callers configure the query, call execute to get a list of records, and then call
 * release. By default paging covers everything from index 0, and checkRangeRestrictions is the
 * shared guard that subclasses run first.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1CubeCache;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataLoader;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.LocaleConverter;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.List;
import java.util.Locale;

public abstract class MetadataQuery<RESULT_TYPE> implements IReleasable {
    /**
     * Used until a locale is set, and again whenever setLocale receives null.
     */
    protected final static Locale DEFAULT_LOCALE = LocaleConverter.strToLocale("en-us");
    /**
     * Shared empty array that subclasses pass to the loader when no member properties are
     * requested.
     */
    public final static String[] EMPTY_PROPERTY_ARRAY = new String[0];

    private final TM1MetadataSession mSession;
    
    protected Locale mLocale = DEFAULT_LOCALE;
    protected int mRangeFrom = 0;
    /**
     * Integer.MAX_VALUE means no limit; subclasses compute min(size, count - from), which avoids
     * adding to this value.
     */
    protected int mRangeSize = Integer.MAX_VALUE;
    
    protected MetadataQuery(final TM1MetadataSession session) {
        mSession = session;
    }

    public final void setLocale(final Locale locale) {
        if(null == locale) {
            mLocale = DEFAULT_LOCALE;
        } else {
            mLocale = locale;
        }
    }
    
    /**
     * Not validated here; negative values are rejected only when checkRangeRestrictions runs.
     */
    public final void setRangeFrom(final int from) {
        mRangeFrom = from;
    }
    
    public final void setRangeSize(final int size) {
        mRangeSize = size;
    }
    
    /**
     * For from 2 and size 3, indexes 2, 3 and 4 are in range and 5 is not.
     */
    protected final boolean isInRange(final int index) {
        // subtract rather than add so the default size of Integer.MAX_VALUE cannot overflow
        return index >= mRangeFrom && index - mRangeFrom < mRangeSize;
    }
    
    protected final TM1MetadataSession getSession() {
        return mSession;
    }
    
    protected final TM1Connection getConnection() {
        return mSession.getConnection();
    }
    
    protected final Server getServer() {
        return mSession.getServer();
    }
    
    protected final TM1MetadataLoader getLoader() {
        return mSession.getLoader();
    }
    
    /**
     * Taken from the connection, not directly from the session.
     */
    protected final TM1CubeCache getCubeCache() {
        return getConnection().getCubeCache();
    }
    
    /**
     * Zero is allowed for both values; only negatives throw, and they are reported as an internal
     * error.
     */
    protected void checkRangeRestrictions() {
        if(mRangeFrom < 0 || mRangeSize < 0) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                                          "Illegal from/size restriction range.");
        }
    }

    public abstract List<RESULT_TYPE> execute() throws TM1Exception;

    @Override
    public void release() {
    }
}

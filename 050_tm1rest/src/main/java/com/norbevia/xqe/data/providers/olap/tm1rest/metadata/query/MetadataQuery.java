/*
 * Base for metadata queries against a TM1 REST session: a caller creates a subclass, sets locale,
 * cube locales, range and the subclass's own restrictions, then calls execute to get a list of
 * records. Subclasses reach the session's connection, cube cache and a loader chosen by the cube
 * locales through the protected getters here. They call checkRangeRestrictions and
 * throwRestrictionMissing to reject bad input before loading anything.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTCubeCache;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataLoader;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class MetadataQuery<RESULT_TYPE> implements IReleasable
{
    protected static final Locale DEFAULT_LOCALE = LocaleConverter.strToLocale("en-us");
    public final static String[] EMPTY_PROPERTY_ARRAY = new String[0];

    private final TM1RESTMetadataSession mSession;

    /**
     * Reset to DEFAULT_LOCALE when setLocale gets null, so subclasses can build captions from it
     * without a null check.
     */
    protected Locale mLocale = DEFAULT_LOCALE;

    protected int mRangeFrom = 0;
    /**
     * With the default start 0 and size Integer.MAX_VALUE the range takes every result; the
     * subclasses return an empty list when the size is below 1.
     */
    protected int mRangeSize = Integer.MAX_VALUE;
    //Param contains a list of locales associated with cube being queried.
    protected List<String> mCubeLocales;

    protected MetadataQuery(TM1RESTMetadataSession session)
    {
        mSession = session;
    }

    public final void setLocale(Locale locale)
    {
        if (null == locale)
        {
            mLocale = DEFAULT_LOCALE;
        }
        else
        {
            mLocale = locale;
        }
    }

    public final void setCubeLocales(List<String> cubeLocales)
    {
        mCubeLocales = cubeLocales;
    }

    public final List<String> getCubeLocales()
    {
        // A missing list becomes an empty one, so callers that pass this straight to getLoader
        // never hand it null.
        if(null == mCubeLocales)
        {
            return Collections.emptyList();
        }
        return mCubeLocales;
    }

    public final void setRangeFrom(int from)
    {
        mRangeFrom = from;
    }

    public final void setRangeSize(int size)
    {
        mRangeSize = size;
    }

    protected final boolean isInRange(int index)
    {
        // Size counts from the start, e.g. from 5 and size 3 admit indexes 5, 6 and 7; subtracting
        // before comparing avoids computing from + size, which with the default size would exceed
        // Integer.MAX_VALUE for any positive start.
        return (index >= mRangeFrom && (index - mRangeFrom) < mRangeSize);
    }

    protected final TM1RESTMetadataSession getSession()
    {
        return mSession;
    }

    protected final TM1RESTConnection getConnection()
    {
        return mSession.getConnection();
    }

    protected final TM1RESTMetadataLoader getLoader(List<String> locales)
    {
        return mSession.getLoader(locales);
    }

    protected final TM1RESTCubeCache getCubeCache()
    {
        return getConnection().getCubeCache();
    }

    public abstract List<RESULT_TYPE> execute();

    public void release()
    {
        // nothing
    }

    protected void checkRangeRestrictions()
    {
        // Negative values are rejected before any loading; a size of 0 passes here and the
        // subclasses then return an empty list for it.
        if (mRangeFrom < 0 || mRangeSize < 0)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Illegal from/size restriction range.");
        }
    }

    protected static void throwRestrictionMissing(RestrictionType restrictionType)
    {
        throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, restrictionType.toString());
    }
}

package com.ibm.cognos.aurora.api.query;

import com.ibm.icu.util.TimeZone;

import java.util.Locale;

/**
 * What a query runs with: the session, the locales and time zone (the session's unless set) and
 * the most tuples each result axis may have; it can be canceled.
 */
public interface IQueryContext extends ICancelManager
{
    ISession getSession();

    Locale getContentLocale();

    /**
     * Overrides the session's content locale for this query only.
     */
    void setContentLocale(Locale contentLocale);

    Locale getProductLocale();

    void setProductLocale(Locale productLocale);

    TimeZone getTimeZone();

    int[] getAxisTupleLimits();

    /**
     * Sets the most tuples each result axis may have.
     */
    void setAxisTupleLimits(int[] tupleLimits);

    /**
     * Ends the query and forgets its cancel handlers.
     */
    void terminate();
}

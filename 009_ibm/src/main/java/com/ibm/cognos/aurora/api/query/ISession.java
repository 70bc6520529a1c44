package com.ibm.cognos.aurora.api.query;

import com.ibm.cognos.aurora.api.util.IObservable;
import com.ibm.cognos.aurora.api.util.IResourceContainer;
import com.ibm.icu.util.TimeZone;

import java.util.Locale;

/**
 * A user's session: its locales and time zone and the resources kept for it. Observers are told
 * when it terminates.
 */
public interface ISession extends IObservable<ISession>
{
    Locale getContentLocale();

    Locale getProductLocale();

    TimeZone getTimeZone();

    IResourceContainer getResourceContainer();

    /**
     * Observers of the session are told when it ends.
     */
    void terminate();
}

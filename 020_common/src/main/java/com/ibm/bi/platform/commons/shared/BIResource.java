package com.ibm.bi.platform.commons.shared;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

/**
 * The base of a REST resource: it is given the servlet request it serves and tells the calling
 * user's preferences, taken from the request (its Accept-Language locale for both the product and
 * the content locale).
 */
public abstract class BIResource {

    @Context
    protected HttpServletRequest httpServletRequest;

    /**
     * @return the preferences of the request's user, or null without a request
     */
    protected UserPreferences getUserPreferences() {
        if (null == httpServletRequest) {
            return null;
        }
        Locale locale = httpServletRequest.getLocale();
        // A null request locale falls back to the server's default. Both locales get the same tag,
        // e.g. "de-DE".
        String tag = null == locale ? Locale.getDefault().toLanguageTag() : locale.toLanguageTag();
        return new UserPreferences(tag, tag);
    }
}

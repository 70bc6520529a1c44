/*
 * Stores a Locale under the key RUN_LOCALE, following the same pattern as the product locale
 * parameter, and is matchable by default.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

import java.util.Locale;

/**
 *
 * Parameter to indicate the run locale.
 */
public final class RunLocaleParameter extends AbstractConnectionParameter<Locale> {

    public RunLocaleParameter(final Locale runLocale) {
        this(runLocale, true);
    }

    /**
     * Used directly with false when the run locale should not take part in matching.
     */
    public RunLocaleParameter(final Locale runLocale, final boolean isMatchable) {
        super("RUN_LOCALE", runLocale, true, isMatchable);
    }
}

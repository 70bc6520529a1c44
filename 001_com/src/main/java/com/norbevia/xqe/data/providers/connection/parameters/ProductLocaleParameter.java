/*
 * Wraps a Locale as the PRODUCT_LOCALE connection parameter; the single-argument constructor calls
 * the two-argument one with isMatchable true.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

import java.util.Locale;

/**
 *
 * Parameter to indicate the product locale.
 */
public final class ProductLocaleParameter extends AbstractConnectionParameter<Locale> {

    public ProductLocaleParameter(final Locale productLocale) {
        this(productLocale, true);
    }

    /**
     * Only the matchable flag varies between callers, and the third base flag is always true here.
     */
    public ProductLocaleParameter(final Locale productLocale, final boolean isMatchable) {
        super("PRODUCT_LOCALE", productLocale, true, isMatchable);
    }
}

/*
 * Read-only access to a query's data source and its run and design locales.
 */
package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.data.model.IDataSource;

import java.util.Locale;

public interface QueryArguments {
    public IDataSource getDataSource();

    public Locale getRunLocale();

    public Locale getDesignLocale();

}

/*
 * Wraps the list of project locales, copied from the data source's "project_locales" metadata, as
 * the DATASOURCE_PROJECT_LOCALES connection parameter.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

import java.util.List;

public class DataSourceProjectLocales extends AbstractConnectionParameter<List<String>> {
    
    public DataSourceProjectLocales(List<String> dataSourceProjectLocales) {
        super("DATASOURCE_PROJECT_LOCALES", dataSourceProjectLocales, true, false );
    }
}

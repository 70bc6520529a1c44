package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter which makes available the DataSource object to the data provider in a polymorphic sense.
 */
public class DataSourceParameter extends AbstractConnectionParameter<IDataSource> {

    public DataSourceParameter(final IDataSource dataSource) {
        // The last flag is false, unlike most parameters here, so the data source is passed
        // without being matchable.
        super("DATA_SOURCE", dataSource, true, false);
    }

    public IDataSource getDataSource() {
        // value is the field inherited from AbstractConnectionParameter.
        return value;
    }
}

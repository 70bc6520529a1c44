package com.norbevia.xqe.data.providers.relational.jdbc.sqlserver;

import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * SqlServerTabularResult
 * 
 * Tabular result that creates a SqlServerTabularResultIterator and returns the iterator
 */
public class SqlServerTabularResult extends JDBCTabularResult {

    static final long serialVersionUID = 1L;
    
    /**
     * Construct SqlServerTabularResult. Passes all arguments to the base class
     *
     * @param context
     * @param pooledConnection
     * @param queryArgs
     * @param nodeId
     * @param dataProvider
     */
    public SqlServerTabularResult(XDataContext context, IPooledConnection pooledConnection, SQLQueryArguments queryArgs, Integer nodeId,
            JDBCDataProvider dataProvider) {
        super(context, pooledConnection, queryArgs, nodeId, dataProvider);
    }

    /**
     * Returns a new iterator over this result.
     */
    @Override
    public ITabularIterator getTabularIterator() {
        // A new iterator is made on each call, over this result's data context and node id.
        return new SqlServerTabularResultIterator(getDataContext(), nodeId);
    }

    /**
     * SqlServerTabularResultIterator uses the behavior of JDBCTabularResultIterator unchanged.
     */
    private final class SqlServerTabularResultIterator extends JDBCTabularResult.JDBCTabularResultIterator {

        private SqlServerTabularResultIterator(XDataContext context, Integer nodeId) {
            super(context, nodeId);
        }

    }
}

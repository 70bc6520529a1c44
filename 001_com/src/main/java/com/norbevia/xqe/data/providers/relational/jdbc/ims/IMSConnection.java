/*
 * Connects to IMS data sources using the shared JDBC connection code, with one override.
 * getResultSetImpl builds an IMSTabularResult and passes the context, pooled connection, query
 * arguments, node id and provider through unchanged.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.ims;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;

public class IMSConnection extends JDBCConnection
{
  /**
   * Passes the data source straight to JDBCConnection.
   */
  public IMSConnection(IDataSource aDataSource)
  {
    super(aDataSource);
  }

  @Override
  protected JDBCTabularResult getResultSetImpl(XDataContext aContext, IPooledConnection aConnection, SQLQueryArguments queryArgs, Integer aNodeID, JDBCDataProvider provider)
  {
    return new IMSTabularResult(aContext, aConnection, queryArgs, aNodeID, provider);
  }
}

/*
 * Provides the result type for DB2 queries. It adds no behaviour of its own, and every constructor
 * argument goes unchanged to JDBCTabularResult.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.db2;

import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;

public class Db2TabularResult extends JDBCTabularResult
{
  /**
   * A fixed serialization id, so that Java serialization does not derive one from the class's
   * shape.
   */
  static final long serialVersionUID = 1L;

  public Db2TabularResult(XDataContext aContext, IPooledConnection aConnection, SQLQueryArguments queryArgs, Integer aNodeID, JDBCDataProvider aProvider)
  {
    super(aContext, aConnection, queryArgs, aNodeID, aProvider);
  }
}

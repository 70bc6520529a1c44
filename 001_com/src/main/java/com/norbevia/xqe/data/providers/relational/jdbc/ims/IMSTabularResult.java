/*
 * Holds query results read over IMS connections. All state and behaviour come from
 * JDBCTabularResult, and IMSConnection is the class that creates it.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.ims;

import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;

public class IMSTabularResult extends JDBCTabularResult
{

  static final long serialVersionUID = 1L;

  /**
   * Forwards all five arguments, in the same order, to the JDBCTabularResult constructor.
   */
  public IMSTabularResult(XDataContext aContext, IPooledConnection aConnection, SQLQueryArguments queryArgs, Integer aNodeID, JDBCDataProvider aProvider)
  {
    super(aContext, aConnection, queryArgs, aNodeID, aProvider);
  }
}

package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * SQL Row Limit
 */
public class SQLRowLimit extends SQLQueryNode {


  /**
   * The row limit.
   */
  private int nRows;
  
  
  /* (non-Javadoc)
   * @see com.norbevia.xqe.ast.sql.SQLQueryNode#getType()
   */
  @Override
  public int getType() {
    return SQLNodeTypeEnum.SQLROWLIMIT;
  }

  /**
   * Always throws; callers must handle the row limit through its parent node.
   */
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
    // N.B. This is deliberate. It is not supported to be able to visit the limit clause directly.

    throw new UnsupportedOperationException();
  }  
  
  /**
   * The limit is a plain field rather than a node property, so it is 0 until set.
   */
  public int getNRows() {
    return nRows;
  }
  
  public void setNRows(int rowLimit) {
    nRows = rowLimit;
  }
}

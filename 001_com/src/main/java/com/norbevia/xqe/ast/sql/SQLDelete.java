/*
 * Parse-tree node for a DELETE statement; it only reports its node type and dispatches visitors to
 * the matching visit overload.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * Represents an SQL delete statement.
 */
public class SQLDelete extends SQLQueryNode
{
  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLDELETE);
  }


  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }

  
  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLDELETE;
  }

}

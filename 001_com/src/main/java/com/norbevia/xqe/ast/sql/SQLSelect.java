/*
 * Represents a SELECT node in the SQL parse tree, which the parser builds through jjtCreate and
 * visitors reach through accept.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

public class SQLSelect extends SQLQueryNode {


  public static Node jjtCreate(SQLParser p, int jjtid) {
    // Passes the SQLSELECT type code so the created node is tagged the same way getType reports
    // it.
    return (Node)create(p, jjtid, SQLNodeTypeEnum.SQLSELECT);
  }
  
  /* (non-Javadoc)
   * @see com.norbevia.xqe.ast.sql.SQLQueryNode#accept(com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor, com.norbevia.xqe.data.model.IDataSourceCapabilities)
   */
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
    // Passing this selects the visitor's SQLSelect overload, so each node type gets its own
    // handling.
    visitor.visit(this, capabilities);
  }

  @Override
  public int getType() {
    return SQLNodeTypeEnum.SQLSELECT;
  }

}

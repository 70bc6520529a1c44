package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * The SQL distinct clause.
 */
public class SQLDistinct extends SQLDataFlowNode
{
  private static final String CAPABILITIES_KEY = "clauses.Distinct";

  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLDISTINCT);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }

  
  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLDISTINCT;
  }


  /**
   * The distinct node needs to return the number of columns in the query.
   * So even for a SELECT DISTINCT, return the number of columns.  Not 1.
   */
  @Override
  public int getNumberColumns()
  {
    // Delegates to the child, because DISTINCT keeps the full column list of the rows below it.
    return ((SQLQueryNode) getChild(0)).getNumberColumns();
  }


  /**
   * Return the filter node of the child of this node.
   */
  @Override
  public IXQEQueryNode getFilterNode()
  {
    return ((SQLQueryNode) getChild(0)).getFilterNode();
  }

  
  /**
   * get the key for a distinct, to determine whether distinct is supported or not.
   */
  @Override
  protected String getKey()
  {
    return CAPABILITIES_KEY;
  }

  /**
   * Check whether distinct is supported or not.
   */
  public static boolean isFeatureSupported(IDataSourceCapabilities capabilities)
  {
    String pattern = capabilities.getStringValue(CAPABILITIES_KEY, null);

    // An empty pattern counts the same as a missing one.
    if (pattern != null && pattern.length() == 0)
    {
      pattern = null;
    }

    return pattern != null;
  }

  @Override
  public boolean isVectorizable(List<String> ul)
  {
    // DISTINCT is vectorizable exactly when its input is, unlike other flow nodes.
    return ((ISQLQueryNode)getChild(0)).isVectorizable(ul);
  }
}

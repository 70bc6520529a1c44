/*
 * Represents a compute-break (AT) clause under a group by. isFeatureSupported reports whether a
 * data source declares a non-empty clauses.At pattern. isSupportedImpl always rejects the node and
 * records a reason, whatever the capabilities.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * a compute break clause in a group by
 */
public class SQLComputeBreak extends SQLExpression
{
  private static final String CAPABILITIES_KEY = "clauses.At";


  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLCOMPUTEBREAK);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }

  
  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLCOMPUTEBREAK;
  }

  /**
   * Check whether compute break and at clause is supported.
   */
  public static boolean isFeatureSupported(IDataSourceCapabilities capabilities)
  {
    String pattern = capabilities.getStringValue(CAPABILITIES_KEY, null);

    // An empty pattern counts as absent, so only a non-empty string under clauses.At gives true.
    if (pattern != null && pattern.length() == 0)
    {
      pattern = null;
    }

    return pattern != null;
  }


  /**
   * Overrides SQLExpression#isSupportedImpl
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, final List<String> ul)
  {
    // Rejects without consulting the capabilities or the superclass checks.
    addUnsupportedReason(ul, "Unsupported AT Clause.", this);
    return false;
  }

  @Override
  protected String getKey()
  {
    return CAPABILITIES_KEY;
  }

}

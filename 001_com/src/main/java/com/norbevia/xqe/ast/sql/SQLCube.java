/*
 * Represents a CUBE grouping element. It has no data type, is never projectable, and is supported
 * only where the data source gives a non-empty string for operators.groupBy.Cube.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * The SQL Cube function
 */
public class SQLCube extends SQLExpression
{
  private static final String CAPABILITY_KEY = "operators.groupBy.Cube";
  
  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLCUBE);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }

  
  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLCUBE;
  }

  @Override
  public IDataType getDataType()
  {
    // a cube has no data type of its own.
    return null;
  }
  
  /**
   * always return false for filter push down.
   */
  @Override
  public boolean isProjectable()
  {
    return false;
  }
  
  /**
   * check whether cube function is supported or not.
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
  {
    // Only this capability pattern is checked and the superclass checks are not run. A null or
    // empty pattern fails and adds a reason naming operators.groupBy.Cube.
    String pattern = dataSource.getCapabilities().getStringValue(getKey(), null);
    
    boolean result = pattern != null && pattern.length() > 0;
    
    if(!result) 
    {
      addUnsupportedReason(ul, "Unsupported "+getKey(), this);
    }
    
    return result;
  }

  @Override
  protected String getKey()
  {
    return CAPABILITY_KEY;
  }

}

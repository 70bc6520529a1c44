/*
 * Represents an EXISTS predicate whose function name is fixed to Exists at construction and whose
 * capability key is predicates.Exists. It is never nullable and isExecutable returns false. It
 * reports itself vectorizable without checking its operand or recording any reason.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * The SQL Exists function
 */
public class SQLExists extends SQLAbstractBooleanFunction
{
  private static final String FUNCTION_NAME = "Exists";
  
  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLEXISTS);
  }

  public SQLExists()
  {
    super();
    setFunctionName(FUNCTION_NAME);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }


  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLEXISTS;
  }
  

  @Override
  protected String getKey()
  {
    return "predicates.Exists";
  }

  /**
   * Exists is used in query but isExecutable is always false!
   */
  public boolean isExecutable()
  {
    return false;
  }

  @Override
  public boolean isNullable()
  {
    return false;
  }

  
  ///////////////////////////////////////////////////////////////////////////
  //
  // vectorization
  //
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public boolean isVectorizable(List<String> ul)
  {
    return true;
  }
}

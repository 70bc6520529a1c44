package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * Implements the ElementRef function.
 */
public class SQLElementRef extends SQLAbstractFunction
{
  private static final String FUNCTION_NAME = "ElementRef";

  private static final String CAPABILITY_KEY = "expressions.ArrayElementRef";

  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLELEMENTREF);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }


  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLELEMENTREF;
  }


  @Override
  public IDataType getDataType()
  {
    // The first child holds the array being indexed.
    final IDataType dType = ((SQLQueryNode) getChild(0)).getDataType();
    try
    {
      // the element type of the array below; if the child is not an array,
      // its own data type is returned.
      ArrayType type = (ArrayType) dType;
      return type.getElementType();
    }
    catch (ClassCastException cce)
    {
      // A non-array child is not an error; its own type is passed through unchanged.
      return dType;
    }
  }


  /**
   * Return true if array data type is supported 
   * by the data source.
   * 
   * @param dataSource the data source
   * @return true is array is supported, otherwise false.
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, final List<String> ul)
  {
    // Support depends only on the array data type capability, not on CAPABILITY_KEY.
    boolean result = dataSource.getCapabilities().isSupported("dataType.array");
    if (!result)
    {
      addUnsupportedReason(ul, "Array data type is not supported.", this);
    }
    return result;
  }

  /**
   * Return the function name for ElementRef 
   */
  @Override
  public String getFunctionName()
  {
    return FUNCTION_NAME;
  }


  /**
   * Get the capabilities key for this function
   */
  @Override
  protected String getKey()
  {
    return CAPABILITY_KEY;
  }

}

/*
 * Holds a data type as a node property. The node counts as a constant and is never projectable. It
 * matches another node only when their data types are exactly equivalent, and it is supported when
 * the source enables "dataType." plus that type's capabilities key.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * a data type function
 */
public class SQLDataType extends SQLExpression
{
  private static final String PROP_OBJECT_DATATYPE = "dataType";

  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLDATATYPE);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }

  
  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLDATATYPE;
  }

  public void setDataType(IDataType dataType)
  {
    setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
  }

  @Override
  public IDataType getDataType()
  {
    return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
  }


  @Override
  public boolean isSameExpression(final IXQEQueryNode node, final boolean compareCalcDefiniton)
  {
    // The other node is cast to SQLQueryNode and its type is compared with exactlyEquivalent.
    // compareCalcDefiniton is ignored, and this node's type must be a DataType for the cast to
    // succeed.
    return ((DataType)getDataType()).exactlyEquivalent(((SQLQueryNode)node).getDataType());
  }

  
  /**
   * always return false for filter push down.
   */
  @Override
  public boolean isProjectable()
  {
    return false;
  }

  @Override
  public boolean isConstantExpression()
  {
    // Counts as constant even though it has no children, a case the SQLExpression default reports
    // as non-constant.
    return true;
  }

  /**
   * check whether the data type is supported by the data source.
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
  {
    IDataSourceCapabilities capabilities = dataSource.getCapabilities();
    // The capability key comes from the stored type, so setDataType must have been called before
    // the support check. No superclass check runs.
    if (capabilities.isSupported("dataType." + getDataType().getCapabilitiesKey()))
    {
       return true;
    }

    addUnsupportedReason(ul, "Unsupported Data Type"+getDataType().getCapabilitiesKey(), this);
    return false;
  }
}

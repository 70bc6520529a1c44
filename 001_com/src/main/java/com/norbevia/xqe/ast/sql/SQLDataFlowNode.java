package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * An abstract class which deals with selection, distinct, etc. Nodes
 * which affect the flow of records.
 */
public abstract class SQLDataFlowNode extends SQLQueryNode
{
  /**
   * returns the column names which result from this node, taken from its first child.
   */
  @Override
  public List<String> getColumnNames()
  {
    // A flow node passes its columns through unchanged, so its first child must be a query node.
    return ((SQLQueryNode) getChild(0)).getColumnNames();
  }
  

  /**
   * check whether a flow node is supported
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
  {
    boolean result = super.isSupportedImpl(dataSource, ul);
    
    if (result)
    {
      IDataSourceCapabilities capabilities = dataSource.getCapabilities();
      String pattern = getPattern(capabilities);
      // A missing pattern or the literal "false" (in any case) marks the node unsupported.
      if(pattern == null || pattern.compareToIgnoreCase("false") == 0) 
      {
        result = false;
        addUnsupportedReason(ul, "Unsupported " + getKey(), this);
      }
    }
    return result;
  }
  

  @Override
  public boolean isVectorizable(List<String> ul)
  {
    // Subclasses that can be vectorized override this; SQLDistinct does.
    addUnsupportedReasonForVQE(ul, "Unsupported node: " + getNodeTypeName());
    return false;
  }
}

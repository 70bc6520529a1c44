package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * Replaces select-list aliases used inside ORDER BY expressions with copies of the aliased
 * expressions, for sources that cannot resolve such aliases.
 */
public final class DecomposeSQLSortAliasInOrderByExpression extends RQETransformation
{
  /**
   * This key differs from DecomposeSQLSort's, so each transformation is stamped independently.
   */
  protected static final String DECOMPOSE_SQL_SORT_APPLIED = "DecomposeSQLSortAliasInOrderByExpressionApplied";

  public DecomposeSQLSortAliasInOrderByExpression()
  {
    super();

    mName = "Decompose a SQLSort node.";

    mPassNumbers = new int[] { 3 };

    mTypes = new int[] { SQLNodeTypeEnum.SQLSORT };
  }

  @Override 
  public void apply(IXQEQueryNode node,
      IPlanningEnvironment planningEnvironment)
  {
    
    IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
    
    // determine order by expression is using alias of XQE query

    // find the projection so we can access aliases and expressions
    IXQEQueryNode child = node.getChild(0);

    child = child.getChild(0);

    if (child.getType() == SQLNodeTypeEnum.SQLWITH)
    {
      // for unions, use the aliases of the last child for the projection
      child = child.getChild(child.getNumberChildren()-1);
    }

    while ((child.getType() != SQLNodeTypeEnum.SQLPROJECT) &&
           (child.getType() != SQLNodeTypeEnum.SQLGROUPBY))
    {
      child = child.getChild(0);
    }

    SQLProject projection = (SQLProject) child;

    // check each node in the value list
    SQLValueList vList = projection.getOutputList();
    List<SQLAlias> aliasList = vList.getAliasList();

    SQLSortKeyList sortKeyList = ((SQLSort)node).getSortKeyList();

    for (int i = 0; i < sortKeyList.getNumberChildren(); i++)
    {
      SQLSortKey sortKey = (SQLSortKey)sortKeyList.getChild(i);
      IXQEQueryNode sortKeyExpr = sortKey.getChild(0);

      if (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLFID)
      {
        continue;
      }
      else
      {
        // get aliases of sort key expressions
        // use getDescendantsOfType to get FIDs
        // check list of aliases and values in vList for match
        // if match, then replace FID in order by with value from vList 
        @SuppressWarnings("unchecked")
        IXQEQueryNode[] fids = sortKeyExpr.getDescendantsOfType(SQLNodeTypeEnum.SQLFID, false);
        for (IXQEQueryNode fid: fids)
        {
          String alias = null;
          String name = null;
          String tname = null; 

          name = ((SQLFid)fid).getName();
          tname = ((SQLFid)fid).getTableName();
          // Aliases will not have a table name so only compare those unqualified SQLFids
          // Otherwise, they are columns in the SQL and do not clash with aliases
          if (tname == null)
          {
            // aliasList is non-null here only because passesNodeCondition returned false when it
            // was null.
            for (int j =0; j < aliasList.size(); j++)
            {              
              SQLAlias sqlAlias = aliasList.get(j);
              if (sqlAlias != null)
              {
                alias = sqlAlias.getName();
              }
              if ((alias != null) && (name != null) && (name.equals(alias)))
              {          
                // found expression to replace alias in order by with
                IXQEQueryNode exprNode = vList.getChild(((SQLFid)fid).getVirtualColumnNo());
                // A deep copy is inserted so the projection's own expression stays in place.
                IXQEQueryNode copied = nodeFactory.deepCopyNode(exprNode);
                fid.exchange(copied);
                break;
              }
            }
          }
        }
      }
    }
    
    // stamp the query node so that we don't keep checking 
    // and decomposing it over and over until it is right
    node.setPropertyValue(DECOMPOSE_SQL_SORT_APPLIED, Boolean.TRUE);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment planningEnvironment)
  {
    if (node.getPropertyValue(DECOMPOSE_SQL_SORT_APPLIED) == Boolean.TRUE)
    {        
      return false;
    }     
    
    XQETrace trace = planningEnvironment.getTrace();

    // look at the query block
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    IDataSource dataSource = pQueryBlock.getDataSource();

    // set if query block cannot be pushed down
    boolean status = false;

    // determine if order by expression is using alias of XQE query and if order by expression
    // is pushdown-able, then check if capability is supported to push down aliases in 
    // order by expressions
    boolean supportsAliasInOrderByExpression = (dataSource != null && dataSource
        .getCapabilities().isSupported("supports.aliasInOrderByExpression"));
    boolean supportsExpressionsInOrderBy = (dataSource != null && dataSource
        .getCapabilities().isSupported("supports.expressionsInOrderBy"));

    // find the projection so we can access aliases and expressions
    IXQEQueryNode child = node.getChild(0);

    child = child.getChild(0);

    if (child.getType() == SQLNodeTypeEnum.SQLWITH)
    {
      // for unions, use the aliases of the last child for the projection
      child = child.getChild(child.getNumberChildren()-1);
    }

    while ((child.getType() != SQLNodeTypeEnum.SQLPROJECT) &&
           (child.getType() != SQLNodeTypeEnum.SQLGROUPBY))
    {
      child = child.getChild(0);
    }

    SQLProject projection = (SQLProject) child;

    // check each node in the value list
    SQLValueList vList = projection.getOutputList();

    List<SQLAlias> aliasList = vList.getAliasList();
    // Without aliases no ORDER BY name can refer to one.
    if (aliasList == null)
    {
      // no aliases in project for order to be used on
      return false;
    }
    Boolean aliasInOrderByExpression = false;
    Boolean expressionInOrderBy = false;

    SQLSortKeyList sortKeyList = ((SQLSort)node).getSortKeyList();

    for (int i = 0; i < sortKeyList.getNumberChildren(); i++)
    {
      SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
      IXQEQueryNode sortKeyExpr = sortKey.getChild(0);

      if (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLFID)
      {
        continue;
      }
      else
      {
        // get aliases of sort key expressions
        // use getDescendantsOfType to get FIDs
        // check list of aliases for a match
        IXQEQueryNode[] fids = sortKeyExpr.getDescendantsOfType(SQLNodeTypeEnum.SQLFID, false);
        for (IXQEQueryNode fid: fids)
        {
          String alias = null;
          String name = null;
          String tname = null; 

          name = ((SQLFid)fid).getName();
          tname = ((SQLFid)fid).getTableName();

          // A table-qualified fid is a real column, so the key also contains an ordinary
          // expression.
          if (tname != null)
          {
            expressionInOrderBy = true;
          }
          else
          {
            for (int j =0; j < aliasList.size(); j++)
            {              
              SQLAlias sqlAlias = aliasList.get(j);
              if (sqlAlias != null)
              {
                alias = sqlAlias.getName();
              }
              if ((name != null) && (alias != null) && (name.equals(alias)))
              {          
                aliasInOrderByExpression = true;
              }
            }
          }
        }
      }
    }

    if (aliasInOrderByExpression) // if expression does, determine if aliases do
    {
      // Decompose if aliases in ORDER BY expressions are unsupported, or if the key mixes in real
      // columns and expressions in ORDER BY are unsupported.
      if ((supportsAliasInOrderByExpression == false) || 
          ((expressionInOrderBy == true) && (supportsExpressionsInOrderBy == false)))
      {
        // if query cannot support the order by expression then it 
        // should be decomposed with an alias so the alias can be used by XQE
        status = true;
      }
    }

    if (status)
    {
      traceQueryCondition(status, "Alias in order By expression is not supported.", trace);
    }
    else
    {
      traceQueryCondition(status, "Alias in order by expression is supported.", trace);
    }

    return status;
  }
}

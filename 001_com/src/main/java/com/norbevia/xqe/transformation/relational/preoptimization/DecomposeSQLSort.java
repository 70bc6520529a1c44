package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

/**
 * Moves non-fid or unrelated sort keys into the projection as virtual columns and sorts on fids
 * that point at them.
 */
public final class DecomposeSQLSort extends RQETransformation
{
  /**
   * Property that marks a sort node already handled, so passesNodeCondition declines it next time.
   */
  protected static final String DECOMPOSE_SQL_SORT_APPLIED = "DecomposeSQLSortApplied";

  public DecomposeSQLSort()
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
    SQLQueryBlock parentQBlock = (SQLQueryBlock) node.getParent();
    SQLQueryBlock qBlock = (SQLQueryBlock) node.getChild(0);
    IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();

    // look for the sort key list and eliminate any literals within it
    SQLSortKeyList sortKeyList = ((SQLSort) node).getSortKeyList();

    // if the sort key list is empty, we're done
    sortKeyList = eliminateLiterals(sortKeyList);
    // After eliminateLiterals, null means every key was a literal and the whole key list has been
    // detached.
    if (null == sortKeyList)
    {
      // only literals
      return;
    }
    
    // the list is not empty, we must decompose if not 
    // all of elements are fids

    // find the projection so we can access virtual columns
    IXQEQueryNode child = node.getChild(0);

    //
    // We need to navigate to the projection.  For a union we take its last
    // child; otherwise we descend through the first child until we reach
    // a project or a group by.
    //

    child = child.getChild(0);

    // For a union, the last branch's projection supplies the columns.
    if (child.getType() == SQLNodeTypeEnum.SQLWITH)
    {
      child = child.getChild(child.getNumberChildren()-1);
    }

    // Descends through first children until a project or group-by is reached; a chain without
    // either would fail when a leaf is reached.
    while ((child.getType() != SQLNodeTypeEnum.SQLPROJECT) &&
           (child.getType() != SQLNodeTypeEnum.SQLGROUPBY))
    {
      child = child.getChild(0);
    }

    SQLProject projection = (SQLProject) child;

    // look for elements that need a virtual column, create the virtual column
    // and associate the sort key with the virtual column
    SQLValueList vList = projection.getOutputList();

    SQLQueryItemList oldQueryItems = qBlock.getQueryItemList();
    // Changes go into a copy; the original item list is kept for the new outer block created
    // below.
    SQLQueryItemList queryItems = oldQueryItems.copy();

    List<SQLAlias> aliasList = vList.getAliasList();
    int nColumns = vList.getNumberChildren();

    // check each node in the sort key
    for (int i = 0; i < sortKeyList.getNumberChildren(); i++)
    {
      SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
      SQLQueryNode sortKeyExpr = (SQLQueryNode) sortKey.getChild(0);

      // if this element is unrelated, or is not a fid, we need to 
      // manufacture the appropriate virtual column
      if ((sortKey.isUnrelated()) || 
          (sortKeyExpr.getType() != SQLNodeTypeEnum.SQLFID))
      {
        // look for this element in the output list
        sortKeyExpr.detach();
        // The expression is detached before the search; an existing match is reused, otherwise it
        // is appended as a new column. Example: with 3 output columns and no match, index is 3.
        int index = vList.indexOf(sortKeyExpr);
        if (index < 0)
        {
          index = vList.getNumberChildren();

          // we did not find it in output, add it to output and to query items
          vList.addChild(sortKeyExpr);
          // A null alias keeps the alias list the same length as the output list.
          if (aliasList != null)
          {
            aliasList.add(null);
          }
          SQLPreoptimizerUtil.addQueryItem(queryItems, sortKeyExpr);
        }

        // get the position in the virtual column list where we expect to find
        // our virtual column index.  only the index at this point is important.
        // the naming and such will happen later.
        SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
        fid.setVirtualColumnNo(index);
        fid.setDataType(sortKeyExpr.getDataType());
        // The new fid is added after the existing child, which stays first; only the virtual
        // column index is set here, naming happens later.
        sortKey.addChild(fid);
        sortKey.setUnrelated(false);
      }
    }
    parentQBlock.setQueryItemList(queryItems);
    parentQBlock.setNumberColumns(vList.getNumberColumns());
    // The parent block is marked not foreign, so the sort is performed outside the source.
    parentQBlock.setForeign(false);
    qBlock.setQueryItemList(queryItems);
    qBlock.setNumberColumns(vList.getNumberColumns());

    // if we added virtual columns to the Sort, we need a new projection to handle them
    if (vList.getNumberChildren() != nColumns)
    {
      // we need to add a projection node and empty query block node
      projection = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
      node.getParent().insertParent(projection);
      
      // now add the value list
      SQLValueList outputList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
      outputList.setAliasList(vList.getAliasList());
      projection.addChild(outputList);
      
      // create the fids
      for (int i = 0; i < vList.getNumberChildren(); i++)
      {
        SQLQueryItem qItem = queryItems.get(i);
        SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
        fid.setVirtualColumnNo(i);
        fid.setDataType(qItem.getDataType());
        outputList.addChild(fid);
      }

      // create the empty query block node
      SQLQueryBlock pQueryBlock = (SQLQueryBlock) 
        nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);

      pQueryBlock.setForeign(false);
      pQueryBlock.setDataSourceList(qBlock.getDataSourceList());
      // The outer block exposes the original query items, since the extra sort columns are hidden
      // from it.
      pQueryBlock.setQueryItemList(oldQueryItems);
      projection.insertParent(pQueryBlock);
    }
    
    // stamp the query node so that we don't keep checking 
    // and decomposing it over and over until it reaches a point where it 
    // no longer contains any unsupported expressions
    node.setPropertyValue(DECOMPOSE_SQL_SORT_APPLIED, Boolean.TRUE);
  }



  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment planningEnvironment)
  {
    if (node.getPropertyValue(DECOMPOSE_SQL_SORT_APPLIED) == Boolean.TRUE)
    {        
      return false;
    } 

    XQETrace trace = planningEnvironment.getTrace();
    
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) 
                           node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    IDataSource dataSource = pQueryBlock.getDataSource();

    // look at the query block
    // check capability for order by expression or ordinal support
    boolean supportsExpressionsInOrderBy = (dataSource != null && dataSource
        .getCapabilities().isSupported("supports.expressionsInOrderBy"));
    boolean childSupported = true;
    boolean checkedChildSupport = false;
    boolean status = false;

    // find the projection so we can access virtual columns
    // we assume that even complex expressions can be pushed down at this point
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
    
    // get the output list and its aliases
    SQLValueList vList = projection.getOutputList();
    List<SQLAlias> aliasList = vList.getAliasList();

    // check support for order by alias and ordinal
    boolean supportsOrderByAlias = (dataSource != null && dataSource
        .getCapabilities().isSupported("supports.orderByAlias"));
    boolean supportsOrderByOrdinal = (dataSource != null && dataSource
        .getCapabilities().isSupported("supports.orderByOrdinal"));

    // check each node in the value list
    SQLSortKeyList sortKeyList = ((SQLSort) node).getSortKeyList();

    for (int i = 0; i < sortKeyList.getNumberChildren(); i++)
    {
      SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
      IXQEQueryNode sortKeyExpr = sortKey.getChild(0);

      // A key the source does not support, or any key of type 301031, forces decomposition at
      // once.
      if (((dataSource != null) && (sortKey.isSupported(dataSource) == false)) 
          || (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLLITERAL))
      {
        status = true;
        break;
      }

      // related fids and nodes of type 301066 need no further checks
      if ((false == sortKey.isUnrelated()) &&
          (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLFID) ||
          (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLORDINAL))
      {
        continue;
      }
      else
      {
        Boolean aliasInExpression = false;
        
        if (aliasList != null)
        {
          IXQEQueryNode[] sqlFids = sortKeyExpr.getChildrenOfCategory(SQLNodeTypeEnum.SQLFID);
          for (IXQEQueryNode sqlFid: sqlFids)
          {
            String alias = null;
            String name = null;
            String tname = null; 

            name = ((SQLFid)sqlFid).getName();
            tname = ((SQLFid)sqlFid).getTableName();
            // Aliases will not have a table name so only compare those unqualified SQLFids
            // Otherwise, they are columns in the SQL and do not clash with aliases
            if (tname == null)
            {
              for (int j =0; j < aliasList.size(); j++)
              {              
                SQLAlias sqlAlias = aliasList.get(j);
                if (sqlAlias != null)
                {
                  alias = sqlAlias.getName();
                }
                // alias keeps its last non-null value when a later entry is null, so a repeated
                // name can match.
                if ((alias != null) && (name != null) && (name.equals(alias)))
                {
                  // expression found in select list
                  aliasInExpression = true;
                }
              }
            }
          }
        }
        
        // The child's support is computed once per node and only when the source accepts
        // expressions in ORDER BY.
        if ((supportsExpressionsInOrderBy) && (!checkedChildSupport))
        {
          childSupported = (dataSource != null && 
                            node.getChild(0).isSupported(dataSource));
          checkedChildSupport = true;
        }

        // decompose when the expression can only be sorted through an alias or
        // ordinal of a new virtual column, or when the child cannot be pushed down
        if ((! supportsExpressionsInOrderBy && ! aliasInExpression) &&
            (supportsOrderByAlias || supportsOrderByOrdinal) ||
            (! childSupported))
        {
          status = true;
          break;
        }
      }// else it's not a fid
    }// for each sort node

    if (status)
    {
      traceQueryCondition(status, "SORT operator is not supported.", trace);
    }
    else
    {
      traceQueryCondition(status, "SORT operator is supported.", trace);
    }

    return status;
  }

  /**
   * Detaches literal sort keys; returns null when none remain, after detaching the emptied list.
   */
  private SQLSortKeyList eliminateLiterals(SQLSortKeyList node)
  {
    IXQEQueryNode[] children = node.getChildren();

    for (IXQEQueryNode child : children)
    {
      // no need to order by literal
      int type = child.getType();
      if ((type == SQLNodeTypeEnum.SQLLITERAL) ||
          (type == SQLNodeTypeEnum.SQLPARAMETER)||
          (type == SQLNodeTypeEnum.SQLNULL))
      {
        child.detach();
      }
    }

    if (node.getNumberChildren() == 0)
    {
      node.detach();
      node = null;
    }

    return node;
  }
}

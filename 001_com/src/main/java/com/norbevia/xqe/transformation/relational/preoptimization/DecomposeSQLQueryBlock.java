package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.LinkedList;
import java.util.List;

/*
 * This transformation decomposes SQL query block into supported components.
 * If a query block does not pass capability checks and cannot be pushed
 * down, then this transformation marks the query block as not foreign.
 * Top-down traversal on query blocks in a query tree does not guaranty
 * iterative transformation if the check of a node condition depends solely
 * of query block node and does not take into account its children.
 * This transformation likes bottom-up traversal mode.
 */

public final class DecomposeSQLQueryBlock extends RQETransformation
{
  /**
   * Runs bottom-up in pass 14 so child blocks are settled before their parents are checked.
   */
  public DecomposeSQLQueryBlock()
  {
    super();

    mName = "DecomposeSQLQueryBlock.";

    mPassNumbers = new int[] { 14 };

    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;

    mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
  }

  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment planningEnvironment)
  {
    SQLQueryBlock qBlock = (SQLQueryBlock) node;

    // Marking the block not foreign keeps it from being pushed down to the source.
    qBlock.setForeign(false);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment planningEnvironment)
  {
    XQETrace trace = planningEnvironment.getTrace();

    // look at the data source
    SQLQueryBlock qBlock = (SQLQueryBlock) node;
    IDataSource dataSource = qBlock.getDataSource();

    // set if query block cannot be pushed down
    boolean status;

    List<String> list = new LinkedList<String>();
    
    // look at the query block
    if (qBlock.isForeign() == false)
    {
      // if a query block was already detached from foreign, no additional checks needed
      status = false;
    }
    else if (qBlock.getBlockType() == SQLNodeTypeEnum.SQLCALL)
    {
      // stored procedures have they own building blocks
      // if a sql call after decomposition is not a database stored procedure
      // then reveal the child
      status = !((SQLCall) qBlock.getChild(0)).isDatabaseStoredProcedure();
      if (status)
      {
        list.add("This is not a database stored procedure.");
      }
    }
    else if ((qBlock.getBlockType() == SQLNodeTypeEnum.SQLNATIVESQL)
        || (qBlock.getBlockType() == SQLNodeTypeEnum.SQLSPARQLQUERY))
    {
      // these block types are treated as supported even if dataSource.isRelational() returns false.
      status = false;  
    }
    else if ((dataSource != null) && (dataSource.isRelational()) && 
        ((dataSource.getMetadataProperties().get("isDummy")) == null))
    {
      if (qBlock.isDerivedTable())
      {
    	  // For a derived table only the child's support is checked.
    	  status = !qBlock.getChild(0).isSupported(dataSource);
      }
      else if (qBlock.getReusableQuery() != null)
      {
        // A block with a reusable query that is not a derived table is reported as an internal
        // error, not decomposed.
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
      	    "Query block is a cursor " + qBlock.getReusableQuery().toString() + ", but not a derived table.");
      }
      else
      {
        status = !((SQLQueryBlock) node).isSupported(dataSource, list);
      }
    }
    else
    {
      status = true;
    }
    
    if (status)
    {
      traceQueryCondition(status, "Query block is not supported. "
          + SQLQueryNode.getUnsupportedReason(list), trace);      
    }
    else
    {
      traceQueryCondition(status, "Query block is supported.", trace);
    }

    return status;
  }
}

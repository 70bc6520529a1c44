package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * This transformation replaces a Common Table Expression (CTE) reference with
 * a derived table for each foreign CTE expression reference under a query
 * block. Local CTE expression references are not replaced.
 *
 */
public final class ReplaceCTERefWithDerivedTable extends RQETransformation
{

  /**
   * Class Constructor
   */
  public ReplaceCTERefWithDerivedTable()
  {
    this.mName = "Replace CTE reference with derived table.";
    this.mPassNumbers = new int[]{22};
    this.mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    this.mTypes = new int[]{SQLNodeTypeEnum.SQLWITH};
  }

  @Override
  public void apply(IXQEQueryNode originalNode, IPlanningEnvironment environment)
  {
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    // The list is taken before any changes, so relations moved or exchanged during the loop are
    // still visited in their original order.
    List<IXQEQueryNode> relations = originalNode.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
    // search for relations that reference a query under the WITH clause
    for (IXQEQueryNode descendant : relations)
    {
      SQLRelation rNode = (SQLRelation)descendant;

      SQLQueryBlock parentQB = (SQLQueryBlock)rNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

      SQLQueryBlock qBlockUnderWith = ((SQLWith)originalNode).getQueryByName(rNode.getName());
      boolean rNodeHasMatchingChildQBlockUnderWith = qBlockUnderWith != null;
      // Only references to a named WITH query that sit inside a foreign query block are inlined;
      // local references stay CTE references.
      if (rNodeHasMatchingChildQBlockUnderWith
          && rNode.isWithClauseQueryRef()
          && parentQB.isForeign())
      {

        replaceRelationWithCTEExpression(rNode, qBlockUnderWith,
                                         nodeFactory);
      }
    }
    // The WITH clause is updated after all replacements, so queries whose reference count has
    // dropped are dealt with there.
    DecomposeSQLWith.updateWithClause((SQLWith)originalNode);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
                                     IPlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    boolean status = false;
    SQLQueryBlock qBlock = 
      (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource = qBlock.getDataSource();
    // The rule fires only on a WITH in a local block that has a data source and is flagged
    // decomposeSQLWith, and only if apply would replace at least one reference.
    if (dataSource != null && 
        qBlock.getBooleanPropertyValue("decomposeSQLWith")
        == Boolean.TRUE && !qBlock.isForeign())
    {
      List<IXQEQueryNode> relations = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
      for (IXQEQueryNode descendant : relations)
      {
        SQLRelation rNode = (SQLRelation)descendant;
        SQLQueryBlock parentQB = (SQLQueryBlock)rNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        SQLQueryBlock qBlockUnderWith = ((SQLWith)node).getQueryByName(rNode.getName());
        boolean rNodeHasMatchingChildQBlockUnderWith = qBlockUnderWith != null;
        if (rNodeHasMatchingChildQBlockUnderWith
                && rNode.isWithClauseQueryRef()
                && parentQB.isForeign())
        {
          status = true;
          break;
        }
      }
    }
    if (status)
    {
      traceQueryCondition(status, 
              "At least one relation node needs to be replaced with a CTE expression.", trace);
    }
    else
    {
      traceQueryCondition(status, 
              "No relation nodes need to be replaced with CTE expressions.", trace);
    }
    return status;
  }
    
  /**
   * Replace the relation reference node with either the query block under with
   * node or a deep copy of the query block under with node.  If the reference
   * count of the query block under the with node is 1 then that query block
   * will be moved instead of making a deep copy of it.
   */
  private static void replaceRelationWithCTEExpression(SQLRelation rNode, 
      SQLQueryBlock qBlockUnderWith, IXQENodeFactory nodeFactory)
  {
    // With a single reference the CTE query is moved into place, leaving nothing behind to copy;
    // with more references each one gets a deep copy and the count goes down by one.
    if (qBlockUnderWith.getReferenceCount() == 1)
    {
      qBlockUnderWith.move(rNode);          
      
      // removing the rNode from the query block.
      rNode.extract();
    }
    else
    {
      // make a deep copy of the SQLQueryBlock node
      SQLQueryBlock copied = 
        (SQLQueryBlock)nodeFactory.deepCopyNode(qBlockUnderWith);
  
      // exchange original SQLRelation node by the SQLQueryBlock in the
      // parentTree
      rNode.exchange(copied);
  
      // When the copy lands directly under a query block, its derived column list is moved up to
      // that block and the copy is removed, so the block is not nested twice.
      if (copied.getParent().getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
      {
        if (copied.getDerivedColumnList() != null)
        {
          ((SQLQueryBlock)copied.getParent()).setDerivedColumnList(copied.getDerivedColumnList());
        }
        copied.extract();
      }
      qBlockUnderWith.decrementReferenceCount();
    }
  }
}

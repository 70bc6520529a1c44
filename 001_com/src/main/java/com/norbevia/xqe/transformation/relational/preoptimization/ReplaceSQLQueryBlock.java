/*
 * Turns a named foreign query block that sits inside another foreign query block into a range
 * variable. passesNodeCondition admits only that case, and apply builds the range variable from
 * the node factory, carries over the block's name, derived columns and types, hints, lateral flag,
 * reference count and dbHint property, then exchanges it into the block's place in the tree.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.util.RQEUtil;

/**
 * Eliminates foreign SQLQueryBlock nodes in preference of local SQLRangeVar
 * nodes.
 *
 */
public final class ReplaceSQLQueryBlock extends RQETransformation
{

  /**
   * Class Constructor
   */
  public ReplaceSQLQueryBlock()
  {
    this.mName = "Replace SQLQueryBlock node.";
    this.mPassNumbers = new int[]{ 23 };
    // Only query block nodes are offered to this transformation, which is why both methods cast
    // the node to SQLQueryBlock without checking its type.
    this.mTypes = new int[]{ SQLNodeTypeEnum.SQLQUERYBLOCK };
  }

  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
  {
    SQLQueryBlock qBlock = (SQLQueryBlock)node;

    // Create a SQLRangeVar to replace the QueryBlock
    SQLRangeVar rangeVar = (SQLRangeVar)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
    RQEUtil.transferNoCache(qBlock, rangeVar);
    rangeVar.setName(qBlock.getName());

    // Move the column list over.
    rangeVar.setDerivedColumnList(qBlock.getDerivedColumnList());
    rangeVar.setDerivedColumnTypes(qBlock.getDerivedColumnTypes());
    rangeVar.setHints(qBlock.getHints());
    rangeVar.setLateral(qBlock.isLateralDerivedTable());
    
    // A referenceCount of 0 means there are no references to it.
    if (qBlock.getReferenceCount() != 0) 
    {
      // A zero count is not copied, so the range variable keeps whatever count it was created
      // with.
      rangeVar.setReferenceCount(qBlock.getReferenceCount());   
    }
    // Move DbHint over to the new node
    String sProp =(String)qBlock.getPropertyValue("dbHint");
    if (sProp != null)
    {
      // The hint is copied only when the block has one, so a block without it leaves the property
      // unset on the range variable.
      rangeVar.setPropertyValue("dbHint", sProp);            
    }

    node.exchange(rangeVar, true);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
                                     IPlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    SQLQueryBlock qBlock = (SQLQueryBlock)node;
    // A top-level block has no enclosing query block; the null check rejects it before isForeign
    // is called on the ancestor.
    SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    // The name is required because apply gives it to the range variable as its name.
    boolean status = (pQueryBlock != null) && pQueryBlock.isForeign()
                     && qBlock.isForeign() && qBlock.getName() != null;

    if (status)
    {
      traceQueryCondition(status, "The query block is supported and can be replaced.", trace);
    }
    else
    {
      traceQueryCondition(status, "The query block is not supported and cannot be replaced.", trace);
    }

    return status;
  }
}

package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLCoalesce;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Convert COALESCE expression to a searched CASE expression.
 *
 */
public final class ConvertSQLCoalesce 
     extends RQETransformation 
{
  /**
   * Constructor for a ConvertSQLCoalesce transformation.
   */
  public ConvertSQLCoalesce() 
  {
    mName = "Convert COALESCE expression.";
    mPassNumbers = new int[] { 0 };
    mTypes = new int[] { SQLNodeTypeEnum.SQLCOALESCE };
  }

  /**
   * COALESCE is an expression that is an entire SQL expression
   *  with lots of inner nodes, which are the expressions evaluated 
   *  to see if NULL or not.
   *  
   * Converting a COALESCE involves turning it into a CASE
   *  during this prefetch pass.
   */
  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    /**
     * For each entry in the COALESCE list, create an entry in the CASE predicate
     *  note that we will need to do a deep copy of each entry so it can be placed in 2 spots,
     *  both in the WHEN clause and the THEN clause
     * The last entry is moved as is into the ELSE clause.
     */
    SQLValueList oldValueListNode = (SQLValueList) node.getChild(0);
    // A single-argument COALESCE is just its argument; no CASE is built.
    if (oldValueListNode.getNumberChildren() == 1) {
      // Special case for COALESCE(v), that is just transformed to v
      node.exchange(oldValueListNode.getChild(0));
      return;
    } 
    XQENodeFactory factory = environment.getNodeFactory();
    SQLSearchedCase searchedCaseNode = (SQLSearchedCase)
        factory.createNode(SQLNodeTypeEnum.SQLSEARCHEDCASE);
    SQLValueList newValueListNode = (SQLValueList)
    factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
    
    searchedCaseNode.addChild(newValueListNode);
    // The last argument is set aside for the ELSE branch, since no test is needed once all earlier
    // values were null.
    SQLQueryNode savedLastChild = (SQLQueryNode) 
      oldValueListNode.detachChild(oldValueListNode.getNumberChildren() - 1);
    // grab all the children
    IXQEQueryNode[] children = oldValueListNode.getChildren();
    // add them all to this node
    newValueListNode.addChildren(children, 0);
    // detach all the children from the node
    node.detachChildren();
    // For COALESCE(a, b, c) this builds CASE WHEN NOT a IS NULL THEN a WHEN NOT b IS NULL THEN b
    // ELSE c END.
    for (int i = 0; i < children.length; i++) {
      // the child is the WHEN condition, a value expression,
      //  loop grabs the child on each iteration
      SQLQueryNode currentChild = (SQLQueryNode) newValueListNode.getChild(i);
      // create a WHEN predicate as the parent of the child
      //  (exchanges out the child and becomes the parent of the child)
      SQLWhen whenNode = (SQLWhen) factory.createNode(SQLNodeTypeEnum.SQLWHEN);
      // exchange puts the WHEN in the child's slot of the new value list, so the loop index still
      // finds each WHEN in order.
      currentChild.exchange(whenNode);
      // now create a NOT predicate to negate the child
      SQLLogical logicalNode = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
      logicalNode.setSubType(SQLLogical.SubType.NOT);
      whenNode.addChild(logicalNode);
      // now create the ISNULL predicate that tests the child
      SQLIsNull isNullNode = (SQLIsNull) factory.createNode(SQLNodeTypeEnum.SQLISNULL);
      logicalNode.addChild(isNullNode);
      // and finally add our value as a child of the ISNULL predicate
      // of course we are grabbing the original child (it is in a different location now to be sure)
      isNullNode.addChild(currentChild);
      // the "THEN" condition is simply a deep copy (another node to work with)
      SQLQueryNode thenNode = (SQLQueryNode) 
          factory.deepCopyNode(currentChild);
      whenNode.addChild(thenNode);
    }
    // we created a WHEN for each coalesce entry, 
    //  but we only created one final ELSE condition, this will be it
    searchedCaseNode.addChild(savedLastChild);
    // now replace the COALESCE node with the searched CASE node.
    node.exchange(searchedCaseNode, true);
  }

  // Convert when a searched CASE is supported but COALESCE is not, or has too few arguments.
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment environment) {

    XQETrace trace = environment.getTrace();
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) node
        .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource = pQueryBlock.getDataSource();
    boolean status = false;
    if (dataSource != null) {
      IDataSourceCapabilities capabilities = dataSource.getCapabilities();
      // A minimum of 0 means the source gave no limit, so only missing COALESCE support triggers
      // conversion.
      int minArgs = capabilities.getIntegerValue(
          "expressions.Coalesce.minArgs", 0);
      // Conversion needs CASE support on the source, else the rewritten tree could not be pushed
      // down either.
      status = pQueryBlock.isForeign()
          && SQLSearchedCase.isFeatureSupported(capabilities)
          && (!SQLCoalesce.isFeatureSupported(capabilities)
              || minArgs > 0
              && ((SQLCoalesce) node).getNumberParameters() < minArgs);
    }
    if (status) {
      traceQueryCondition(status, "COALESCE expression needs to be converted.",
          trace);
    } else {
      traceQueryCondition(status, "COALESCE expression doesn't need to be converted.", trace);
    }
    return status;
  }

}

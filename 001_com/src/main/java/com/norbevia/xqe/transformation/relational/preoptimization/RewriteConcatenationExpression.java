/*
 * Guards a string concatenation for data sources that do not already give null when an operand is
 * null, by wrapping the topmost concatenation of a chain in a searched CASE. The CASE has one WHEN
 * that ORs an IS NULL test on each non-constant operand and yields NULL, and the original
 * concatenation is added after it. passesNodeCondition selects the node, apply builds the CASE,
 * and addToCaseList walks the concatenation tree to gather the operands. A property set on each
 * handled node keeps later visits from rewriting it again.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNull;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class RewriteConcatenationExpression
		extends RQETransformation 
{

  /**
   * Property key on the concatenation node; any non-null value means it was already handled.
   */
  private final static String PROB_BOOL_REWRITE_CONCAT = "rewriteConcatenationExpression";
      
  public RewriteConcatenationExpression()
  {
    mName = "Analyze and Transform Concatenation";
    mPassNumbers = new int[]{3};
    mTypes = new int []{SQLNodeTypeEnum.SQLVALUEEXPRESSION};
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
  }
    
  @Override
  public void apply(
    IXQEQueryNode pNode, 
    IPlanningEnvironment env)
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();
    
    List<IXQEQueryNode> newCaseList = new ArrayList<IXQEQueryNode>();
    // For 'x' || a || b the list receives copies of a and b only, since the constant 'x' is
    // skipped.
    addToCaseList(newCaseList, pNode, env);
    // With no non-constant operand there is nothing to test, but the node is still marked so the
    // condition rejects it next time.
    if (newCaseList.size() == 0) {
      pNode.setPropertyValue(PROB_BOOL_REWRITE_CONCAT, true);
      return;
    }

    SQLSearchedCase newSearchedCase = (SQLSearchedCase)nodeFactory.createNode(SQLNodeTypeEnum.SQLSEARCHEDCASE);
    SQLValueList newValueList = (SQLValueList)nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
    newSearchedCase.addChild(newValueList, 0);

    SQLWhen whenNode = (SQLWhen)nodeFactory.createNode(SQLNodeTypeEnum.SQLWHEN);
    newValueList.addChild(whenNode);

    IXQEQueryNode andNode = whenNode; // top of the OR chain of IS NULL tests
    // For operands a, b, c this builds (a IS NULL OR b IS NULL) OR c IS NULL: each new OR is
    // inserted above the chain so far and takes the next test as its second child.
    for (int i = 0; i < newCaseList.size(); i++) {
      SQLIsNull sqlIsNull = (SQLIsNull)nodeFactory.createNode(SQLNodeTypeEnum.SQLISNULL);
      sqlIsNull.addChild(newCaseList.get(i));
      // combine each further IS NULL test with an OR node
      if (i > 0) {
        SQLLogical sqlOR = (SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
        sqlOR.setSubType(SQLLogical.SubType.OR);
        andNode.insertParent(sqlOR);
        andNode = andNode.getParent();
        andNode.addChild(sqlIsNull);
      } else {
        andNode = sqlIsNull;
      }
    }
    // The condition goes in before the NULL result, so the WHEN's first child is the test and its
    // second is the value.
    whenNode.addChild(andNode);
    SQLNull sqlNull = (SQLNull)nodeFactory.createNode(SQLNodeTypeEnum.SQLNULL);
    whenNode.addChild(sqlNull);

    IXQEQueryNode parentNode = pNode.getParent();
    // The position is read before the detach so the CASE can take the concatenation's old slot
    // among the parent's children.
    int position = parentNode.getPositionOfChild(pNode); 
    newSearchedCase.addChild(parentNode.detachChild(pNode));
    pNode.setPropertyValue(PROB_BOOL_REWRITE_CONCAT, true);
    parentNode.addChild(newSearchedCase, position);
  }

  @Override
  public boolean passesNodeCondition(
    IXQEQueryNode pNode, 
    IPlanningEnvironment env)
  {    
    XQETrace pTrace = env.getTrace();
    boolean rc = true;
    
    // Only the top of a concatenation chain qualifies; inner concatenations are covered by the
    // operand walk that starts at the top node.
    rc = ((SQLValueExpression)pNode).getSubType().equals(SQLValueExpression.SubType.CONCATENATE) 
      && 
      ((pNode.getParent().getType() != SQLNodeTypeEnum.SQLVALUEEXPRESSION)
        || !((SQLValueExpression)pNode.getParent()).getSubType().equals(
        SQLValueExpression.SubType.CONCATENATE));
    
    if ( rc )
    {
      //
      // rewrite is needed unless the data source already yields null when concatenating a null
      //
      SQLQueryBlock pQueryBlock = (SQLQueryBlock)pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      IDataSource pDS = pQueryBlock.getDataSource();
      
      // A missing data source counts as lacking the capability, so the rewrite is not ruled out.
      boolean concatNullIsNull = ((pDS != null) && pDS.getCapabilities().isSupported("supports.concatNullIsNull"));
      
      rc = !concatNullIsNull && (pNode.getPropertyValue(PROB_BOOL_REWRITE_CONCAT) == null);
    }
            
    if ( rc )
      traceQueryCondition(rc, "Concatenation Expression need to be rewritten.", pTrace);
    else
      traceQueryCondition(rc, "Concatenation Expression does not need to be rewritten.", pTrace);
    
    return rc;
  }
  
  private void addToCaseList(
    List<IXQEQueryNode> caseList, 
    IXQEQueryNode pNode, 
    IPlanningEnvironment env)
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();

    // Recurses into both operands of each nested concatenation, so every leaf of the tree is
    // reached left to right.
    if (pNode.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION
      && ((SQLValueExpression)pNode).getSubType().equals(SQLValueExpression.SubType.CONCATENATE)) {
      addToCaseList(caseList, pNode.getChild(0), env);
      addToCaseList(caseList, pNode.getChild(1), env);
    } else if (((SQLExpression)pNode).isConstantExpression() == false) {
      // A copy is used because the original operand stays inside the concatenation that the CASE
      // wraps.
      caseList.add(nodeFactory.deepCopyNode(pNode));
    }
  }
}

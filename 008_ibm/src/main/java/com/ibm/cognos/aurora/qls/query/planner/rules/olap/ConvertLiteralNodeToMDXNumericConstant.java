/*
 * Replaces each numeric literal under an OLAP data source with an MDX numeric constant holding the
 * same number. passesNodeCondition rejects non-OLAP nodes and literals whose value type is not
 * numeric, tracing the reason. apply builds the constant from the literal's numberValue and
 * exchanges it into the tree in the literal's place. The rule runs in pass 1 on LITERAL nodes,
 * ahead of the pass 2 rules that build MDX sets.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;

/**
 * Rule that converts a literal node which represents a numeric constant to a numeric constant MDX node.
 *
 */
public class ConvertLiteralNodeToMDXNumericConstant extends OLAPQueryRule
{
  public ConvertLiteralNodeToMDXNumericConstant()
  {
    mName="ConvertLiteralNodeToMDXNumericConstant";
    mPassNumbers = new int[]{1};
    mTypes=new int[]{QueryNodeTypeEnum.LITERAL};
  }

  public boolean passesNodeCondition(IXQEQueryNode anXQENode, PlanningEnvironment aPlanningEnvironment)
  {
    XQETrace trace = aPlanningEnvironment.getTrace();
    
    if (!hasOLAPDataSource(anXQENode))
    {
      traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
      return false;
    }

    ILiteralNode literalNode=(ILiteralNode)anXQENode;
    // Only the value's type decides: a literal such as 5 passes, while a string literal is traced
    // as rejected and stays a literal.
    if(literalNode.getValue().getType().isNumeric())
    {
      traceNodeCondition(true, "A numeric literal needs to be converted to an MDX numeric constant.", trace);
      return true;
    }
    
    traceNodeCondition(false, "The literal does not represent a numeric constant.", trace);
    return false;
  }

  public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
  {
    XQENodeFactory nodeFactory=aPlanningEnvironment.getNodeFactory();
    MDXNumericConstant mdxNodeConst=(MDXNumericConstant)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT);
    ILiteralNode literalNode=(ILiteralNode)aNode;
    // The number comes from the literal's value object, so the constant carries the same numeric
    // value the literal held.
    mdxNodeConst.setConstantValue(literalNode.getValue().numberValue());
    // exchange swaps the new constant in for the literal node.
    aNode.exchange(mdxNodeConst, true);
  }
}

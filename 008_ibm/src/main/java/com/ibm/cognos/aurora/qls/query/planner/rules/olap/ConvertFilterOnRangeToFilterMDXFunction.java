/*
 * Replaces a FilterOnRange node with an MDX Filter whose condition compares the context tuple
 * against numeric bounds. apply creates the filter node and passes it, with the node, to the
 * inherited wrapSetsOrSelections. It then reads the FROM and TO properties and appends one
 * comparison for each bound that is present, joining two comparisons under an MDX And. Both bound
 * helpers build the context tuple with the inherited constructContextTuple and pass the same
 * comparison code to generateComparisonExpression; they differ only in operand order.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXAnd;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTuple;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Convert a FilterOnRange to a filter.
 *
 */
public class ConvertFilterOnRangeToFilterMDXFunction extends ContextDependentRule
{

  public ConvertFilterOnRangeToFilterMDXFunction()
  {
    mName="Replace FilterOnRange with the MDX Filter function.";
    // The rule is registered for pass 4 and for FILTER_ON_RANGE nodes only.
    mPassNumbers = new int[]{4};
    mTypes=new int[]{QueryNodeTypeEnum.FILTER_ON_RANGE};
  }

  public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
  {
    XQENodeFactory nodeFactory=aPlanningEnvironment.getNodeFactory();
    
    IXQEQueryNode filter=nodeFactory.createNode(QueryNodeTypeEnum.MDX_FILTER);
    wrapSetsOrSelections(aNode,filter,nodeFactory);

    // Both bounds are read as Double, so a null means that side of the range is open.
    Double from=(Double) aNode.getPropertyValue("FROM");
    Double to=(Double)aNode.getPropertyValue("TO");
    // A range with neither bound has nothing to compare against, so it is rejected rather than
    // yielding a Filter with no condition.
    if(from==null && to==null)
      throw new IllegalStateException();
    if(from!=null && to!=null) // combine both bounds with AND
    {
      // For FROM=10 and TO=20, the filter gets one And child holding the FROM comparison first and
      // the TO comparison second.
      MDXAnd andFuncNode=(MDXAnd)nodeFactory.createNode(QueryNodeTypeEnum.MDX_AND);
      andFuncNode.addChild(generateFromExpression(aNode,nodeFactory,from));
      andFuncNode.addChild(generateToExpression(aNode,nodeFactory,to));
      filter.addChild(andFuncNode);
    }
    else if(from!=null)
      filter.addChild(generateFromExpression(aNode,nodeFactory,from));
    else // to!=null
      filter.addChild(generateToExpression(aNode,nodeFactory,to));
  }

  private IXQEQueryNode generateFromExpression(IXQEQueryNode aFilterOnRange,XQENodeFactory aNodeFactory, Double aFrom)
  {
    MDXTuple mdxTuple=constructContextTuple(aFilterOnRange, aNodeFactory);
    MDXNumericConstant mdxConstant=(MDXNumericConstant)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT);
    mdxConstant.setConstantValue(aFrom);
    // Here the tuple is the first operand and the bound the second; generateToExpression swaps
    // them, so the same comparison code puts the bound on the other side of the tuple.
    IXQEQueryNode qlsFunctionNode=generateComparisonExpression(6, aNodeFactory, mdxTuple, mdxConstant);
    return qlsFunctionNode;
  }

  private IXQEQueryNode generateToExpression(IXQEQueryNode aFilterOnRange,XQENodeFactory aNodeFactory, Double aTo)
  {
    MDXTuple mdxTuple=constructContextTuple(aFilterOnRange, aNodeFactory);
    MDXNumericConstant mdxConstant=(MDXNumericConstant)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT);
    mdxConstant.setConstantValue(aTo);
    // The constant comes first and the tuple second, the reverse of generateFromExpression.
    IXQEQueryNode qlsFunctionNode=generateComparisonExpression(6, aNodeFactory, mdxConstant, mdxTuple);
    return qlsFunctionNode;
  }
}

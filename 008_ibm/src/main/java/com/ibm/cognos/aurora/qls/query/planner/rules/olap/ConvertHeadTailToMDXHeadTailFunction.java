/*
 * Turns an OLAP HEAD or TAIL set function into an MDX Head/Tail function node. passesNodeCondition
 * accepts only nodes with an OLAP data source whose function type is HEAD or TAIL, and traces why
 * each node is accepted or rejected. apply relies on that check when it casts to SetFunction. It
 * builds the MDX node with an operator code, passes it to the inherited wrapCurrentSelection, and
 * moves the set function's first child, the count, under it. The rule runs top-down in pass 2 on
 * SET_FUNCTION nodes.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXHeadTailFunction;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

/**
 * Rule that converts HEAD/TAIL to a MDX HEADTAILFunctionOperation.
 * MDX's HEADTAIL  is a function that takes a set to return the first (or last) n elements in the set.
 */
public class ConvertHeadTailToMDXHeadTailFunction extends OLAPQueryRule
{
  public ConvertHeadTailToMDXHeadTailFunction()
  {
    mName="Convert Head/Tail to the MDX Head/Tail function";
    mPassNumbers = new int[]{2};
    mTypes=new int[]{QueryNodeTypeEnum.SET_FUNCTION};
    mMode=AbstractRule.Mode.TOP_DOWN;
  }

  public boolean passesNodeCondition(IXQEQueryNode anXQENode, PlanningEnvironment aPlanningEnvironment)
  {
    XQETrace trace = aPlanningEnvironment.getTrace();
    
    if (!hasOLAPDataSource(anXQENode))
    {
      traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
      return false;
    }
    
    SetFunction setFunction=(SetFunction)anXQENode;
    ESetFunction functonType=setFunction.getFunctionType();
    // Every other set function type is rejected here and left untouched by this rule.
    if(functonType==ESetFunction.HEAD || functonType==ESetFunction.TAIL)
    {
      traceNodeCondition(true, "The head/tail function needs to be converted to the MDX Head/Tail count", trace);
      return true;
    }
    
    traceNodeCondition(false, "The node is not a head/tail function.", trace);
    return false;
  }

  public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
  {
    XQENodeFactory nodeFactory=aPlanningEnvironment.getNodeFactory();

    SetFunction setFunction=(SetFunction)aNode;
    MDXHeadTailFunction mdxFunction=(MDXHeadTailFunction)nodeFactory.createNode(QueryNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
    int operator;
    // HEAD maps to operator code 1 and TAIL to 2; the default branch is reached only if apply runs
    // on a node that did not pass passesNodeCondition.
    switch(setFunction.getFunctionType())
    {
      case HEAD:
        operator=1;
        break;
      case TAIL:
        operator=2;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    mdxFunction.setOperatorType(operator);
    wrapCurrentSelection(aNode,mdxFunction,nodeFactory);
    // Child 0 holds the count; it is moved only after wrapCurrentSelection has run with the MDX
    // function, so it is added to the function after whatever that call attaches.
    IXQEQueryNode countMeasure=setFunction.getChild(0);
    countMeasure.move(mdxFunction);
  }
}

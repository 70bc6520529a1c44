/*
 * Appends the constant 1 as a second argument to head/tail function nodes that have only one
 * child, in pass 46. passesNodeCondition accepts a node with exactly one child; after apply it has
 * two, so the node is not changed again. Nodes with any other number of children are left alone.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * 
 * SAPBW requires a second parameter for head function. This class sets the omitted second parameter.
 * 
 * HEAD(set) -> HEAD(set,1)
 * 
 */
public class SetSecondParamForSAPHeadTailFunction extends SAPBWTransformation
{
    public SetSecondParamForSAPHeadTailFunction() {
	super();
	mName = "Set omitted second parameter for head function.";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION };
	return;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	if (super.passesNodeCondition(node, environment) == false) return false;
	XQETrace trace = environment.getTrace();
	if (node.getNumberChildren() == 1)
	{
	    traceNodeCondition(true, "SAPBW requires the omitted second parameter.", trace);
	    return true;
	}
	traceNodeCondition(false, "Head/Tail function has valid number of parameters for SAP. ", trace);
	return false;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
	XQENodeFactory nodeFactory = environment.getNodeFactory();
	// The constant is built through the planning environment's node factory and appended after the
	// existing set argument.
	MDXNumericConstant mdxConstant  = MDXBuilder.buildMDXNumericConstant(nodeFactory, 1);
	((MDXHeadTailFunction)node).addChild(mdxConstant);
	return;
    }
}

/*
 * Appends a length argument to subset function nodes that have only a set and a start position, in
 * pass 46. passesNodeCondition accepts exactly two children. apply computes the length as the
 * set's child count minus the start and adds it as a third child. The node then has three children
 * and is not changed again.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSubset;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * 
 * SAPBW requires a third parameter for subset function. This class sets the omitted third parameter.
 * 
 * subset(set,10) -> subset(set,10,set.count - 10)
 * 
 */
public class SetThirdParamForSAPSubsetFunction extends SAPBWTransformation
{
    public SetThirdParamForSAPSubsetFunction() {
	super();
	mName = "Set omitted third argument for the subset function.";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SUBSET };
	return;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	if (super.passesNodeCondition(node, environment) == false) return false;
	XQETrace trace = environment.getTrace();
	if (node.getNumberChildren() == 2)
	{
	    traceNodeCondition(true, "SAPBW requires the omitted third argument.", trace);
	    return true;
	}
	traceNodeCondition(false, "Subset function has valid number of parameters for SAP. ", trace);
	return false;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
	XQENodeFactory nodeFactory = environment.getNodeFactory();
	MDXSubset subset = (MDXSubset)node;
	MDXSet set = (MDXSet)subset.getChild(0);
	// The size is the number of child nodes written in the set expression, not a count evaluated
	// against the cube.
	int setSize = set.getNumberChildren();
	MDXNumericConstant numericConstant = (MDXNumericConstant)subset.getChild(1);
	// The second child must be a numeric constant; its value is converted to int.
	int startPosition = ((Number) numericConstant.getConstantValue()).intValue();
	// Example: a set with 12 children and a start of 10 gives a third argument of 12 - 10 = 2.
	MDXNumericConstant mdxConstant  = MDXBuilder.buildMDXNumericConstant(nodeFactory, setSize - startPosition);
	((MDXSubset)node).addChild(mdxConstant);
	return;
    }
}

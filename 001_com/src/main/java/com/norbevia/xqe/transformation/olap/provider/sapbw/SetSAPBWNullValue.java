/*
 * Sets the null syntax of MDX null nodes to the literal "(NULL)" in pass 52. passesNodeCondition
 * accepts any node whose null value is missing or differs from that literal, and apply overwrites
 * it, so a later visit finds it set and rejects the node.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * Set Null value syntax property value according to the datasource. 
 * 
 */
public class SetSAPBWNullValue extends SAPBWTransformation
{
    /**
     * Matched with equals, so any other spelling or letter case still triggers a rewrite.
     */
    private static final String SAPNULL = "(NULL)";

    public SetSAPBWNullValue()
    {
        super();
	mName = "Set Null value syntax property value according to the datasource";
        mPassNumbers = new int[] { 52 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_NULL };
    }


   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	if (super.passesNodeCondition(node, environment) == false) return false;
	XQETrace trace = environment.getTrace();
	String nullSyntaxProperty = ((MDXNull)node).getNullValue();
	// A null value is handled like any other mismatch and is rewritten.
	if (nullSyntaxProperty != null && nullSyntaxProperty.equals(SAPNULL))
	{
	    traceNodeCondition(false, "SAPBW mdx null value syntax already set. ", trace);
	    return false;
	}
	traceNodeCondition(true, "SAPBW mdx null value syntax must be set to \'"+SAPNULL+"\'.", trace);
	return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
	MDXNull mdxNull = (MDXNull)node;
	mdxNull.setNullValue(SAPNULL);
    }
}

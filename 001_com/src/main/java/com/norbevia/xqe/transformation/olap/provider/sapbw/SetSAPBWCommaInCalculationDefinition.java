/*
 * Clears the comma-in-solve-order flag on calculated member definitions during pass 52.
 * passesNodeCondition accepts a definition only while that flag is true, and apply sets it to
 * false, so once apply has run on a definition later visits reject it.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * Remove comma in calculated definistions. 
 * 
 */
public class SetSAPBWCommaInCalculationDefinition extends SAPBWTransformation
{
    public SetSAPBWCommaInCalculationDefinition()
    {
        super();
	mName = "Remove comma in calculated definistions.";
        mPassNumbers = new int[] { 52 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
    }


   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	if (super.passesNodeCondition(node, environment) == false) return false;
	XQETrace trace = environment.getTrace();
	boolean generateComma = ((MDXCalculatedMemberDefinition)node).isUseCommaInSolveOrder();
	if (generateComma)
	{
	    traceNodeCondition(true, "SAPBW requires commas to be removed from calculation member definitions.", trace);
	    return true;
	}
	else
	{
	    traceNodeCondition(false, "SAPBW comma already removed. ", trace);
	    return false;
	}
    }

    /**
     * Only the flag changes; the rest of the definition is left as it is.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
	((MDXCalculatedMemberDefinition)node).setUseCommaInSolveOrder(false);
    }

}

/*
 * Gives calculated members of the measures dimension an external unique name beginning with
 * "[Measures]", in passes 2 and 46. passesNodeCondition skips definitions outside the measures
 * dimension and those whose externalName already starts with that prefix. apply builds the new
 * name from the definition's unique name and stores it both as the externalName property and as
 * the custom unique name.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Any calculated members under the measure dimension needs to be given externalName. 
 * This value will be use in datasource queries.
 *
 */
public class SetSAPExternalCalculatedMemberName extends SAPBWTransformation 
{
    private static final String SAP_MEASURE_HIERARCHY="[Measures]";

    public SetSAPExternalCalculatedMemberName()
    {
        super();
	mName = "Set Measure unique name according to the datasource for calculated members";
        mPassNumbers = new int[] { 2, 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	if (super.passesNodeCondition(node, environment) == false) return false;
	
	XQETrace trace = environment.getTrace();	
	if (!((MDXCalculatedMemberDefinition)node).getHierarchy().getDimension().isMeasuresDimension())
	{
	    traceNodeCondition(false, "The calculated member is not against measure dimension.", trace);	
	    return false;
	}
	
	String name = (String)node.getPropertyValue("externalName");
	// startsWith is used because the full external name carries the member part after the prefix.
	if ( name != null && name.startsWith(SAP_MEASURE_HIERARCHY))
	{
	    traceNodeCondition(false, "The measure dimension already has a valid name.", trace);	
	    return false;
	}
	traceNodeCondition(true, "Need to replace the measure dimension name with its SAP technical name.", trace);	
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
	MDXCalculatedMemberDefinition cmd = (MDXCalculatedMemberDefinition) node;
	String un = cmd.getUniqueName();
	// Example: for a unique name "[M1].[Calc1]" the first dot is at index 4, substring(4) is
	// ".[Calc1]", and the result is "[Measures].[Calc1]".
	int index = un.indexOf(".");
	// Only the leading segment is replaced; the rest of the name is kept as is.
	String exterUN = SAP_MEASURE_HIERARCHY + un.substring(index);
	// Storing externalName is what makes passesNodeCondition reject this node when it is visited
	// again in the later pass.
	cmd.setPropertyValue("externalName", exterUN);
	cmd.setCustomUniqueName(exterUN);
    }

}

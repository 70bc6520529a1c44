/*
 * Sets the externalName property of base hierarchy nodes in the measures dimension to exactly
 * "[Measures]", in passes 2 and 46. passesNodeCondition rejects hierarchies from other dimensions
 * and ones whose externalName already equals that value, so after apply the node is not changed
 * again.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Any base hierarchies under the measure dimension needs to be given externalName. 
 * This value will be use in datasource queries.
 *
 */
public class SetSAPExternalHeirarchyName extends SAPBWTransformation 
{
    private static final String SAP_MEASURE_HIERARCHY="[Measures]";

    public SetSAPExternalHeirarchyName()
    {
        super();
	mName = "Set Measure unique name according to the datasource for calculated members";
        mPassNumbers = new int[] { 2, 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_HIERARCHY };
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	if (super.passesNodeCondition(node, environment) == false) return false;
	
	XQETrace trace = environment.getTrace();	
	if (!((BaseHierarchy)node).getDimension().isMeasuresDimension())
	{
	    traceNodeCondition(false, "The base hierarchy is not from measure dimension.", trace);	
	    return false;
	}
	
	String name = (String)node.getPropertyValue("externalName");
	// Exact equality is checked here, unlike the calculated-member case, because a hierarchy's
	// external name is the bare prefix with nothing after it.
	if ( name != null && name.equals(SAP_MEASURE_HIERARCHY))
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
	// Any existing externalName value is overwritten.
	node.setPropertyValue("externalName", SAP_MEASURE_HIERARCHY);
    }

}

package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Make external unique name for Essbase
 *
 */
public class SetEssbaseExternalCalculatedMemberName extends EssbaseTransformation
{
	public SetEssbaseExternalCalculatedMemberName() 
	{
		super();
		mName = "Set Essbase calculated member name.";
		mPassNumbers = new int[]{ 46, 52, };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
	}

    /**
     * Provides transformation-specific implementation of
     * IXQETransformation.passesNodeCondition
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {     
    	// Get the trace object
    	XQETrace trace = environment.getTrace();

    	if (!super.passesNodeCondition( node, environment ))
    	{
    		return false;
    	}

        MDXCalculatedMemberDefinition cmd = (MDXCalculatedMemberDefinition) node;
		
		// external name must be set for Essbase Java native
		String externalName= (String)cmd.getPropertyValue("externalName");
		// A null external name is the only trigger, so a definition whose name is already set,
		// even to another value, is left as is and a second pass does not apply again.
		if (externalName == null)
		{
			traceNodeCondition(true, "Essbase external calculated member name must be set for Java native providers. ", trace);							
			return true; 
		}
		
		traceNodeCondition(false, "Essbase external calculated member name already set. ", trace);							
    	return false;
    }

    /**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        MDXCalculatedMemberDefinition cmd = (MDXCalculatedMemberDefinition) node;
        // The same value goes to both the property and the custom unique name, keeping the two in
        // step.
        String uniqueName = cmd.getUniqueName();

		// Set the external unique name
		cmd.setPropertyValue("externalName", uniqueName);

		// Set the custom unique name to the same value
		cmd.setCustomUniqueName(uniqueName);
	}        
}

package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Adds MEMBER_CAPTION and DESCRIPTION member properties to TMR axes.
 */
public final class SetTMRDirectDimensionProperties extends TMRTransformation {

	public SetTMRDirectDimensionProperties() {
		mName = "Set TMR default dimension properties on axis";
		// Registered for both passes; the condition check stops a repeat once both properties
		// exist.
		mPassNumbers = new int[] {
		        2,
		        46 };
		// Applied to edge nodes.
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_EDGE};
	}

	/**
	 * <p> Add the default member properties MEMBER_CAPTION and
	 * DESCRIPTION onto the axis. </p>
	 */
	@Override
	public void apply(IXQEQueryNode input, PlanningEnvironment p) {

	    MDXEdge axis = (MDXEdge)input;
		

		// Must match the names checked in the node condition, or the condition would keep passing.
		String[] propsToAdd = {"MEMBER_CAPTION","DESCRIPTION"};

		for(int k = 0; k < propsToAdd.length; k++) {
			axis.addMemberProperty(propsToAdd[k]);
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode input, PlanningEnvironment p) {
		XQETrace trace = p.getTrace();
		if (!super.passesNodeCondition(input, p)) {
			return false;
		}

		MDXEdge axis = (MDXEdge)input;
		
		MDXQuery query = (MDXQuery)axis.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Capability checks apply only when the data source type is "TMR"; other types go straight
        // to the property check.
        if ( query.getDataSourceType().equals("TMR") ) {
            IDataSourceCapabilities capabilities = query.getCapabilities();
            // With no capabilities, the properties are not added.
            if( capabilities == null ) {
                // Cannot determine if added member properties are supported. Therefore
                // rather than assume the impossible, we will exit this transformation early
                // and leave this query at the mercy of the TMR/system/motgw folks
                // downstream...
                return false;
            }
            // The setting defaults to false when absent.
            if (capabilities.getBooleanValue("v5.useLocalOLAP", Boolean.FALSE.booleanValue() ) )
            {
                //do not apply this transformation if we are using local olap!
                return false;
            }
        }

		MDXDimensionProperties props = axis.getDimensionProperties();

		String[] propsToCheckForAdd = {"MEMBER_CAPTION","DESCRIPTION"};

		for(int k = 0; k < propsToCheckForAdd.length; k++) {
			// A single missing property is enough to pass.
			if(!props.containsMemberProperty(propsToCheckForAdd[k])) {
				traceNodeCondition(true, propsToCheckForAdd[k] + " property not set.", trace);
				return true;
			}
		}
		
		traceNodeCondition(false, "Default properties already set.", trace);
		return false;
	}
}

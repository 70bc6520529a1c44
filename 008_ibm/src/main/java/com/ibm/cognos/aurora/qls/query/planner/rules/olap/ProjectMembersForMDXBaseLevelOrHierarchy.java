package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This rule is invoked to project members in a specified level or hierarchy.
 */
@SuppressWarnings({"boxing" })
public class ProjectMembersForMDXBaseLevelOrHierarchy extends OLAPQueryRule {
        
	/**
	 * This is a flag to indicate whether we should project the members
	 */
	public static final String SUPPRESS_MEMBERS_PROJECTION = "suppressMembersProjection";
    public static final String MEMBERS_PROJECTED = "membersProjected";
		
	public ProjectMembersForMDXBaseLevelOrHierarchy() {
        mName = "Project members for a level reference in the query.";
        mPassNumbers = new int[] {OLAPRuleLibrary.CONVERT_TO_AST};
        // MDX base level and base hierarchy nodes
        mTypes = new int [] {QueryNodeTypeEnum.MDX_BASE_LEVEL, QueryNodeTypeEnum.MDX_BASE_HIERARCHY};
	}

	   /**
	 * Check for a level reference where the members hasn't been projected yet
	 */
	@Override
	public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
    	if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}
			
		// Check the suppress flag to see if we need to continue processing
    	Object suppress = node.getPropertyValue(SUPPRESS_MEMBERS_PROJECTION);
    	// Any non-null value suppresses the projection, including Boolean.FALSE.
    	if (null != suppress) {
       		traceNodeCondition(true, "Members function was suppressed", trace);
    		return false;
    	}
    	
     	// Check the members projected flag to see if members have already been added
       	Object membersProjected = node.getPropertyValue(MEMBERS_PROJECTED);
       	// The flag keeps the rule from firing again after apply, which would otherwise nest
       	// members nodes without end.
       	if (null == membersProjected) {
       		// Members need to be projected
       		traceNodeCondition(true, "Members for the given level/hierarchy need to be projected", trace);
       		return true;
       	}
		
       	// Members projected flag is set, rule does not apply
       	traceNodeCondition(true, "Members function has already been created", trace);
       	return false;
	}
	
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
	    final XQENodeFactory nodeFactory = environment.getNodeFactory();

	    // MDX members node
	    IXQEQueryNode mdxMembers = nodeFactory.createNode(QueryNodeTypeEnum.MDX_MEMBERS, node);
		
	    // Add the members node above this node
	    IXQEQueryNode parent = node.getParent();
	    // The position is taken before detaching, so the members node takes the original slot of
	    // the node.
	    int position = parent.getPositionOfChild(node);
	    parent.addChild(mdxMembers, position);
	    
	    // Make the members node the parent of the level reference
	    node.detach();
	    // Detached first so the node has a single parent when it is re-added under the members
	    // node.
	    mdxMembers.addChild(node);
	    
	    // Set the flag to indicate that we've created a Members fct
	    node.setPropertyValue(MEMBERS_PROJECTED, Boolean.TRUE);
	}
}

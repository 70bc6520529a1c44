/*
 * In pass 0, checks group and nest nodes, and all of the checking happens inside
 * passesNodeCondition, which returns false on every path; apply is empty. The set in the first
 * child must have valid child categories. If that set is projected under an enclosing edge, each
 * projected hierarchy that the set depends on for context, but that the edge's context does not
 * supply, is reported. An unresolved measures hierarchy raises an unsupported-query exception, and
 * any other unresolved hierarchy adds a severity-1 warning.
 */
package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Checks that the context dependent projected hierarchies of a group or set aggregate under an edge
 * are resolved by the edge. An unresolved measures hierarchy is an error; other hierarchies produce a warning.
 * 
 *
 */
public final class ValidateProjectedContextDefined extends Transformation {	
	
	public ValidateProjectedContextDefined () {
		mName = "Validate projected context is defined.";
		mPassNumbers = new int[] { 0 };	
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };		
	}

	/* 
	 * Nothing to apply; the checks are done in passesNodeCondition.
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply (IXQEQueryNode node, PlanningEnvironment environment) {
	}	
	

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition (IXQEQueryNode node,	PlanningEnvironment environment) {	    
	    
		XQETrace trace = environment.getTrace();
	
	    AbstractMDXSet groupSet = (AbstractMDXSet)node.getChild(0);
	    // This check runs before the edge test, so invalid child categories throw even for nodes
	    // that are not under an edge.
	    groupSet.throwOnInvalidChildCategories();
		
		MDXEdge edge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
				
		// Nodes with no enclosing edge, or whose set the edge does not project, skip every further
		// check.
		if ( edge != null && edge.isProjectedDescendant(groupSet)) {
		    MDXQuery mdxQuery = 
			(MDXQuery) edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		    // Despite its name, this holds the set's own hierarchy info; the edge takes part only
		    // through getContextHierarchyInfo.
		    MDXHierInfo edgeHierInfo = groupSet.getHierarchyInfo();
		    for (IHierarchy hierarchy : edgeHierInfo.getProjectedHierarchies()) {
			if ( groupSet.isContextDependent(hierarchy) && 
			     !((groupSet.getContextHierarchyInfo(edge)).getProjectedHierarchies().contains(hierarchy))) {
			    // An unresolved measures context stops planning at that hierarchy, and the
			    // hierarchies after it are not checked.
			    if ( hierarchy.equals(mdxQuery.getMeasuresHierarchy())) {
				throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_ProjectedMeasureContextNotResolved, 
									   ((AbstractMDXSet)node).getRefDataItemProperty());
			    } else {
				// warn that the current member is transformed into the default member.
				int severityOfMessage = 1;
				// The warning names the data item, the query and the hierarchy. The loop goes on,
				// so each unresolved hierarchy other than measures gets its own message.
				environment.getResponseMessageFolder().appendPlanningResponseMessage(
										     new ResponseMessage(severityOfMessage, 
													 ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
													 XQEMessageKeys.WRN_CurrentMemberTransformedIntoDefaultMember, 
													 ((AbstractMDXSet)node).getRefDataItemProperty(), 
													 mdxQuery.getV5NameProperty(), 
													 hierarchy.getName()
										     ));		
			    }
			}
		    }
		    // Both branches return false, so no node ever passes this condition.
		    traceNodeCondition(false, "The transformation has not yet been applied to this node.",trace);
		    return false;	
		} else {
			traceNodeCondition(false, "The target node is not a projected under and MDXEdge node.",trace);
		    return false;
		} 		
	}
}

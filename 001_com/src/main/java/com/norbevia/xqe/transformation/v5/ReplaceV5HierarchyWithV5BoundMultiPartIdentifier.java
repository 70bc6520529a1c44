/*
 * Collapses a V5 hierarchy function node into a bound model identifier for the single hierarchy it
 * projects. passesNodeCondition accepts only nodes inside a V5 query whose hierarchy info reports
 * exactly one projected hierarchy. That guarantee is what lets apply read projected hierarchy 0
 * without further checks. The new identifier carries the hierarchy as metadata, the hierarchy's V5
 * unique name as its identifier, and a marker property.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ReplaceV5HierarchyWithV5BoundMultiPartIdentifier extends Transformation
{
    /**
     * Public marker key, set to TRUE on identifiers produced here, that lets later code tell them
     * apart from identifiers written directly.
     */
    public static final String PROP_COLLAPSED_HIERARCHY_FUNC = "isCollapsedHierarchyFunction";

    public ReplaceV5HierarchyWithV5BoundMultiPartIdentifier()
    {
        mName= "Replace V5Hierarchy with V5BoundMultiPartIdentifier.";
        // Runs in planner pass 1, on hierarchy-function nodes only.
        mPassNumbers= new int[] { 1 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN };
    }

    public void apply( IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        V5SimpleNode v5HierarchyFunction = (V5SimpleNode)node;

		MDXHierInfo hierInfo = v5HierarchyFunction.getHierarchyInfo();
		IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);

    	V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		newNode.setMetadata(hierarchy);
		newNode.setIdentifier(hierarchy.getV5UniqueName());
		// mark this node as a collapsed hierarchy function
		newNode.setPropertyValue(PROP_COLLAPSED_HIERARCHY_FUNC, Boolean.TRUE);
		// Exchanging through the parent swaps the new identifier into the hierarchy function's
		// place among its siblings.
		node.getParent().exchangeChildNode(node, newNode, false);
    }


	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
		if(node.getAncestorOfType(V5NodeTypeEnum.QUERY) == null) {
			traceQueryCondition(false, "The V5 expression is not within a V5Query.", trace);
			return false;
		}
		
		V5SimpleNode v5HierarchyFunction = (V5SimpleNode)node;
		MDXHierInfo hierInfo = v5HierarchyFunction.getHierarchyInfo();
		// A count of 0, or of 2 or more, rejects the node, since no single hierarchy could then be
		// read at index 0.
		if(hierInfo.getNumProjectedHierarchies() != 1) {
            traceNodeCondition(false, "The projected hierarchy cannot be determined for the first child of the target V5HierarchyFunction node.", trace);
            return false;
		}
		
		traceQueryCondition(true, "The V5 hierarchy function can be replaced with a hierarchy.", trace);
		return true;
	}

}

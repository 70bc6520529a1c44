package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

/** 
 * This transformation replaces a root member with a calculated member
 * for Yukon or Katmai provider. If a root member is in the set of projected
 * members of an MDXEdge that uses a qualified hierarchy of a multiple hierarchy
 * dimension and another hierarchy from the same dimension is projected
 * on the edge, then the root member must be converted to a calculated
 * member so that it has no context and hierarchies from the same dimension
 * can be added properly to the context in metadata fetching.
 *
 */
public final class ReplaceRootMemberWithCalculatedMember extends YukonTransformation {
    
    public ReplaceRootMemberWithCalculatedMember() {		
        mName = "Add Multiple Hierarchy Implicit Member To Context.";        
        mPassNumbers = new int[]{44};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_BASE_MEMBER};
    }

    /**
     * Replaces the root member with a calculated member.
     * 1. Create an empty calculated member subtree under the root of query
     * 2. Clone the member node and clone it under the MDXTuple of the root of subtree 
     * 3. Exchange the node with the root member  
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The factory is taken once here and used for the copy, the new value and tuple nodes, and
        // the calculated member reference below.
        IXQENodeFactory factory = environment.getNodeFactory();
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                    
        // The definition gets a copy, because the original node is swapped out of the tree below
        // and then kept on the reference as the replaced root member.
        BaseMember member = (BaseMember) factory.copyNode(node);
        
        MDXValue value = (MDXValue)factory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
        MDXTuple tuple = (MDXTuple)factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE); 
        
        // The tuple is attached to the value before the copied member is attached to the tuple, so
        // the definition has the shape value, then tuple, then member.
        value.addChild(tuple);
        tuple.addChild(member);
        
        // The calculated member is qualified to the same hierarchy as the root member it stands in
        // for.
        IHierarchy hierarchy = member.getHierarchy();
                
        MDXCalculatedMemberReference ref = MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, hierarchy,
        		"_YK", value, SolveOrderUtil.getMemberSolveOrder());
                
        // The exchange must come before setReplacedRootMember, since the original node only leaves
        // its place in the tree here.
        node.getParent().exchangeChildNode(node, ref);
        
        // The original node is kept so later steps can see which root member the calculated member
        // replaced.
        ref.setReplacedRootMember((BaseMember) node);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {        
        XQETrace trace = environment.getTrace();
        StringBuilder traceMsg = new StringBuilder();            
        boolean result = nodeCondition(node,traceMsg);            
        traceNodeCondition(result, traceMsg.toString(), trace);            
        return result;
    }
    
    public static boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg) {        
        BaseMember member = (BaseMember) node;  
        
        //member is not a root member?
        if (!member.getLevel().isRootLevel()) {
        	if (traceMsg != null) {
        		traceMsg.append("The member is not a root member.");
        	}
            return false;
        }
        
        //not a descendant on a MDXEdge node?
        MDXEdge edge = (MDXEdge) member.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (edge == null) {
        	if (traceMsg != null) {
        		traceMsg.append("The member is not a descendant on an MDXEdge node.");
        	}
            return false;
        }
        
        //not projected on edge?
        if (!edge.isProjectedDescendant(member)) {
        	if (traceMsg != null) {
        		traceMsg.append("The member is not projected on an edge.");
        	}
            return false;
        }
        
        // If there is no other hierarchy projected from the same dimension as this member's,
        // then the member does not need to be changed to a calculated member.
        // Remove the hierarchies from other dimensions. If there are no other
        // hierarchies, then no conversion necessary.
        MDXHierInfo hierInfo = edge.getHierarchyInfo();
        // This changes the edge's hierarchy info in place, so the count below covers only the
        // member's own dimension.
        hierInfo.removeHierarchiesFromOtherDimensions(member.getHierarchy().getDimension());
        // A count of one means only this member's hierarchy is projected, so there is nothing to
        // separate and no change is made.
        if (hierInfo.getNumProjectedHierarchies() <= 1) {
            if (traceMsg != null) {
            	traceMsg.append("There are no other hierarchies from the same dimension as "
            			+ "this BaseMember projected on the edge.");
            }
            return false;
        }
        
        // rootMUN stays null when the hierarchy has no root member; equals(null) is then false and
        // the condition fails.
        String rootMUN = null;
        if(member.getHierarchy().getRootMember() != null) {
            rootMUN = member.getHierarchy().getRootMember().getUniqueName();
        }
        // A member at the root level is not enough; it must also be the hierarchy's own root
        // member, matched by unique name.
        if (!member.getExternalName().equals(rootMUN)) {
        	if (traceMsg != null) {
        		traceMsg.append("The member is not the root member of the hierarchy.");
        	}
            return false;
        } else {
        	if (traceMsg != null) {
        		traceMsg.append("The member must be converted to a calculated member.");
        	}
            return true;
        }     	    	        
    }
}
// end ReplaceRootMemberWithCalculatedMember

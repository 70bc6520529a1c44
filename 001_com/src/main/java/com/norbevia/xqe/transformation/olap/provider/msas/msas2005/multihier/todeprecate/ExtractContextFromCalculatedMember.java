package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.BreakApartUnionForCogMDXGroup;

import java.util.ArrayList;
import java.util.List;

/** 
 * This transformation extracts explicit context from the calculated member
 * for Yukon or Katmai provider. When an MDXCalculatedMemberReference is qualified to a hierarchy
 * from a multiple hierarchy dimension and an ancestor or previous sibling has a set
 * that contains a roll-up or slicer member from a different hierarchy from the same dimension,
 * the context combination from each hierarchy needs to be computed in the metadata fetching step.
 * This is achieved by extracting the explicit context specified by the calc member if it has
 * not already been extracted.
 */
public final class ExtractContextFromCalculatedMember extends YukonTransformation {
    
    public ExtractContextFromCalculatedMember() {
        mName = "Extract Context From Calculated Member.";
        mPassNumbers = new int[]{43};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};        
    }

    /**
     * Creates an MDXCalculatedMemberContext subtree holding a set built from the
     * context members of the calculated member definition, and inserts it above
     * the second child of the parent set operator.
     * 
     * If the calculated member has been pushed down into an MDXGroup node, then the
     * parent MDXUnion or MDXGenerate node needs to be broken apart so that the context
     * can be added to the calculated member.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory factory = environment.getNodeFactory();                
        
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) node;
        // The nearest ancestor of type 1030 or 1057 is taken as the set operator whose second
        // child gets the context.
        AbstractMDXSet parent = (AbstractMDXSet) calcRef.getAncestorOfTypes(
        		new int[]{ OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_GENERATE });
        
        // If the calculated member has been pushed down into a sequence of
        // MDXUnion or MDXGenerate nodes, then break apart the union or generate
        // node so that the context can be added to the calculated member.
        if (BreakApartUnionForCogMDXGroup.canBreakApartUnionForCalculatedMember(calcRef)) {
            // Instead of adding context now, a node of type 1153 is placed above the operator and
            // planning is locked on that type, so the union can be broken apart first.
            IXQEQueryNode tNode = factory.createNode(OLAPNodeTypeEnum.TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP);
            parent.insertParent(tNode);
            
            environment.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP);
            return;
        }
        
        // The context node is created first but attached only after it has been inserted above the
        // operator's second child.
        IXQEQueryNode tNodeCalcContext = factory.createNode(OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT);
        
        // extract context from calculated member definition
        List<BaseMember> context = new ArrayList<BaseMember>();
        // extractContext is run again here for its list; passesNodeCondition has already checked
        // that it succeeds and finds at least one member.
        extractContext(calcRef, calcRef.getHierarchy(), context);
        // now build a set out of the context list
        AbstractMDXSet contextSet = (AbstractMDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        for (BaseMember baseMember : context) {
            // Copies are added so the members stay in the calculated member's definition as well.
            contextSet.addChild(factory.copyNode(baseMember));
        }
        
        // The context is inserted above the second child, which is where passesNodeCondition looks
        // for type 1152 to tell that context was already extracted.
        parent.getChild(1).insertParent(tNodeCalcContext);
        
        tNodeCalcContext.addChild(contextSet);
    }

    /**
     * Is another hierarchy from the same dimension projected under the second child
     * of the parent MDXUnion or MDXGenerate node, while the calculated member is
     * nested under its first child?
     * 
     * @param calcRef
     * @return True if the calculated member needs context from another hierarchy.
     */
    private boolean isAnotherHierarchyNestedBelowCalc(MDXCalculatedMemberReference calcRef) {        
        AbstractMDXSet parent = (AbstractMDXSet) calcRef.getAncestorOfTypes(
        		new int[]{ OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_GENERATE });
        if (parent == null) {
            return false;
        }
        
        // calculated member not nested under the first child of the set operator?
        AbstractMDXSet sibling = (AbstractMDXSet) parent.getChild(0);
        // The calculated member has to sit under the first child; a match only under the second
        // child does not count.
        if (!sibling.isDescendantNode(calcRef, false, true, true, false, true)){
            return false;
        }

        // no other hierarchy from the same dimension is projected
        // under the second child of the parent set operator?
        AbstractMDXSet secondChild = (AbstractMDXSet) parent.getChild(1);
        MDXHierInfo hierInfo = secondChild.getHierarchyInfo();
        if (!hierInfo.projectsSameDimensionDiffHierarchy(calcRef.getHierarchy())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Navigates through the node and its descendants, collecting the base members
     * that are qualified to the hierarchy into the context list.
     * 
     * @param node
     * @param hierarchy
     * @param context
     * @return False if the definition contains a node that is not recognized.
     */
    private boolean extractContext(IXQEQueryNode node, IHierarchy hierarchy, 
    		                       List<BaseMember> context) {
        //an implicit member node of a different hierarchy
        if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) 
        		&& !((AbstractMDXMember) node).getHierarchy().equals(hierarchy)) {
            return true;
        } 
        
        // Navigate through the definition, only expecting operators that are used
        // when building context for calculated members that are Yukon safe.
        // If the node is not recognized, then punt to the optimization phase.
        switch (node.getType()) {
        
        // Type 1064 adds nothing and is accepted as is.
        case OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT:
            return true;
            
        // These types pass through to their single first child.
        case OLAPNodeTypeEnum.MDX_VALUE:
        case OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION:
        case OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION:
            return extractContext(node.getChild(0), hierarchy, context);            
            
        case OLAPNodeTypeEnum.MDX_SET:
        case OLAPNodeTypeEnum.MDX_TUPLE:
        case OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR:
        case OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR:
            // Every child must be recognised; a child that adds no member still passes.
            for (int i = 0; i < node.getNumberChildren(); i++) {
            	// one false condition fails the whole detection
                if (!extractContext(node.getChild(i), hierarchy, context)) 
                	return false;                
            }
            return true;
            
        case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
        	// A nested calculated member reference is followed into its own definition.
        	return extractContext(((MDXCalculatedMemberReference) node).
            		getDefinition().getChild(0), hierarchy, context);
            
        // Short-circuit: once the first operand succeeds, the second is not visited, so its
        // members are not collected.
        case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
            // either operand may supply the context
            return extractContext(node.getChild(0), hierarchy, context)
                    || extractContext(node.getChild(1), hierarchy, context);
            
        case OLAPNodeTypeEnum.MDX_RANK:
            // With two children or fewer there is no else clause; only the else child, at index 2,
            // is searched.
            if (node.getNumberChildren() <= 2) {
            	// no else clause, so no context
                return false;
            }            
            // return true if else child has context for the hierarchy
            return extractContext(node.getChild(2), hierarchy, context);
            
        case OLAPNodeTypeEnum.MDX_BASE_MEMBER:
            BaseMember member = (BaseMember)node;
            // Members are collected only when their hierarchy is the one asked for; others are
            // skipped but the search goes on.
            if (hierarchy.equals(member.getHierarchy())) {
            	context.add(member);
            }
            // return true to keep looking
            return true;                                           

        // An unrecognised type makes the whole extraction fail, so the transformation is not
        // applied.
        default:
            return false; 
        }
    }


    /**
     * Has context for the calculated member been extracted already?
     * Is a roll-up or slicer member from another hierarchy projected
     * by an MDXEdge operator that is an ancestor or previous sibling
     * and are there hierarchies from the same dimension projected by
     * descendants of this calculated member? Are there hierarchies from the
     * same dimension in the definition of the calculated member?
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {    	
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
        	traceNodeCondition(false,"The node does not have an ancestor MDXQuery node.", trace);
            return false;
        }
        
        // check for parent MDXUnion or MDXGenerate node whose second child 
        // is an MDXCalculatedMemberContext node
        AbstractMDXSet parent = (AbstractMDXSet) node.getAncestorOfTypes(
        		new int[]{ OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_GENERATE });
        // A type 1152 second child marks context already added by apply, which stops the rule from
        // being applied again.
        if ((parent != null) && (parent.getChild(1).getType() == OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT)) {
        	traceNodeCondition(false, "Context already extracted.", trace);
            return false;
        }
        
        MDXEdge edge = (MDXEdge) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // does not have an ancestor MDXEdge?
        if (edge == null || !edge.isProjectedDescendant((AbstractMDXNode) node)) {
        	traceNodeCondition(false,"The node is not projected under an MDXEdge node.", trace);
            return false;
        }        
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) node;
        
        // does another hierarchy from the same dimension not exist in the MDXEdge
        MDXHierInfo edgeHierInfo = edge.getHierarchyInfo();
        
        if (!edgeHierInfo.projectsSameDimensionDiffHierarchy(calcRef.getHierarchy())) {
        	traceNodeCondition(false,"The MDXEdge node does not project multiple hierarchies "
        			+ "from the same dimension as this node.", trace);
            return false;
        }
        
        // if another hierarchy from the same dimension exists, do the ancestor
        // MDXUnion or MDXExpressionGroup of predicate MDXSet nodes project the
        // same dimension with a different hierarchy unioned below
        if (!isAnotherHierarchyNestedBelowCalc(calcRef)) {
        	traceNodeCondition(false,"Another hierarchy from the same dimension is not "
        			+ "nested below this node.", trace);
            return false;
        }       
        
        List<BaseMember> context = new ArrayList<BaseMember>();
        // Failing to extract and extracting nothing both reject the node, so apply never builds an
        // empty context set.
        if (!extractContext(calcRef, calcRef.getHierarchy(), context) || context.isEmpty()) {
        	traceNodeCondition(false,"Unable to extract explicit context from the "
        			+ "calculated member.", trace);       	
            return false;
        }
        
        for (BaseMember baseMember : context) {
            // A root member as context would not narrow anything, so the whole node is rejected.
            if (baseMember.getLevel().isRootLevel()) {
            	traceNodeCondition(false,"One of the context members is a root member.", trace);
                return false;
            }
        }
        
        // calculated member shares its parent set with other nodes?
        if (calcRef.getParent().getType() == OLAPNodeTypeEnum.MDX_SET 
        		&& calcRef.getParent().getNumberChildren() > 1) {
        	
            if (BreakApartUnionForCogMDXGroup.canBreakApartUnionForCalculatedMember(calcRef)) {
            	traceNodeCondition(true, "Need to break apart the parent MDXUnion or MDXSet "
            			+ "before context can be added.", trace);
                return true;
            } else {
                // When the union cannot be broken apart, an internal error is raised; the return
                // after it is reached only if throwInternalError returns.
                node.throwInternalError("Unable to add context from calculation when node is not first child of CogMDXGroup node.");
                return true;
            }            
        }   
        
        traceNodeCondition(true, "Need to extract the explicit context from the calculated "
        		+ "member for the nested hierarchy.", trace);
        return true;
    }    
}
// end ExtractContextFromCalculatedMember

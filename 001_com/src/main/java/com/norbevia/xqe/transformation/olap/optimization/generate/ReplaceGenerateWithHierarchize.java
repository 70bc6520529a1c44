/*
 * Rewrites an MDX Generate into a Hierarchize over a plain set, but only when the node check
 * accepts the generate's shape. passesNodeCondition admits the deepest generate under an MDXQuery
 * whose first operand is base-level Members or a SELF Descendants of CurrentMember. Its second
 * operand must be a two-child set of a CurrentMember expression and a Descendants, a Hierarchize
 * or a crossjoin around one of them, projecting the same single hierarchy as the first. apply
 * relies on exactly that shape when it detaches and re-parents children. The static
 * isNotReplaceableWithHierarchize separately decides whether a group node must keep its form
 * because of sort, aggregate, summary, calculated-member, filter or nested-group conditions.
 */
package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReplaceGenerateWithHierarchize extends Transformation {
   
    public ReplaceGenerateWithHierarchize() {
        mName        = "ReplaceGenerateWithHierarchize.";
        // The pass number limits this transformation to pass 46, and mTypes limits the nodes it is
        // offered to MDX_GENERATE, which is why apply casts its target to MDXGenerate without a
        // check.
        mPassNumbers = new int[] { 46 };
        mTypes       = new int[] { OLAPNodeTypeEnum.MDX_GENERATE };
    }

    /**
     * Expects a node that passed passesNodeCondition. It builds a new set from the generate's
     * first operand and the second child of its union. It wraps that set in a Hierarchize, placed
     * either directly or as the left operand of an existing crossjoin, and swaps the result in for
     * the generate.
     */
    @Override
    public void apply(IXQEQueryNode targetGenerate, PlanningEnvironment env) {

        IXQENodeFactory factory = env.getNodeFactory();

        MDXGenerate generate = (MDXGenerate)targetGenerate;
        // Looked up before the generate is swapped out, because afterwards the generate no longer
        // sits under the edge. It may be null, and the ragged and unbalanced checks below allow
        // for that.
        MDXEdge     parentEdge = (MDXEdge)generate.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // Takes the second child of the generate's two-child union set. The first child, the
        // CurrentMember expression, is dropped along with the generate.
        IXQEQueryNode generateParent = generate.getChild(1).detachChild(1);
        MDXSet generateSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        boolean generateCounterStartsAtZero = false;
        // Decided before child 0 is detached. It is true when the first operand is a Members
        // expression, the only other shape passesNodeCondition accepts.
        if (generate.getChild(0).getType() != OLAPNodeTypeEnum.MDX_DESCENDANTS) {
            generateCounterStartsAtZero = true;
        }

        // add firstChild as first child to generateSet
        generateSet.addChild(generate.detachChild(0));
        MDXHierarchize hierarchize = (MDXHierarchize)factory.createNode(OLAPNodeTypeEnum.MDX_HIERARCHIZE);

        // For a result of type 1030: copy the generate's column list to the hierarchize,
        // move the result's first child into generateSet and put the hierarchize in its place
        if (generateParent.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
            hierarchize.setAbstractOLAPColumnList(generate.getAbstractOLAPColumnList());
            generateSet.addChild(generateParent.detachChild(0));
            generateParent.addChild(hierarchize, 0);
            // The result is Crossjoin(Hierarchize({firstOperand, oldLeft}), right), so the
            // crossjoin's right operand stays outside the hierarchize and keeps its place.
            generateParent.getChild(0).addChild(generateSet);
        } else {
            // Otherwise the result is Hierarchize({firstOperand, secondOperand}), and
            // generateParent from here on names the hierarchize that replaces the generate.
            generateSet.addChild(generateParent);
            generateParent = hierarchize;
            generateParent.addChild(generateSet);
        }

        // unwrap a nested hierarchize
        if (generateSet.getChild(1).getType() == OLAPNodeTypeEnum.MDX_HIERARCHIZE) {
            generateSet.getChild(1).extract();
            generateSet.getChild(1).extract();
        }

        if( generateCounterStartsAtZero )
        {
            // Example: Generate(L.Members, {CurrentMember, Descendants(CurrentMember, L2, SELF)})
            // becomes Hierarchize({L.Members, L2.Members}). Each Descendants found is replaced by
            // a Members expression built from its detached level child, because once the generate
            // is gone there is no iteration for CurrentMember to refer to.
            IXQEQueryNode[] descendants = generateSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DESCENDANTS, true);
            for( int k = 0; k < descendants.length; k++ )
            {
                IXQEQueryNode current = descendants[k];
                IXQEQueryNode newNode = MDXBuilder.buildMDXMembersExpr(factory, (AbstractMDXLevel)current.detachChild(1));
                current.getParent().exchangeChildNode(current, newNode);
            }
        }

        // replace generate with the new result node
        generate.getParent().exchangeChildNode(generate, generateParent);
        
        // The original set operand is read from generateSet, whose first child is the operand
        // detached from the generate's child 0.
        IHierarchy hier = ((AbstractMDXSet)generateSet.getChild(0)).getHierarchyInfo().getProjectedHierarchy (0);
        // The edge properties act as requests: each applied flag is set only when the matching
        // request property is present on the edge and the hierarchy is ragged or unbalanced
        // respectively. passesNodeCondition guarantees that one projected hierarchy exists at
        // index 0.
        if (hier.isRagged() && parentEdge != null && parentEdge.getPropertyValue("raggedCompensationReplaceWithHierarchize") != null)
        {
            parentEdge.setPropertyValue("raggedCompensationApplied", true);
        }                    
        if (hier.isUnbalanced() && parentEdge != null && parentEdge.getPropertyValue("ubCompensationReplaceWithHierarchize") != null)
        {
            parentEdge.setPropertyValue("ubCompensationApplied", true);
        }   
        // walk up past the query's ancestors of category 601007
        if(hier.isRagged())
        {
            MDXQuery mdxQuery = (MDXQuery) generateParent.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            IXQEQueryNode parent = mdxQuery.getParent();
            while(parent != null && parent.isOfCategory(601007))
            {
                parent = parent.getParent();
            }                    
        }
    }
    
    /*
     * Only applies to a generate whose operands project a single, common hierarchy.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode targetGenerate, PlanningEnvironment env) {

        // Each failing check records its reason through traceNodeCondition and returns false, so
        // the first failure ends the test and later casts can rely on the shapes already checked.
        XQETrace           trace     = env.getTrace();

        targetGenerate.throwOnInvalidChildCategories();

        // check that the node is a descendant of an mdxquery node
        MDXQuery firstChild = (MDXQuery) targetGenerate.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (firstChild == null) {
            traceNodeCondition(false, "The node is not a descendant of the MDXQuery node.", trace);
            return false;
        }
        
        // check that the current generate is the deepest
        IXQEQueryNode[] compareNodes = targetGenerate.getDescendantsOfType(OLAPNodeTypeEnum.MDX_GENERATE,
                false);
        // Any generate below this one makes it ineligible, so only a generate with no generate
        // beneath it qualifies.
        if (compareNodes.length > 0) {
            traceNodeCondition(false,
                               "The current generate is not the deepest one",
                               trace);
            return false;
        }

        //check first child of generate node
        boolean childIsOK = false;
        // The Members form needs its level child to be a base level. The Descendants form needs
        // the SELF flag, CurrentMember then a base level as children, and no Count ancestor.
        if (targetGenerate.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS 
            && targetGenerate.getChild(0).getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_BASE_LEVEL)) {
            childIsOK = true;
        } else if (targetGenerate.getChild(0).getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS 
                  && ((MDXDescendants) targetGenerate.getChild(0)).getRangeFlag()==DescendantsRangeFlagEnum.SELF
                  && targetGenerate.getChild(0).validateChildCategories()
                  && targetGenerate.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER
                  && targetGenerate.getChild(0).getChild(1).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL
                  && targetGenerate.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_COUNT) == null) {
            childIsOK = true;
        } 
        
        if (!childIsOK) {
            traceNodeCondition(false,
                               "The first operand of the target MDXGenerate node is not an "
                + "MDXMembers expression on a base level, or is not an MDXDescendants expression "
                + "on an MDXCurrentMember expression and a base level.",
                               trace);
            return false;            
        }
        
        //check second child of generate node
        if( targetGenerate.getChild(1).getType()!=OLAPNodeTypeEnum.MDX_SET  
            || targetGenerate.getChild(1).getNumberChildren()>2 )
        {
            traceNodeCondition(false,
                               "The second operand of the target MDXGenerate node is not an MDXUnion/MDXSet  expression "
                + "or it has more than 2 children",
                               trace);
            return false;            
        }
        // Together with the check above, the union set must have exactly two children, which apply
        // assumes when it detaches child 1.
        if (targetGenerate.getChild(1).getNumberChildren() < 2) {
            traceNodeCondition(false,
                    "The union from current generate has less than two children",
                    trace);
            return false;          
        }
        AbstractMDXNode currentMember = (AbstractMDXNode) targetGenerate.getChild(1).getChild(0);
        // A CurrentMember wrapped once in a set or tuple is unwrapped one level before the test;
        // deeper nesting fails.
        if(currentMember.getType() == OLAPNodeTypeEnum.MDX_SET 
                || currentMember.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            currentMember = (AbstractMDXNode) currentMember.getChild(0);
        }
        if (currentMember.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
            traceNodeCondition(false,
                            "The first child of union from current generate is not a simple expression on CURRENTMEMBER",
                            trace);
            return false;
        }
        AbstractMDXNode lastUnionOperand = (AbstractMDXNode) targetGenerate.getChild(1).getChild(1);
        // For a crossjoin second child, the right operand must not itself be a crossjoin, and only
        // the left operand is checked further. apply depends on this when it puts the hierarchize
        // in the crossjoin's first slot.
        if (lastUnionOperand.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN ) {
            AbstractMDXSet setOperand = (AbstractMDXSet) lastUnionOperand.getChild(1);
            if (setOperand.isOfCategory(OLAPNodeTypeEnum.MDX_CROSSJOIN)) {
                traceNodeCondition(false,
                        "The second child of union from current generate is not a simple expressions",
                        trace);
                return false;
                }
            lastUnionOperand = (AbstractMDXNode) lastUnionOperand.getChild(0); 
        }
        childIsOK = false;
        // A Hierarchize is accepted without inspecting its contents. apply unwraps it once it
        // becomes child 1 of the new set.
        if (lastUnionOperand.getType() == OLAPNodeTypeEnum.MDX_HIERARCHIZE) {
            childIsOK = true;
        } else if (lastUnionOperand.getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS 
                && ((MDXDescendants)lastUnionOperand).getRangeFlag()==DescendantsRangeFlagEnum.SELF 
                && lastUnionOperand.validateChildCategories()
                && lastUnionOperand.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER
                && lastUnionOperand.getChild(1).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL) {
            childIsOK = true;
        }
        
        if (!childIsOK) {
            traceNodeCondition(false,
                               "The first operand from last operand of the target MDXGenerate node is not an "
                + "MDXDescendants expression on an MDXCurrentMember  expression and a base level.",
                               trace);
            return false;          
        }
        
        //check whether two generate operands project the same hierarchy
        MDXHierInfo firstChildHierInfo = ((AbstractMDXSet)targetGenerate.getChild(0)).getHierarchyInfo() ;
        MDXHierInfo secondChildHierInfo = lastUnionOperand.getHierarchyInfo() ;
        
        // Only the first operand must project exactly one hierarchy; apply later reads that
        // hierarchy at index 0. The second operand's info is only compared against it.
        if (firstChildHierInfo.getNumProjectedHierarchies() != 1) {
            traceNodeCondition(false,
                    "The first operand of the target MDXGenerate node does not project a single hierarchy.",
                    trace);
            return false;    
        }

        if (!firstChildHierInfo.compareProjectedHierarchies(secondChildHierInfo)) {
            traceNodeCondition(false,
               "The first and second operands of the target MDXGenerate node do not project the same hierarchy.",
               trace);
            return false;  
        }

        return true;
    }
    
    /**
     * Returns true when the group must not be replaced and false when every check passes. The
     * final doNotReplace is always false when reached, because every blocking path returns early.
     * The checks run in order: sort ancestor, aggregate or summary ancestor, calculated-member
     * references, filters, repeated levels among enclosing groups on the same hierarchy, and the
     * topmost such group's own check. For ragged or unbalanced hierarchies, empty-set and
     * report-summary tests follow.
     */
    public static boolean isNotReplaceableWithHierarchize(CogMDXGroup node) {

        boolean doNotReplace = true;
        
        // never replace below a sort ancestor
        IXQEQueryNode parent = node.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_SORT) ;    
        if (parent != null){
            return true;
        } 
       
        MDXQuery topQuery = (MDXQuery)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY ) ;
        RSAPIDataset dataset = (RSAPIDataset)node.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
        
        IXQEQueryNode[] nodes = null;
     	// Collected over the whole top query, so references anywhere in it count, not only those
     	// under this group.
     	nodes = topQuery.getDescendantsOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true ) ;

        // aggregate or summary ancestors prevent replacement
        parent = node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_AGGREGATE);
        if(parent == null)
        	parent = node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) ;
        doNotReplace = (parent != null) ;
        if (!doNotReplace) {
        	// calculated members outside a sort list that are not filler tags prevent replacement
    		for (int i = 0; (i<nodes.length) && !doNotReplace && !dataset.isDetailListReport(); i++) {
    			MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference) nodes[i];
    			parent = ref.getAncestorOfCategory( OLAPNodeTypeEnum.MDX_DIMENSIONLINE );
    			if( parent == null ) {
    				MDXCalculatedMemberDefinition def = ref.getDefinition();
        			doNotReplace = ( ! def.isFillerTag() );
    			}        			
    		}
        }            
        if (doNotReplace) {
            return true;
        }
        
        // filters that reference measures or the group's dimension prevent replacement
        IHierarchy hier = node.getFirstSetHierarchy();
        // Runs only when the query reports filtering. Any detail, member or summary filter, or
        // slicer, that references a measures hierarchy or any hierarchy of the group's dimension
        // blocks replacement, e.g. a slicer on another hierarchy of the same dimension.
        if( topQuery.getFiltering() ) {
        	int[] queries = new int[6];    
        	queries[0] = OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER;
        	queries[1] = OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY;
        	queries[2] = OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS;
        	queries[3] = OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS;
        	queries[4] = OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER;
        	queries[5] = OLAPNodeTypeEnum.COGMDX_SLICER;
        	nodes = topQuery.getDescendantsOfTypes(queries, false);
        	for (int i = 0; (i<nodes.length) && !doNotReplace; i++) {
        		Set refHierarchies = ((AbstractMDXNode)nodes[i]).getReferencedHierarchies();
        		Iterator currentHierarchies = refHierarchies.iterator();
        		while (currentHierarchies.hasNext()){
        			IHierarchy filterHier = (IHierarchy)currentHierarchies.next();
        			if (filterHier.getDimension().isMeasuresDimension() || filterHier.getDimension() == hier.getDimension()) {		    			  
        				return true;
        			}        			
        		}
        	}
        }
        
        // walk up the enclosing groups on the same hierarchy
        CogMDXGroup groupParentNode = node;
        // Climbs while each enclosing group's first operand projects hier at index 0. If an
        // enclosing group projects hier at exactly one level with the same unique name as the
        // single level of the group below it, replacement is blocked. After the loop
        // groupParentNode is the highest group in that chain, or node itself.
        while (true) {
            CogMDXGroup distinctCandidate = (CogMDXGroup) groupParentNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) ;
            if (distinctCandidate == null) {
                break;
            }        
            AbstractMDXSet child = (AbstractMDXSet) groupParentNode.getChild(0);
            MDXLevelInfo levels1 = child.getLevelInfo();
            List projLevels1 = levels1.getProjectedLevels(hier);
            child = (AbstractMDXSet) distinctCandidate.getChild(0);
            MDXLevelInfo levels2 = child.getLevelInfo();              	
            if (levels2.getHierarchyInfo().projectsHierarchy(hier)) {
            	List projLevels2 = levels2.getProjectedLevels(hier); 	            	
            	if (projLevels1.size() == 1 && projLevels2.size() == 1){
            		ILevel l1 = (ILevel)projLevels1.get(0);
            		ILevel l2 = (ILevel)projLevels2.get(0);	            		
            		String ln1 = l1.getUniqueName();
            		String ln2 = l2.getUniqueName();
            		if (ln1.equals(ln2)){
                		return true;
            		}
            	}
            }
            child = (AbstractMDXSet) distinctCandidate.getChild(0);
            IHierarchy candidateHierarchy = child.getHierarchyInfo().getProjectedHierarchy(0);
            if (!candidateHierarchy.equals(hier)) {
                break;
            }
            groupParentNode = distinctCandidate;
        }

        // when conditions for not replacing group node hold on the upper level in tree then replacement is forbidden on lower levels        
        if(groupParentNode.isNotReplaceableWithHierarchize()) {
            return true;
        }

        groupParentNode = node;
        
        // The empty-set test on child 1 below is needed only when the query projects measures, or
        // when the enclosing edge projects more than one hierarchy.
        if ( hier.isUnbalanced() || hier.isRagged()) {
            boolean projectsMeasures = topQuery.getHierarchyInfo().projectsMeasures();

            boolean checkCouldResolveToEmptySet  = projectsMeasures;
            if (!checkCouldResolveToEmptySet) {
                MDXEdge parentEdge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                int hiers = parentEdge.getHierarchyInfo().getNumProjectedHierarchies();
                checkCouldResolveToEmptySet = (hiers > 1);
            }

	        IDataSourceCapabilities sqlCapabilities = topQuery.getCapabilities();
	        boolean useLOLAPForSetAlias = sqlCapabilities.isSupported("v5.useLOLAPForSetAlias");	        

            // Repeats the upward walk from node, stopping at the first enclosing group whose first
            // operand projects a different hierarchy at index 0. Each group in the chain can block
            // replacement.
            while (true) {
                CogMDXGroup distinctCandidate = (CogMDXGroup) groupParentNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                if (distinctCandidate == null) {
                    break;
                } 
                AbstractMDXSet child = (AbstractMDXSet) distinctCandidate.getChild(0);
                IHierarchy candidateHierarchy = child.getHierarchyInfo().getProjectedHierarchy(0);
                if (candidateHierarchy.equals(hier)) {  
                    groupParentNode = distinctCandidate ;
                    child = (AbstractMDXSet) groupParentNode.getChild(1);
                    if(checkCouldResolveToEmptySet && 
                       !groupParentNode.projectDetailsOnly() && 
                       child.couldResolveToEmptySet(true, true, false))
                        return true;
                        
                    // Applies only to a non-empty group that projects neither details only nor
                    // non-details only and whose tag type matches the literal eachTuple. For such
                    // a group, a first operand that could resolve to an empty set blocks
                    // replacement.
                    boolean injectDetectionTags = !groupParentNode.projectDetailsOnly() && !groupParentNode.projectNonDetailsOnly() && 
                                                  groupParentNode.getTagType() == "eachTuple" && !groupParentNode.isEmpty();
                    if(injectDetectionTags) {
                        child = (AbstractMDXSet) groupParentNode.getChild(0);
                        if(child.couldResolveToEmptySet(true, false, false))
                            return true;
                    }
                    // With the v5.useLOLAPForSetAlias capability, a report summary sibling in the
                    // same parent set whose detail expression is this very group blocks
                    // replacement.
                    if (useLOLAPForSetAlias && groupParentNode.getParent().getType() == OLAPNodeTypeEnum.MDX_SET) {
                        IXQEQueryNode[] siblings = groupParentNode.getParent().getChildren();
                        for (int i=0; i<siblings.length; i++) {
                            if (siblings[i] != groupParentNode && siblings[i].getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                                CogMDXReportSummary reportSummary = (CogMDXReportSummary)siblings[i];                             
                                if (reportSummary.getDetailExpr() == groupParentNode ) {
                                    return true;
                                }
                            }
                        }
                     }                     
                } else {
                    break;
                }
            }
        }
                 
        return doNotReplace;
    }
    
}

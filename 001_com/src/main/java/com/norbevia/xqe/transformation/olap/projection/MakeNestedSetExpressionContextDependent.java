/*
 * Rewrites a set expression nested in a calculated member so that, when evaluated, it yields only
 * members that agree with the current member of its hierarchy. passesNodeCondition filters
 * candidate nodes and finds the grouping node whose context projects the same hierarchy, normally
 * through the single calculated member reference that uses the enclosing definition
 * (getCMReference and getGroupHierarchyOverlaping). apply splits an explicit set into runs of
 * plain operands and compares the set's level range with the context's. It then wraps each run in
 * an intersect with current-member, ancestor, ascendant or descendant expressions built by
 * MDXBuilder. In report-summary contexts the createCase methods build head/count expressions
 * instead, and nodes rewritten or created carry the PROP_APPLY marker that passesNodeCondition
 * checks.
 */
package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXAscendants;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

public final class MakeNestedSetExpressionContextDependent extends Transformation 
{
    /**
     * Property key used as a processed marker: apply and the builders set it on the nodes they
     * rewrite or create, and passesNodeCondition rejects any node that carries it, which keeps
     * newly built sets, ascendants and descendants from being transformed again.
     */
    public static final String PROP_APPLY = "RemoveInvalidTuplesFromNestedSetExpression";
    public static final String PROP_APPLY_VALUE = "applied";

    /**
     * Registers the transformation for pass 20 and for the listed set-producing node types;
     * passesNodeCondition and apply cast each of these nodes to AbstractMDXSet.
     */
    public MakeNestedSetExpressionContextDependent()
    {
	mName = "make nested set expression context dependent.";
	mPassNumbers = new int[]{20};
	mTypes = new int[]{OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION, OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_ASCENDANTS, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_PERIODSTODATE, OLAPNodeTypeEnum.MDX_RANGE_SET, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_GENERATE};
    }

    /**
     * Expects a node accepted by passesNodeCondition, which guarantees a single projected
     * hierarchy and a grouping node reachable for it. The node is marked before anything else so
     * it is not picked up again after being wrapped.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
	IXQENodeFactory locXQENodeFactory = planningEnvironment.getNodeFactory();
	
	//mark node as processed
	node.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	
	// For an explicit set, consecutive operands other than current-member and calculated-member
	// references are grouped into new sub-sets, each correlated separately below; for example
	// children {a, b, CurrentMember, c} become {{a, b}, CurrentMember, {c}} and listSets holds the
	// two new sets.
	int nNode=0;
	AbstractMDXSet locAbstractMDXSet = null;
	List<AbstractMDXSet> listSets = new ArrayList<AbstractMDXSet>();
	
	//lets follow some rules for keeping it clean of what sets we need to work with
	if (node.getType() == OLAPNodeTypeEnum.MDX_SET)
	{
		//check if we need to separate this set of expression
		while(nNode < node.getNumberChildren())
		{
			IXQEQueryNode child = node.getChild(nNode);
			int type = child.getType();
			
			if ((type == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) || (type == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE))
			{
				// A current-member or calculated-member reference stays in place and closes the
				// current run; the next plain operand starts a new sub-set.
				locAbstractMDXSet = null;
				nNode++;
			}
			else
			{
				if (locAbstractMDXSet == null)
				{
					// First plain operand of a run: a new set is inserted between it and the node,
					// so the new set now sits at index nNode and the index moves past it.
					locAbstractMDXSet = (MDXSet) locXQENodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
					listSets.add(locAbstractMDXSet);
					child.insertParent(locAbstractMDXSet);
					nNode++;
				}
				else
				{
					// Later operands of the run are moved into the open sub-set; nNode is not
					// advanced, so the next pass reads the same index again for the following
					// sibling.
					child.move(locAbstractMDXSet);
				}
			}
		}
		
		// When the whole node became one sub-set, that wrapper is extracted again and the original
		// node itself is correlated, so no extra set level is added.
		if ((listSets.size() == 1) && (node.getNumberChildren() == 1))
		{
			node.getChild(0).extract(); //remove from tree
			listSets.clear();
			listSets.add((MDXSet) node);
		}
	}
	else
	{
		// Any other registered node type is correlated as a whole.
		listSets.add((AbstractMDXSet) node);
	}

	
	
	boolean bIsReportSummary = false;
	// When no enclosing group's context projects this hierarchy, the group is searched from the
	// calculated member reference instead; only that path can turn on the report-summary handling.
	CogMDXGroup locCogMDXGroup = (CogMDXGroup) getGroupHierarchyOverlaping(((AbstractMDXSet) node).getHierarchyInfo(), node);
	MDXCalculatedMemberReference mdxCMRef = null;
	//if the Set is part of a calculation, make sure that the context 
	//is analyzed using the context of the calculation, from this point on.
	//we'll enter the calculation in analyzing the members to be filtered.
	if (locCogMDXGroup == null)
	{
	    mdxCMRef = getCMReference((AbstractMDXSet) node);
	    locCogMDXGroup = (CogMDXGroup) getGroupHierarchyOverlaping(((AbstractMDXSet) node).getHierarchyInfo(), mdxCMRef);
	    bIsReportSummary = checkIsReportSummary(mdxCMRef);
	}

	
	//process each set individually
	MDXLevelInfo locMDXLevelInfoSetExpr = ((AbstractMDXSet) node).getLevelInfo();
	// Only the first projected hierarchy is used. The level info of the original node, not of each
	// sub-set, drives every case below.
	IHierarchy locHierarchy = locMDXLevelInfoSetExpr.getHierarchyInfo().getProjectedHierarchy(0);
	for (nNode=0; nNode < listSets.size(); nNode++)
	{
		locAbstractMDXSet = listSets.get(nNode);
		// Each sub-set is marked so the transformation does not revisit it after it is wrapped.
		locAbstractMDXSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);

		//specific analysis for current group
		MDXLevelInfo locMDXLevelInfoContextExpr = locCogMDXGroup.getContextLevelInfo();
		
		// A context that is empty or does not project this hierarchy gives nothing to correlate
		// with, so the sub-set is left unchanged.
		if ( locMDXLevelInfoContextExpr.isEmpty() || !locMDXLevelInfoContextExpr.getHierarchyInfo().projectsHierarchy(locHierarchy) )
		{
			//nothing to correlate with in this context
		}
		else
		{
			// The comparisons below treat a larger index as a deeper level: a context on levels 1
			// to 2 with a set on level 3 gives nContextLowestLevelIndex 2 <= 3, which selects the
			// descendants case.
			int nContextHighestLevelIndex = locMDXLevelInfoContextExpr.getHighestProjectedLevel(locHierarchy).getIndex();
			int nContextLowestLevelIndex = locMDXLevelInfoContextExpr.getLowestProjectedLevel(locHierarchy).getIndex();
			
			int nGroupSetHighestLevelIndex = locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy).getIndex();
			int nGroupSetLowestLevelIndex = locMDXLevelInfoSetExpr.getLowestProjectedLevel(locHierarchy).getIndex();
			
			if (bIsReportSummary)
			{
			    // For report summaries the context's lowest level may be deepened to one projected
			    // by outer groups on the same hierarchy; -1 keeps the direct context's value. The
			    // adjusted value also feeds the intersect cases below when no special case is
			    // built.
			    int nAdjustedLowestLevel = getAncestorContextLowestLevelIndex(locCogMDXGroup, locHierarchy);
			    if (nAdjustedLowestLevel != -1)
			    {
				nContextLowestLevelIndex = nAdjustedLowestLevel;
			    }
			    
			    // True only after the sub-set was replaced by a head/count expression; the plain
			    // intersect is then skipped, and a used adjustment is recorded on the calculated
			    // member definition.
			    if (makeIncompatibleNestedMatchingDetails(locXQENodeFactory, locAbstractMDXSet,
					  nContextHighestLevelIndex, nContextLowestLevelIndex, 
					  nGroupSetHighestLevelIndex, nGroupSetLowestLevelIndex ) )
			    {
				if (nAdjustedLowestLevel != -1)
				{
				    MDXCalculatedMemberDefinition mdxCMDef = mdxCMRef.getDefinition();
				    mdxCMDef.setAdjustedForIncompatibleNestingContext(Boolean.TRUE);
				}
				
				continue;
			    }
			}
			
			
			//Intersected the set with the appropriate expression depending
			//on the case applicable
			MDXIntersect mdxIntersect = (MDXIntersect) locXQENodeFactory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
			// The intersect takes the sub-set's place in its parent, gets the sub-set as first
			// operand and, below, the correlating expression as second operand.
			locAbstractMDXSet.getParent().exchangeChildNode(locAbstractMDXSet, mdxIntersect, false);
			mdxIntersect.addChild(locAbstractMDXSet);
			mdxIntersect.setAll(true);
			
			// Set on a single level L: the case depends on where the context's levels lie relative
			// to L.
			if ( nGroupSetHighestLevelIndex == nGroupSetLowestLevelIndex)
			{
				// Context exactly on L: the set is intersected with the current member alone.
				if ((nContextLowestLevelIndex == nContextHighestLevelIndex) && (nContextHighestLevelIndex == nGroupSetHighestLevelIndex))
				{
					MDXSet mdxCurrentMemberSet = MDXBuilder.buildMDXSetExpr(locXQENodeFactory, MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy));
					mdxCurrentMemberSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);

					mdxIntersect.addChild(mdxCurrentMemberSet);
				}
				else if (nContextLowestLevelIndex <= nGroupSetHighestLevelIndex)
				{
					// Context wholly at or above L: keep set members that are descendants of the
					// current member at level L.
					MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(locXQENodeFactory, 
							MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy),
							MDXBuilder.buildMDXBaseLevelExpr(locXQENodeFactory, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy)),
							0);
					mdxDescendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					mdxIntersect.addChild(mdxDescendants);
				}
				else if (nContextHighestLevelIndex >= nGroupSetLowestLevelIndex)
				{
					// Context wholly at or below L: keep the set member that is the current
					// member's ancestor at level L.
					MDXSet mdxAncestorSet  = MDXBuilder.buildMDXSetExpr(locXQENodeFactory, 
									MDXBuilder.buildMDXAncestorExpr(locXQENodeFactory, 
											MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy),
											MDXBuilder.buildMDXBaseLevelExpr(locXQENodeFactory, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy))));
					mdxIntersect.addChild(mdxAncestorSet);
				}
				else
				{
					// Context spans levels above and below L: keep the union of the ancestor at L
					// of the current member's parent and the descendants of the current member at
					// L.
					MDXDescendants mdxDescendants  = MDXBuilder.buildMDXDescendantsExpr(locXQENodeFactory, 
							MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy),
							MDXBuilder.buildMDXBaseLevelExpr(locXQENodeFactory, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy)),
							0);
					mdxDescendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					MDXSet mdxAncestorSet  = MDXBuilder.buildMDXSetExpr(locXQENodeFactory, 
									MDXBuilder.buildMDXAncestorExpr(locXQENodeFactory, 
											MDXBuilder.buildMDXParentExpr(locXQENodeFactory, MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy)),
											MDXBuilder.buildMDXBaseLevelExpr(locXQENodeFactory, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy))));
					mdxAncestorSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
					AbstractMDXNode[] setExprArgs = new AbstractMDXNode[]{mdxAncestorSet, mdxDescendants}; 
					MDXSet mdxSet = MDXBuilder.buildMDXSetExpr(locXQENodeFactory, setExprArgs);
					mdxSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					mdxIntersect.addChild(mdxSet);
				}
			}
			else
			{
				// Set spanning several levels, context at or above its highest level: keep
				// descendants of the current member built on the set's lowest level.
				if (nContextLowestLevelIndex <= nGroupSetHighestLevelIndex)
				{
					MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(locXQENodeFactory, 
							MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy),
							MDXBuilder.buildMDXBaseLevelExpr(locXQENodeFactory, locMDXLevelInfoSetExpr.getLowestProjectedLevel(locHierarchy)),
							5);
					mdxDescendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					mdxIntersect.addChild(mdxDescendants);
				}
				else if (nContextHighestLevelIndex >= nGroupSetLowestLevelIndex)
				{
					// Context at or below the set's lowest level: keep set members that are
					// ascendants of the current member.
					MDXAscendants mdxAscendants  = MDXBuilder.buildMDXAscendantsExpr(locXQENodeFactory, 
							MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy));
					mdxAscendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					mdxIntersect.addChild(mdxAscendants);
				}
				else
				{
					// Context overlapping the set's level range: keep the union of the current
					// member's ascendants and its descendants built on the set's lowest level.
					MDXDescendants mdxDescendants  = MDXBuilder.buildMDXDescendantsExpr(locXQENodeFactory, 
							MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy),
							MDXBuilder.buildMDXBaseLevelExpr(locXQENodeFactory, locMDXLevelInfoSetExpr.getLowestProjectedLevel(locHierarchy)),
							5);
					mdxDescendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					MDXAscendants mdxAscendants  = MDXBuilder.buildMDXAscendantsExpr(locXQENodeFactory, 
											MDXBuilder.buildMDXCurrentMemberExpr(locXQENodeFactory, locHierarchy));
					mdxAscendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					AbstractMDXNode[] setExprArgs = new AbstractMDXNode[]{mdxAscendants, mdxDescendants}; 
					MDXSet mdxSet = MDXBuilder.buildMDXSetExpr(locXQENodeFactory, setExprArgs);
					mdxSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
					
					mdxIntersect.addChild(mdxSet);
				}

			}
		}
	}
    }
    
    //returns the deepest lowest level projected by ancestor groups on the hierarchy, or -1 when no adjustment applies
    protected static int getAncestorContextLowestLevelIndex(CogMDXGroup pCogMDXGroup, IHierarchy pHierarchy)
    {
	// The first matching ancestor group fixes a baseline index; only later groups whose lowest
	// level lies deeper raise the result, keeping the deepest. For example indexes 2, 4, 3 in the
	// order getAncestorsOfType returns give 4, while 3 then 1 give -1. A matching group that is
	// empty, projects no level, or has no lowest level apart from calculations cancels the
	// adjustment with -1.
	int nAdjustedLevelIndex = -1;
	
	IXQEQueryNode[] listGroups = pCogMDXGroup.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
	int nLowestLevelIndex = -1;
	int i;
	for (i = 0; i < listGroups.length; i++)
	{
	    //get context cogmdxgroup context info of the specified hierarchy
	    MDXLevelInfo locMDXLevelInfo = ((AbstractMDXNode)listGroups[i].getChild(0)).getLevelInfo();
	    // Each ancestor group is described by its first child's level info, and only groups whose
	    // first projected hierarchy equals pHierarchy take part.
	    IHierarchy locHierarchy = locMDXLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
	    
	    if (locHierarchy.equals(pHierarchy))
	    {
		if ((((CogMDXGroup)listGroups[i]).isEmpty()) || locMDXLevelInfo.getNumProjectedLevels(locHierarchy) == 0)
		{
		    return -1;
		}
	    	    
		//get lowest level index
		int nContextLevelIndex = RemoveInvalidTuplesFromNestedGroupedSets.getLowestProjectedLevelSkipCalculation(locMDXLevelInfo, locHierarchy);
		if (nContextLevelIndex == -1)
		{
		    return -1;
		}
		
		//take the lowest
		if (nLowestLevelIndex == -1)
		{
		    nLowestLevelIndex = nContextLevelIndex;
		}
		else
		{
		    if (nContextLevelIndex > nLowestLevelIndex)
		    {
			if ((nAdjustedLevelIndex == -1) || (nAdjustedLevelIndex < nContextLevelIndex))
			{
			    nAdjustedLevelIndex = nContextLevelIndex;
			}
		    }
		}
	    }
	}
	return nAdjustedLevelIndex;
    }



    /**
     * Accepts a set only when it is unmarked, has valid operands, is not flagged context
     * independent, has no group-category, generate or nest ancestor, and projects exactly one
     * hierarchy. It must also not already be limited to ascendants or descendants of the current
     * member, and must be tied to a grouping node whose context projects that hierarchy with
     * member levels. Checks return false at the first failure, each with its own trace message.
     */
    public boolean passesNodeCondition(IXQEQueryNode caller , PlanningEnvironment planningEnvironment)
    {
	boolean flag = false;
	XQETrace localTrace = planningEnvironment.getTrace();
	
	if (caller.getPropertyValue(PROP_APPLY) != null)
	{
	    traceNodeCondition(flag, "The transformation already applied to this node, or already correlated differently, as required.", localTrace);
	    return false;
	}
	
	AbstractMDXSet localAbstractMDXSet = (AbstractMDXSet)caller;
	
	if (!localAbstractMDXSet.validateChildCategories())
	{
	    traceNodeCondition(flag, "The operands of the target set node are invalid.", localTrace);
	    return false;
	}

	if (localAbstractMDXSet.isFlaggedContextIndependent() == true)
	{
	    traceNodeCondition(flag, "No correlation required.", localTrace);
	    return false;
	}
	
	IXQEQueryNode localAncestorOfCategory = localAbstractMDXSet.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
	if (localAbstractMDXSet.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) != null)
	{
	    traceNodeCondition(flag, "The correlation is not required for this group.", localTrace);
	    return false;
	}
	
	localAncestorOfCategory = localAbstractMDXSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);
	if (localAncestorOfCategory != null)
	{
	    traceNodeCondition(flag, "The correlation is not required since within a generate.", localTrace);
	    return false;
	}
	
	localAncestorOfCategory = localAbstractMDXSet.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
	if (localAncestorOfCategory != null)
	{
	    traceNodeCondition(flag, "The MDXMembers expression is not part of a grouped expression.", localTrace);
	    return false;
	}

	// An explicit set needs at least one member operand; set-valued functions skip this test.
	if (localAbstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_SET )
	{
	    IXQEQueryNode[] arrayOfNodeTypes = localAbstractMDXSet.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER);
	    if (arrayOfNodeTypes.length == 0)
	    {
	        traceNodeCondition(flag, "No member to corelate with projected set expression on this set", localTrace);
	        return false;
	    }
	}
	    
	MDXHierInfo localMDXHierInfoOfLocAbstractMDXSet = localAbstractMDXSet.getHierarchyInfo();
	// The later level comparisons read only projected hierarchy 0, so a set over several
	// hierarchies is refused.
	if (localMDXHierInfoOfLocAbstractMDXSet.getNumProjectedHierarchies() != 1)
	{
	    traceNodeCondition(flag, "The set expression project more than one hierarchy, inner set to hanlde.", localTrace);
	    return false;
	}

	if (localAbstractMDXSet.projectsOnlyAscendantsOrDescendantsOfCurrentMember(true))
	{
	    traceNodeCondition(flag, "The first operand of the CogMDXGroup node projects either ascendants or descendants (or both) of the members in context.", localTrace);
	    return false;
	}
	
	//Need to analyze caculated member reference
	IXQEQueryNode locCogMDXGroup = getGroupHierarchyOverlaping(localMDXHierInfoOfLocAbstractMDXSet, localAbstractMDXSet);	
	// With no group-category ancestor above the set, the group is found from the calculated member
	// reference whose definition contains the set.
	if (locCogMDXGroup == null)
	{
	    MDXCalculatedMemberReference localMDXCalculatedMemberReference = getCMReference(localAbstractMDXSet);
	    if (localMDXCalculatedMemberReference == null)
	    {
		traceQueryCondition(flag, "Cannot retreive where is projected the CM the set is part of.", localTrace);
		return false;
	    }
	    else
	    {
		locCogMDXGroup = getGroupHierarchyOverlaping(localMDXHierInfoOfLocAbstractMDXSet, localMDXCalculatedMemberReference);
		if (locCogMDXGroup == null)
		{
		    traceNodeCondition(flag, "No ancestor group node project this hierarchy", localTrace);
		    return false;		    
		}
	    }
	    
	    // A group that already carries the marker disqualifies the set.
	    Object temp = locCogMDXGroup.getPropertyValue(PROP_APPLY);
	    if (temp != null)
	    {
		traceNodeCondition(flag, "The RemoveInvalidTuplesFromNestedSetExpression property is set to false.", localTrace);
		return false;
	    }
	}
	
	// The set must project at least one level of its hierarchy and be non-empty, otherwise there
	// is no level range to compare.
	MDXLevelInfo locMDXLevelInfoSetExpr = localAbstractMDXSet.getLevelInfo();
	IHierarchy locHierarchy = locMDXLevelInfoSetExpr.getHierarchyInfo().getProjectedHierarchy(0);
	if (locMDXLevelInfoSetExpr.getNumProjectedLevels(locHierarchy) == 0)
	{
	    traceNodeCondition(flag, "The set expression does not project any members from " + locHierarchy, localTrace);
	    return false;
	}
	
	if (locMDXLevelInfoSetExpr.isEmpty())
	{
	    traceNodeCondition(flag, "The set is empty, the transformation is no applicable.", localTrace);
	    return false;
	}
	
	//remove those projecting null that we assume are hierarchy based
	MDXLevelInfo locMDXLevelInfoContextExpr = ((AbstractMDXNode)locCogMDXGroup).getContextLevelInfo();
	// Levels without members are dropped from the context before counting; a context left with no
	// level of the hierarchy gives nothing to correlate with.
	locMDXLevelInfoContextExpr.removeNoMemberLevels(locHierarchy);
	if (locMDXLevelInfoContextExpr.getNumProjectedLevels(locHierarchy) == 0)
	{
	    traceNodeCondition(flag, "The context of the target set does not project any non hierarchy normalization members from " + locHierarchy, localTrace);
	    return false;
	}

	traceNodeCondition(true, "The context information for the target CogMDXGroup node includes the hierarchy projected by the first operand of the target CogMDXGroup node.", localTrace);
	return true;
    }
    
    /**
     * Climbs from the set through nested calculated member definitions. At each step the enclosing
     * definition must be referenced exactly once in the query, and that reference becomes the next
     * start, until a reference lies under a group or an edge. A set in definition A, whose only
     * reference lies in definition B, whose only reference is on an edge, yields B's reference.
     * Returns null on no query, no enclosing definition, zero or several references, or a
     * reference under a generate or nest.
     */
    protected static MDXCalculatedMemberReference getCMReference(AbstractMDXSet paramAbstractMDXSet)
    {
	MDXQuery locMDXQuery = (MDXQuery) paramAbstractMDXSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY); 
	if (locMDXQuery == null)
	{
	    return null;
	}
	
	//for now let analyze the use of the set in a predefined calculation
	//return null if more than once there is a references to the CM
	IXQEQueryNode[] mdxCMRefNodes = locMDXQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
	// All references in the query are collected once and reused at every climbing step.
	IXQEQueryNode mdxCMDefNode = null;
	IXQEQueryNode  paramAbstractMDXSetTemp = paramAbstractMDXSet;
	
	int i;
	do
	{	
	    mdxCMDefNode = paramAbstractMDXSetTemp.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
	    if (mdxCMDefNode == null)
	    {
		return null;
	    }
	    
	    //try to find an calculated member reference associated to the calculated member definition
	    //that contained the MDX set under analysis.
	    paramAbstractMDXSetTemp = null;
	    for (i = 0; i < mdxCMRefNodes.length; i++)
	    {
		if (((MDXCalculatedMemberReference)mdxCMRefNodes[i]).getDefinition() == mdxCMDefNode)
		{
		    // A second reference to the same definition makes the choice ambiguous, so the search
		    // gives up.
		    if (paramAbstractMDXSetTemp != null)
		    {
			return null;
		    }
		    paramAbstractMDXSetTemp = mdxCMRefNodes[i]; 
		}
	    }

	    if (paramAbstractMDXSetTemp == null)
	    {
		return null;
	    }
	    
	    //exit if within a generate
	    if(paramAbstractMDXSetTemp.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE) != null )
	    {
		return null;
	    }

	    if(paramAbstractMDXSetTemp.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST) != null )
	    {
		return null;
	    }
	    
	} while ((paramAbstractMDXSetTemp.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) == null)
		&& (paramAbstractMDXSetTemp.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE) == null));
	
	return (MDXCalculatedMemberReference) paramAbstractMDXSetTemp;
    }

    
    /**
     * Walks up the group-category ancestors of paramIXQENode, starting above the node itself, and
     * returns the nearest one whose first child's context hierarchy info overlaps
     * paramMDXHierInfo, or null when none does.
     */
    protected static IXQEQueryNode getGroupHierarchyOverlaping(MDXHierInfo paramMDXHierInfo, IXQEQueryNode paramIXQENode)
    {
	IXQEQueryNode locCogMDXGroup = paramIXQENode;
	MDXHierInfo locMDXHierInfoContextExpr = null;

	while (locCogMDXGroup != null)
	{
	    locCogMDXGroup = locCogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);	    
	    if (locCogMDXGroup == null)
	    {
		return locCogMDXGroup;
	    }
	    
	    //get context cogmdxgroup context info of the specified hierarchy
	    locMDXHierInfoContextExpr = ((AbstractMDXNode)locCogMDXGroup.getChild(0)).getContextHierarchyInfo();
	    
	    if (locMDXHierInfoContextExpr.projectedHierarchiesOverlap(paramMDXHierInfo))
	    {
		return locCogMDXGroup;
	    }
	}
	return locCogMDXGroup;
    }
    
    /**
     * Never true for list reports. Otherwise true when the reference is flagged as a report
     * summary, lies under a report-summary expression, or its nearest group-type ancestor has
     * treatedAsReportSummary set to true. The reference must have a query ancestor, which holds
     * for references returned by getCMReference.
     */
    private boolean checkIsReportSummary(MDXCalculatedMemberReference  paramMDXCalculatedMemberReference)
    {
	MDXQuery localMDXQuery = (MDXQuery) paramMDXCalculatedMemberReference.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (localMDXQuery.isListReport())
        {
            return false;
        }
        
        if (paramMDXCalculatedMemberReference.isReportSummary())
        {
            return true;
        }
        
        IXQEQueryNode sum = paramMDXCalculatedMemberReference.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
        if (sum != null)
        {
            return true;
        }
        
        IXQEQueryNode grp = paramMDXCalculatedMemberReference.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (grp == null)
        {
            return false;
        }
        
        Boolean asReportSummary = (Boolean)grp.getPropertyValue("treatedAsReportSummary"); 
        if ((asReportSummary != null) && (asReportSummary.equals(true)))
        {
            return true;
        }
       
        return false;
    }

    /**
     * Uses the same case split as apply; the two cases with the context on or above the set's
     * levels return false so apply builds its ordinary intersect. The others replace
     * paramAbstractMDXSet in the tree and return true: a single-level set goes to createCase1 when
     * the context lies below it and to createCase2 when it straddles it, a multi-level set to
     * createCase3 and createCase4 likewise.
     */
    private boolean makeIncompatibleNestedMatchingDetails(IXQENodeFactory paramIXQENodeFactory, AbstractMDXSet paramAbstractMDXSet, 
	    int nContextHighestLevelIndex, int nContextLowestLevelIndex, int nGroupSetHighestLevelIndex, int nGroupSetLowestLevelIndex)
    {
	MDXLevelInfo locMDXLevelInfoSetExpr = paramAbstractMDXSet.getLevelInfo();
	IHierarchy locHierarchy = locMDXLevelInfoSetExpr.getHierarchyInfo().getProjectedHierarchy(0);

	if ( nGroupSetHighestLevelIndex == nGroupSetLowestLevelIndex)
	{
	    if ((nContextLowestLevelIndex == nContextHighestLevelIndex) && (nContextHighestLevelIndex == nGroupSetHighestLevelIndex))
	    {
		//context match case (no more work to do).
		return false;
	    }
	    else if (nContextLowestLevelIndex <= nGroupSetHighestLevelIndex)
	    {
		//base level higher or equal than current member	
		return false;
	    }
	    else if (nContextHighestLevelIndex >= nGroupSetLowestLevelIndex)
	    {
		createCase1(paramIXQENodeFactory, paramAbstractMDXSet, locHierarchy, locMDXLevelInfoSetExpr);
		return true;
	    }
	    else
	    {
		//current member lower in the level than context projection
		createCase2(paramIXQENodeFactory, paramAbstractMDXSet, locHierarchy, locMDXLevelInfoSetExpr);
		return true;
	    }
	}
	else
	{
	    if (nContextLowestLevelIndex <= nGroupSetHighestLevelIndex)
	    {
		//base level higher or equal than current member	
		return false;	
	    }
	    else if (nContextHighestLevelIndex >= nGroupSetLowestLevelIndex)
	    {
		//this means that all the members of the sets also are part of the context
		createCase3(paramIXQENodeFactory, paramAbstractMDXSet, locHierarchy, locMDXLevelInfoSetExpr);
		return true;

	    }
	    else
	    {
		//tuples to the sets are outside of the context
		createCase4(paramIXQENodeFactory, paramAbstractMDXSet, locHierarchy, locMDXLevelInfoSetExpr);
		return true;
	    }
	}
    }

    /**
     * Replaces the set with Head({CurrentMember repeated n}, Count(Intersect(set,
     * {Ancestor(CurrentMember, L)}))), where L is the set's highest level and n the estimated
     * member count, so the current member appears once per matching set member and at most n
     * times.
     */
    public static void createCase1(IXQENodeFactory planningEnvironment, AbstractMDXSet paramAbstractMDXSet, IHierarchy locHierarchy,
	    MDXLevelInfo locMDXLevelInfoSetExpr)
    {
	//1- replace current set by head of current members, limited by a count
	//2- the count intersects the set with the ancestor of the current member.
	int nMembers = estimateMemebersInSet(paramAbstractMDXSet);

	MDXHeadTailFunction topSet = createMDXHeadWithNCurrentMemebrs(planningEnvironment, locHierarchy, nMembers);
	// After the exchange the detached original set is reused inside the count, so no copy is
	// needed here.
	paramAbstractMDXSet.getParent().exchangeChildNode(paramAbstractMDXSet, topSet, false);
	
	MDXSet mdxAncestorSet  = MDXBuilder.buildMDXSetExpr(planningEnvironment, 
				MDXBuilder.buildMDXAncestorExpr(planningEnvironment, 
						MDXBuilder.buildMDXCurrentMemberExpr(planningEnvironment, locHierarchy),
						MDXBuilder.buildMDXBaseLevelExpr(planningEnvironment, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy))));
	mdxAncestorSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	MDXCount mdxCount = createMDXCount(planningEnvironment, paramAbstractMDXSet, mdxAncestorSet, null);
	topSet.addChild(mdxCount);
    }

    /**
     * Replaces the set with a two-part set: a head of current members counted by set members,
     * other than the current member, matching the ancestor at level L of the current member's
     * parent, then the set members among the current member's descendants at L.
     */
    public static void createCase2(IXQENodeFactory paramIXQENodeFactory, AbstractMDXSet paramAbstractMDXSet, IHierarchy locHierarchy,
	    MDXLevelInfo locMDXLevelInfoSetExpr)
    {
	//1- set of a head of current members and
	//2- intersect an ancestor of current set with the current member, used as count of the head. 
	//3- intersect the set with the descendants of the current member. 
	MDXSet topSet  = (MDXSet) paramIXQENodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
	topSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	paramAbstractMDXSet.getParent().exchangeChildNode(paramAbstractMDXSet, topSet, false);

	// A deep copy feeds the final intersect while the original goes into the count, so the two
	// expressions do not share a subtree.
	AbstractMDXSet mdxSet1 = (AbstractMDXSet)paramIXQENodeFactory.deepCopyNode(paramAbstractMDXSet);

	int nMembers = estimateMemebersInSet(paramAbstractMDXSet);
	
	MDXHeadTailFunction head = createMDXHeadWithNCurrentMemebrs(paramIXQENodeFactory, locHierarchy, nMembers);
	topSet.addChild(head);
	
	//Create count
	MDXSet mdxAncestorSet  = MDXBuilder.buildMDXSetExpr(paramIXQENodeFactory, 
					MDXBuilder.buildMDXAncestorExpr(paramIXQENodeFactory, 
						MDXBuilder.buildMDXParentExpr(paramIXQENodeFactory, 
							MDXBuilder.buildMDXCurrentMemberExpr(paramIXQENodeFactory, locHierarchy)),
						MDXBuilder.buildMDXBaseLevelExpr(paramIXQENodeFactory, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy))));
	mdxAncestorSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	MDXCount mdxCount = createMDXCount(paramIXQENodeFactory, paramAbstractMDXSet, mdxAncestorSet, locHierarchy);
	head.addChild(mdxCount);
	
	MDXDescendants mdxDescendants  = MDXBuilder.buildMDXDescendantsExpr(paramIXQENodeFactory, 
		MDXBuilder.buildMDXCurrentMemberExpr(paramIXQENodeFactory, locHierarchy),
		MDXBuilder.buildMDXBaseLevelExpr(paramIXQENodeFactory, locMDXLevelInfoSetExpr.getHighestProjectedLevel(locHierarchy)),
		0);
	mdxDescendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	MDXIntersect intersect = createIntersect(paramIXQENodeFactory, mdxSet1, mdxDescendants);
	topSet.addChild(intersect);
    }

    /**
     * Multi-level set with the context at or below its levels: replaced by Head({CurrentMember
     * repeated n}, Count(Intersect(set, Ascendants(CurrentMember)))), so the current member
     * appears once per set member that is one of its ascendants.
     */
    public static void createCase3(IXQENodeFactory planningEnvironment, AbstractMDXSet paramAbstractMDXSet, IHierarchy locHierarchy,
	    MDXLevelInfo locMDXLevelInfoSetExpr)
    {
	//1- head of current members, limited by the count of the set intersected with the ascendants.
	int nMembers = estimateMemebersInSet(paramAbstractMDXSet);

	MDXHeadTailFunction topSet = createMDXHeadWithNCurrentMemebrs(planningEnvironment, locHierarchy, nMembers);
	paramAbstractMDXSet.getParent().exchangeChildNode(paramAbstractMDXSet, topSet, false);
		
	MDXAscendants mdxAscendants  = MDXBuilder.buildMDXAscendantsExpr(planningEnvironment, 
		MDXBuilder.buildMDXCurrentMemberExpr(planningEnvironment, locHierarchy));
	mdxAscendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	MDXCount mdxCount = createMDXCount(planningEnvironment, paramAbstractMDXSet, mdxAscendants, null);
	topSet.addChild(mdxCount);
    }

    /**
     * Multi-level set whose levels overlap the context: replaced by a two-part set, a head of
     * current members counted by set members other than the current member that are its
     * ascendants, then the set members among the current member's descendants built on the set's
     * lowest level.
     */
    public static void createCase4(IXQENodeFactory paramIXQENodeFactory, AbstractMDXSet paramAbstractMDXSet, IHierarchy locHierarchy,
	    MDXLevelInfo locMDXLevelInfoSetExpr)
    {
	MDXSet topSet  = (MDXSet) paramIXQENodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
	topSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	paramAbstractMDXSet.getParent().exchangeChildNode(paramAbstractMDXSet, topSet, false);

	//we need a copy since we use this for counting and later for intersect
	AbstractMDXSet mdxSet1 = (AbstractMDXSet)paramIXQENodeFactory.deepCopyNode(paramAbstractMDXSet);

	int nMembers = estimateMemebersInSet(paramAbstractMDXSet);
	
	MDXHeadTailFunction head = createMDXHeadWithNCurrentMemebrs(paramIXQENodeFactory, locHierarchy, nMembers);
	topSet.addChild(head);
	
	//1- intersect set with all ancestor
	//2- if empty use current member
	MDXAscendants mdxAscendants  = MDXBuilder.buildMDXAscendantsExpr(paramIXQENodeFactory, 
				MDXBuilder.buildMDXCurrentMemberExpr(paramIXQENodeFactory, locHierarchy));
	mdxAscendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);

	MDXCount mdxCount = createMDXCount(paramIXQENodeFactory, paramAbstractMDXSet, mdxAscendants, locHierarchy);
	head.addChild(mdxCount);

	//Intersect the set with the base level members of the current member
	MDXDescendants mdxDescendants  = MDXBuilder.buildMDXDescendantsExpr(paramIXQENodeFactory, 
		MDXBuilder.buildMDXCurrentMemberExpr(paramIXQENodeFactory, locHierarchy),
		MDXBuilder.buildMDXBaseLevelExpr(paramIXQENodeFactory, locMDXLevelInfoSetExpr.getLowestProjectedLevel(locHierarchy)),
		5);
	mdxDescendants.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	MDXIntersect intersect = createIntersect(paramIXQENodeFactory, mdxSet1, mdxDescendants);
	topSet.addChild(intersect);
    }
 
    /**
     * Gives the number of current-member copies placed in a head. Explicit sets count their
     * operands, recursing into nested sets, so {a, {b, c}, d} gives 4 and an empty set 0. A
     * generate uses its first operand; any other set function falls back to the level count of its
     * first projected hierarchy.
     */
    private static int estimateMemebersInSet(AbstractMDXSet paramAbstractMDXSet)
    {
	int nMemebers = 0;
	
	int type = paramAbstractMDXSet.getType();
	if (type == OLAPNodeTypeEnum.MDX_SET)
	{
	    for(int i=0; i < paramAbstractMDXSet.getNumberChildren(); i++)
	    {
		IXQEQueryNode child = paramAbstractMDXSet.getChild(i);
		if(child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
		{
		    nMemebers += estimateMemebersInSet((AbstractMDXSet)child);
		}
		else
		{
		    nMemebers++;
		}
	    }
	}
	else if (type == OLAPNodeTypeEnum.MDX_GENERATE)
	{
	    nMemebers = estimateMemebersInSet((AbstractMDXSet)paramAbstractMDXSet.getChild(0));
	}
	else
	{
	    //For lazy we use only the the hierarchy levels.
	    //In reality we should verify for case like
	    //  {[Product].[Product Line], [Product].[Product Line].[Camping Equipment]}
	    MDXLevelInfo locMDXLevelInfoSetExpr = paramAbstractMDXSet.getLevelInfo();
	    IHierarchy locHierarchy = locMDXLevelInfoSetExpr.getHierarchyInfo().getProjectedHierarchy(0);
	    nMemebers = locHierarchy.getLevelCount();         
	}
	
	return nMemebers;
    }

    /**
     * Builds a head over a set holding nMembers current member expressions.
     * @param paramIHierarchy - Internal: Assume the use of default member for the context.
     */
    protected static MDXHeadTailFunction createMDXHeadWithNCurrentMemebrs(IXQENodeFactory planningEnvironment, IHierarchy paramIHierarchy, int nMembers)
    {
	int i;
	// With nMembers 0 the array is empty and the head is built over an empty set.
	AbstractMDXNode[] abstractMDXNodes = new AbstractMDXNode[nMembers];
	for (i=0; i < nMembers; i++)
	{
	    abstractMDXNodes[i] = MDXBuilder.buildMDXCurrentMemberExpr(planningEnvironment, paramIHierarchy);
	}
	
	MDXSet set = MDXBuilder.buildMDXSetExpr(planningEnvironment, abstractMDXNodes);
	set.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	// Callers add the count expression as the head's second operand, which decides how many copies
	// survive.
	MDXHeadTailFunction head = MDXBuilder.buildMDXHeadExpr(planningEnvironment, set);
	head.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	return head;
    }

    
    /**
     * With a null hierarchy the count is over the plain intersect of the two sets. With a
     * hierarchy the current member is first removed from the first set by an except, so a set
     * member equal to the current member is never counted.
     */
    private static MDXCount createMDXCount(IXQENodeFactory paramIXQENodeFactory, AbstractMDXSet paramAbstractMDXSet, AbstractMDXSet  paramAbstractMDXSet2, IHierarchy pIHierarchy)
    {
	MDXIntersect mdxIntersect = null;
	if (pIHierarchy == null)
	{
	    mdxIntersect = MDXBuilder.buildMDXIntersectExpr(paramIXQENodeFactory, paramAbstractMDXSet, paramAbstractMDXSet2, true);
	}
	else
	{
	    //Assume set project a single hierarchy
	    MDXSet aSet = MDXBuilder.buildMDXSetExpr(paramIXQENodeFactory, MDXBuilder.buildMDXCurrentMemberExpr(paramIXQENodeFactory, pIHierarchy));
	    aSet.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	    
	    MDXExcept except = MDXBuilder.buildMDXExceptExpr(paramIXQENodeFactory, paramAbstractMDXSet, aSet, true);
	    except.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	    
	    mdxIntersect = MDXBuilder.buildMDXIntersectExpr(paramIXQENodeFactory, except, paramAbstractMDXSet2, true);
	}
	mdxIntersect.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
	
	MDXCount count = MDXBuilder.buildMDXCountExpr(paramIXQENodeFactory, mdxIntersect, true);
	return count;
    }
    
    /**
     * Shared by createCase2 and createCase4 for the final intersect of the copied set with the
     * descendants; the result is marked like the other built nodes.
     */
    private static MDXIntersect createIntersect(IXQENodeFactory paramIXQENodeFactory, AbstractMDXSet paramAbstractMDXSet, AbstractMDXSet  paramAbstractMDXSet2)
    {
	MDXIntersect mdxIntersect = MDXBuilder.buildMDXIntersectExpr(paramIXQENodeFactory, paramAbstractMDXSet, paramAbstractMDXSet2, true);
        mdxIntersect.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE);
        
	return mdxIntersect;
    }
    
}

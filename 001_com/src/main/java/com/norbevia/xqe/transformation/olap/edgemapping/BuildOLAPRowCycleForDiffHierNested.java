/*
 * Builds an OLAPRowCycle for a CogMDXGroup, or a CogMDXReportSummary, that sits under an MDXEdge
 * and nests a set of a different hierarchy, and attaches it to the edge mapping or to the row
 * cycles of its enclosing groups. apply relies on what the two condition methods check: that the
 * edge already has an XOLAPEdgeMapping, that the group has no columns yet, and that enclosing and
 * nested groups already sit in rows. nodeCondition unwraps the group's second child through order,
 * generate, crossjoin and alias nodes to decide whether a different hierarchy is nested. The
 * collect helpers find the innermost nested groups when a nested group requires generate context.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class BuildOLAPRowCycleForDiffHierNested extends
        Transformation
{
	/**
	 * Status codes that collectSameHierarchyInnermosGroupsHelper returns.
	 * collectSameHierarchyInnermosGroups reads them to decide whether to stop or to descend into
	 * the current group's child 1.
	 */
	private static final int GROUP_NESTING_DIFF_HIER_GROUP = 4;
	private static final int GROUP_NESTING_SAME_HIER_GROUP = 3;
	private static final int GROUP_NESTING_MDXCROSJOIN = 2;
	private static final int GROUP_NESTING_MDXSET = 1;
	private static final String TRACE_MESSAGE = "The target CogMDXGroup is the first child of an MDXCrossjoin.";
	public BuildOLAPRowCycleForDiffHierNested()
	{
		this.mName = "This transformation builds an OLAPRowCycle node for a CogMDXGroup nesting a different hierarchy.";
		// The transformation runs only in this one pass and only on nodes of the two listed types.
		// Every such node is cast to CogMDXGroup, and the cast at the report-summary check relies
		// on CogMDXReportSummary being related to CogMDXGroup.
		this.mPassNumbers = new int[]
		{ 35 };
		this.mTypes = new int[]
		{ OLAPNodeTypeEnum.COGMDX_GROUP,
				OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
	}                                                                                      
	@Override
	public void apply(IXQEQueryNode inputNode,
			PlanningEnvironment inPlanEnv)
	{
		//Set Up
		CogMDXGroup cogMDXGroup = (CogMDXGroup) inputNode;
		// Query condition #2 has already rejected groups with no MDXEdge ancestor, so this lookup
		// is not null-checked.
		MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		XOLAPEdgeMapping xOLAPEdgeMapping = mdxEdge.getXOLAPEdgeMapping();   
   		EdgeElementFactory edgeElementFactory  = inPlanEnv.getEdgeElementFactory();
   		OLAPRowCycle rowCycle = BuildXOLAPEdgeMappingUtilities.createRowCycle(xOLAPEdgeMapping, edgeElementFactory);
   		// Creates the group's own column inside the new cycle, using the group's first RSAPI data
   		// item, before the cycle is attached anywhere.
   		BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(GROUP_NESTING_SAME_HIER_GROUP, cogMDXGroup, mdxEdge, edgeElementFactory, -1, cogMDXGroup.getFirstRSAPIDataItem(), rowCycle);
   		//Build Rows
   		List<AbstractMDXSet> ancestorGroups = null;
		// This ancestor resolution is the same as in passesNodeCondition, which checked that these
		// ancestors are ready, so the two must stay in step. Ordered nesting yields the innermost
		// ordered groups; otherwise the one CogMDXGroup returned by getAncestorOfCategory is used.
		if(BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder(cogMDXGroup)){
			ancestorGroups = BuildXOLAPEdgeMappingUtilities.getInnerMostOrderedGroup(cogMDXGroup);
		}		
		if(ancestorGroups == null){
			CogMDXGroup ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
			if(ancestorGroup != null){
				ancestorGroups = new ArrayList<AbstractMDXSet>();
				ancestorGroups.add(ancestorGroup);
			}
		}
		// With no enclosing group, the cycle becomes a row directly on the edge mapping.
		if(ancestorGroups == null){
			xOLAPEdgeMapping.addRow(rowCycle, false);
		}else{
			for(AbstractMDXSet ancestorGroup : ancestorGroups){
				AbstractOLAPColumn ancestorColumn = ancestorGroup.getFirstAbstractOLAPColumn();
		   		// An ancestor without a column is skipped, so the cycle is not attached under that
		   		// ancestor at all.
		   		if(ancestorColumn != null){   
		   			// Nesting needs the ancestor's column to live in a cycle row. Any other kind
		   			// of row is an internal error rather than a silent skip.
		   			if(!ancestorColumn.getParentRow().isCycle()){
		   				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"!ancestorColumn.getParentRow().isCycle()");
		   			}
		   			OLAPRowCycle ancestorRowCycle = (OLAPRowCycle) ancestorColumn.getParentRow();
		   			ancestorRowCycle.addRow(rowCycle, false);
		   		}
			}
		}		
	}
	@Override
	public boolean passesQueryCondition(IXQEQueryNode queryNode,PlanningEnvironment inPlanEnv)
	{
		XQETrace trace = inPlanEnv.getTrace();
		CogMDXGroup cogMDXGroup = (CogMDXGroup) queryNode;
		//#1
		if (cogMDXGroup.getAbstractOLAPColumnList() != null)
		{
			// #1: a non-null column list is taken as a sign that this transformation has already
			// run on the group.
			traceNodeCondition(false, "This transformation was applied already.",
					trace);
			return false;
		}
		//#2
		MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		// apply dereferences this edge and its mapping, so the group must be refused here when
		// either is missing.
		if(mdxEdge == null){
			traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.",
					trace);
			return false;			
		}
		//#3
		if(mdxEdge.getXOLAPEdgeMapping() == null){
			traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.",
					trace);
			return false;			
		}
		//#4
		if(!mdxEdge.isProjectedDescendant(cogMDXGroup)){
			// #4: only groups that their edge projects get a row cycle.
			traceQueryCondition(false, "The target CogMDXGroup is not projected by its ancestor MDXEdge node.",
					trace);
			return false;			
		}
		//#5
		if(cogMDXGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN
				&& cogMDXGroup.getParent().getChild(0) == cogMDXGroup
				&& cogMDXGroup.getParent().getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_GROUP){
			// #5 rejects a group that is the first of two sibling CogMDXGroups in a crossjoin,
			// when that crossjoin is the second of exactly two children of a CogMDXGroup. Example:
			// in Group(A, Crossjoin(Group B, Group C)), B is refused here.
			MDXCrossjoin mdxCROSSJOIN = (MDXCrossjoin)cogMDXGroup.getParent();
			if(mdxCROSSJOIN.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP
					&& mdxCROSSJOIN.getParent().getNumberChildren() == 2
					&&  mdxCROSSJOIN.getParent().getChild(1) == mdxCROSSJOIN){
				traceQueryCondition(false, TRACE_MESSAGE,
						trace);
				return false;					
			}
		}
		//#6
		if(cogMDXGroup.getNumberChildren() == 1){
			// #6: a one-child group has no nested set, and nodeCondition reads child 1
			// unconditionally.
			traceQueryCondition(false, "The target CogMDXGroup is not nesting a set.",
					trace);
			return false;
		}
		traceNodeCondition(true, "This transformation is applicable.", trace);
		return true;
	}
	@Override
	public boolean passesNodeCondition(IXQEQueryNode queryNode,PlanningEnvironment inPlanEnv)
	{
		XQETrace trace = inPlanEnv.getTrace();
		// Collects the reason that nodeCondition reports, which is traced once at the end.
		StringBuilder	traceMsg=new StringBuilder();
		CogMDXGroup cogMDXGroup = (CogMDXGroup) queryNode;
		//#single hierarchy#
		if(cogMDXGroup.getHierarchyInfo().getNumProjectedHierarchies() == 1){
			// With a single projected hierarchy, nothing of another hierarchy can be nested.
			traceNodeCondition(false, "The target CogMDXGroup projects a single hierarchy.",
					trace);
			return false;
		}
		//#Members[\EMPTY]#
		if(cogMDXGroup.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET){
			traceNodeCondition(false, "The target CogMDXGroup projects an empty set.",
					trace);
			return false;
		}
		//##cogMDXGroup.isTopWithinUnbCompCrossjoin()
		if(cogMDXGroup.isTopWithinUnbCompCrossjoin()){
			traceNodeCondition(false, "The target cogMDXGroup is under a TNodeUnbCompensation's crossjoin.",
					trace);
			return false;	
		}

		// Each enclosing group must already have RSAPI data items, unless one of the exemptions
		// below applies. Otherwise its row is not ready for this cycle to be attached.
		List<AbstractMDXSet> ancestorGroups = null;
		//#1 ensure that all ancestors in which the targetCogMDXGroup is nested are 
		//ready for row cycle node creation
		if(BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder(cogMDXGroup)){
			ancestorGroups = BuildXOLAPEdgeMappingUtilities.getInnerMostOrderedGroup(cogMDXGroup);
		}
		if(ancestorGroups == null){
			CogMDXGroup ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
			ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
			if(ancestorGroup != null){
				ancestorGroups = new ArrayList<AbstractMDXSet>();
				ancestorGroups.add(ancestorGroup);
			}
		}
		if(ancestorGroups != null){
			for(AbstractMDXSet ancestorGroup : ancestorGroups){   
				CogMDXGroup currAncestor = (CogMDXGroup) ancestorGroup;
				if(currAncestor.getRSAPIDataItemList()==null)
				{
					//#context group for property#
					boolean notPassing = true;
					// Any value under this property exempts the ancestor, as the trace text
					// explains.
					String property = "nestingDepthOfContextForProperty";
					if (ancestorGroup.getPropertyValue( property  ) != null)
					{
						String reason = "The ancestor CogMDXGroup was created by RemoveAndPropagateMDXPropertiesScopeSet.";
						traceNodeCondition(true, reason, trace);
						notPassing = false;
					}
					//#MDXHierarchyNormalizationMarker#
					boolean isHierNormalizationGroup = BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(currAncestor) 
					|| BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(currAncestor);
					// A normalization ancestor is exempt only when its first projected hierarchy
					// differs from the target's.
					if(notPassing && isHierNormalizationGroup  && !cogMDXGroup.getHierarchyInfo().getProjectedHierarchy(0).equals(ancestorGroup.getHierarchyInfo().getProjectedHierarchy(0))){
						traceNodeCondition(true, "The ancestor CogMDXGroup is a hierarchy normalization set.",
								trace);
						notPassing = false;
					}
					//#an ancestor MNP#
					if(notPassing && currAncestor.isNonDetailGroupBodyValue() 
							|| currAncestor.isNonDetailGroupBodyTag()){
							traceNodeCondition(true, "The ancestor CogMDXGroup is a groupbody measure group.",
									trace);
							notPassing = false;						
					}					
					// No exemption matched, so the whole condition fails on the first unready
					// ancestor.
					if(notPassing){
						traceNodeCondition(false, "The ancestor CogMDXGroup has not RSAPI information.",
								trace);
						return false;
					}
				}
			}
		}
		boolean result = nodeCondition(traceMsg, cogMDXGroup);
		// A report summary also waits for its detail group's column to sit in a row, unless that
		// detail group requires generate context.
		if(result && cogMDXGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)){
			IXQEQueryNode detailExpr = ((CogMDXReportSummary)cogMDXGroup).getDetailExpr();
			if(detailExpr != null && detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP){
				CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;
				if(!detailGroup.isGenerateContextRequired() && (detailGroup.getFirstAbstractOLAPColumn() == null || detailGroup.getFirstAbstractOLAPColumn().getParentRow() == null)){
					traceNodeCondition(false, "The detail CogMDXGroup for the target CogMDXReportSummary is not ready.",
						trace);
					return false;
				}
			}			
		}
		// Head-suppression projection is decided by BuildOLAPRowForInnermost. It is checked only
		// after nodeCondition has passed.
		if(result && BuildOLAPRowForInnermost.isNotProjectedWithinHeadSuppression(cogMDXGroup)){
			traceNodeCondition(false, "The target CogMDXGroup is not projected.",
					trace);
			return false;
		}		
		traceNodeCondition(result, traceMsg.toString(), trace);
		return result;
	}
	/**
	 * Reads child 1 without checking, so callers must pass a group that has a second child.
	 * passesQueryCondition #6 guards the normal path.
	 */
	public static boolean nodeCondition(StringBuilder traceMsg, CogMDXGroup cogMDXGroup) {
		AbstractMDXSet secondChild = (AbstractMDXSet)cogMDXGroup.getChild(1);
		return passNestedNodeCondition(traceMsg, cogMDXGroup, secondChild);
	}
	/**
	 * Decides recursively whether secondChild nests a different hierarchy. Wrapper nodes are
	 * peeled until a CogMDXGroup, an MDXSet or a terminal set is reached, and the same-hierarchy
	 * test is repeated at each level.
	 */
	private static boolean passNestedNodeCondition(StringBuilder traceMsg, CogMDXGroup cogMDXGroup, AbstractMDXSet secondChild) {
		String notNestingDifferentHierarchy = "The target CogMDXGroup is not nesting a set of a different hierarchy.";		
		String nestingDifferentHierarchy = "Target is nesting a different hierarchy set with multiple paths.";			
		//#MDXSet of MDXGroups[nested]#
		if(secondChild.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)){
			CogMDXGroup nestedGroup = (CogMDXGroup)secondChild;   
			//#nested members[projection hierarchy == nested group's projection hierarchy]#
			if(cogMDXGroup.getFirstSetHierarchy().equals(nestedGroup.getFirstSetHierarchy())){
				// The same first set hierarchy means the nesting stays within one hierarchy, so no
				// row cycle is needed.
				traceMsg.append(notNestingDifferentHierarchy);
				return false;
			}
			List<CogMDXGroup>innerMostGroups = new ArrayList<CogMDXGroup>();
			// A nested group that requires generate context is replaced by the innermost groups
			// found down its same-hierarchy chain. Otherwise only the nested group itself is
			// checked.
			if(nestedGroup.isGenerateContextRequired()){
				collectSameHierarchyInnermosGroups(nestedGroup, innerMostGroups);
			}else{
				innerMostGroups.add(nestedGroup);
			}
			// Empty-set groups are counted and skipped. Every other innermost group must already
			// sit in a row, and that row must be a cycle unless more than one group was collected.
			// Example: two groups, one empty and one in a plain row, pass because the size is 2
			// and only 1 of 2 is empty. If every group is empty, the check fails.
			int emptySetCount = 0;
			String notApplicable = "The transformation is not applicable";
			for(CogMDXGroup innerMostGroup : innerMostGroups){
				if(innerMostGroup.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET){  
					++emptySetCount;
					continue;
				}
				// The null test comes first, so the first column is never read from a group that
				// has no column list.
				boolean edgeMappingDone = innerMostGroup.getAbstractOLAPColumnList() != null && innerMostGroup.getFirstAbstractOLAPColumn().getParentRow() != null;
				if(!edgeMappingDone){
					traceMsg.append(notApplicable);
					return false;
				}
				boolean diffHierarchySplits = innerMostGroup.getFirstAbstractOLAPColumn().getParentRow().isCycle() || innerMostGroups.size() > 1;
				if(!diffHierarchySplits){
					traceMsg.append(notApplicable);
					return false;
				}				
			}
			if(emptySetCount == innerMostGroups.size()){
				traceMsg.append(notApplicable);
				return false;
			}
			traceMsg.append(nestingDifferentHierarchy);		
			return true;
		}
		//#nested members[projection hierarchy == nested group's projection hierarchy]#
		if(cogMDXGroup.getFirstSetHierarchy().equals(secondChild.getHierarchyInfo().getProjectedHierarchy(0))){
			// Same test as for a nested group, applied to the first projected hierarchy of a
			// non-group set.
			traceMsg.append(notNestingDifferentHierarchy);
			return false;
		}
		//#MDXSet of functions(members[*], property[*] ...)#
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_SET){
			List<IXQEQueryNode> descendantSets = secondChild.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET, false);
			// Counts descendant sets for which getAncestorOfCategory yields the target group
			// itself. One such set is enough to pass.
			int descendantcount = 0;
			for(IXQEQueryNode descendantSet : descendantSets){
				AbstractMDXSet decAbstractMDXSet = (AbstractMDXSet)descendantSet;
				CogMDXGroup ancestorGroup = (CogMDXGroup) decAbstractMDXSet.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
				if(ancestorGroup == cogMDXGroup){
					++descendantcount;
				}
			}
			if(descendantcount > 0){
				traceMsg.append("The target CogMDXGroup is nesting an MDXSet of CogMDXGroup objects.");
				return true;
			}
			traceMsg.append(notNestingDifferentHierarchy);
			return false;
		}
		// Order, generate, crossjoin and alias-definition wrappers are unwrapped to the set they
		// carry. A generate or crossjoin that starts with an order continues at the order's first
		// child; a crossjoin of two groups continues at its first group.
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_GENERATE  && secondChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER){
			return passNestedNodeCondition(traceMsg, cogMDXGroup, (AbstractMDXSet)secondChild.getChild(0).getChild(0));
		}
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN  && secondChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER){
			return passNestedNodeCondition(traceMsg, cogMDXGroup, (AbstractMDXSet)secondChild.getChild(0).getChild(0));
		}
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN  && secondChild.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP
				&& secondChild.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_GROUP){
			return passNestedNodeCondition(traceMsg, cogMDXGroup, (AbstractMDXSet)secondChild.getChild(0));
		}		
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_ORDER){
			return passNestedNodeCondition(traceMsg, cogMDXGroup, (AbstractMDXSet)secondChild.getChild(0));
		}		
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION){
			return passNestedNodeCondition(traceMsg, cogMDXGroup, (AbstractMDXSet)secondChild.getChild(0));
		}
		//#nothing to nest a row cycle for#
		if(secondChild.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE || secondChild.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET){		
			// Alias references and empty sets give nothing to nest, so they fail without a trace
			// message.
			return false;
		}
		// Any other set type reaching this point is treated as an internal error.
		throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
				"Unexpected secondChild instanceof " + secondChild.getClass().getSimpleName()); 
	}
	/**
	 * Walks down child 1 of same-hierarchy groups. Example: for G1(h1), whose child 1 is G2(h1),
	 * whose child 1 is G3(h2), the helper on G2 returns SAME and the walk moves to G2. The helper
	 * on G3 then returns DIFF and has already added G2. A one-child group is itself innermost.
	 */
	private static void collectSameHierarchyInnermosGroups(CogMDXGroup nestedGroup, List<CogMDXGroup> innerMostGroups) {
		boolean keepLooping = true;
		while(keepLooping){
			if(nestedGroup.getNumberChildren() == 1){
				innerMostGroups.add(nestedGroup);
				keepLooping = false;
				continue;
			}
			int status = collectSameHierarchyInnermosGroupsHelper(nestedGroup.getChild(1), nestedGroup, innerMostGroups);
			if(status == GROUP_NESTING_MDXSET){
				//#MDXSet#
				return;
			}
			if(status == GROUP_NESTING_MDXCROSJOIN){
				//#MDXCROSSJOIN#
				return;
			}
			if(status == GROUP_NESTING_SAME_HIER_GROUP){
				//#MDXGroup#
				nestedGroup = (CogMDXGroup)nestedGroup.getChild(1);
				continue;
			}
			if(status == GROUP_NESTING_DIFF_HIER_GROUP){
				// the helper already collected the group
				keepLooping = false;					
			}
		}
	}
	/**
	 * Classifies targetNode, the child 1 of ancestorGroup. It collects groups as a side effect and
	 * returns one of the GROUP_NESTING codes, or throws for any other shape.
	 */
	private static int collectSameHierarchyInnermosGroupsHelper(
			IXQEQueryNode targetNode, CogMDXGroup ancestorGroup, List<CogMDXGroup> innerMostGroups) {

		// Each group inside an MDXSet starts its own same-hierarchy walk. A head-suppression node
		// wrapping a group is passed through, and its return code is ignored.
		if(targetNode.getType() == OLAPNodeTypeEnum.MDX_SET){
			IXQEQueryNode[] nodes = targetNode.getChildren();
			for(IXQEQueryNode node : nodes){
				if(node.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)){
					collectSameHierarchyInnermosGroups((CogMDXGroup)node, innerMostGroups);
				}else{
					if(node.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION 
							&& node.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP){
						collectSameHierarchyInnermosGroupsHelper(node.getChild(0), ancestorGroup, innerMostGroups);
					}else{
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "node?");
					}
				}
			}
			return GROUP_NESTING_MDXSET;
		}
		// This branch needs the ancestor to be exactly of type COGMDX_GROUP, not merely of that
		// category. The crossjoin must start with an order, and only groups under that order which
		// the crossjoin's parent group projects are collected.
		if(ancestorGroup != null 
				&& ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
				&& targetNode.getType()  == OLAPNodeTypeEnum.MDX_CROSSJOIN){
			if(targetNode.getChild(0).getType() != OLAPNodeTypeEnum.MDX_ORDER){
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "targetNode.getChild(0)?");				
			}
			CogMDXGroup parentGroup = (CogMDXGroup) targetNode.getParent();
			IXQEQueryNode[] nestedGroups = targetNode.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
			for(IXQEQueryNode currGrp : nestedGroups){
				CogMDXGroup nestedGrp = (CogMDXGroup)currGrp;
				if(parentGroup.isProjectedDescendant(nestedGrp)){
					innerMostGroups.add(nestedGrp);
				}
			}
			return GROUP_NESTING_MDXCROSJOIN;
		}
		if(targetNode.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)){
			CogMDXGroup currGroup = (CogMDXGroup)targetNode;
			// When child 1 shares the ancestor's first hierarchy, the caller descends into it.
			// Otherwise the ancestor is the innermost group of its hierarchy.
			if(ancestorGroup.getFirstSetHierarchy().equals(currGroup.getFirstSetHierarchy())){
				return GROUP_NESTING_SAME_HIER_GROUP;
			}
			innerMostGroups.add(ancestorGroup);				
			return GROUP_NESTING_DIFF_HIER_GROUP;
		}
		throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "targetNode?");				
	}

}

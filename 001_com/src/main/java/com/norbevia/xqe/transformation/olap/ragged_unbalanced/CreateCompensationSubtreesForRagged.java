/*
 * Adds compensation subtrees for a ragged CogMDXGroup that is nested under outer CogMDXGroup
 * ancestors on the same hierarchy. For each qualifying outer group, apply deep-copies the target
 * group. It replaces the copy's projection set with an except set of ragged orphan leaves, built
 * from the outer projection sets, and inserts the copy next to that outer group. A copy is only
 * used where the accumulated outer levels differ from the inner ones. insertCompensationNode
 * chooses the insertion parent, wrapping the outer group or its sort in a new MDX set when needed,
 * and addCompensationnode orders the copy and an optional tag-tuple set by sort direction.
 */
package com.norbevia.xqe.transformation.olap.ragged_unbalanced;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

public final class CreateCompensationSubtreesForRagged extends AbstractRaggedUnbalancedTransformation
{
	/**
	 * Fills the inherited configuration fields with a description, the single pass number 16 and
	 * the single node type COGMDX_GROUP.
	 */
	public CreateCompensationSubtreesForRagged() {
		mName = "Create compensation sets for ragged nested " +
				"CogMDXGroup nodes. " +
				"Deals with sorting when needed.";

		mPassNumbers = new int[] { 16 };

		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
	}

	/**
	 * Adds the compensation root inside the nest that the outer group belongs to. A sort parent
	 * supplies its first child; any other parent is cast to CogMDXGroup and supplies its child at
	 * index 1, so parent must be one of these two types.
	 */
	private void insertNestedCogMDXGroupOrNest(IXQENodeFactory nodeFactory, AbstractMDXSet compensationRootNode, IXQEQueryNode parent)
	{
	 	MDXSet mdxSet = null;
	 	AbstractMDXSet abstractMDXSet = null;
 		if( parent.getType() == OLAPNodeTypeEnum.TNODE_SORT )
 		{
 			abstractMDXSet = (AbstractMDXSet) parent.getChild(0);
 		}
 		else
 		{
 	 		IXQEQueryNode prjSets[] = ((CogMDXGroup)parent).getChildren();
 	 		abstractMDXSet = (AbstractMDXSet)prjSets[1];
 		}

		// A plain MDX set receives the compensation directly, while a nested group is first given
		// a new MDX set as its parent and the compensation is added to that set.
		if( abstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_SET )
		{
			mdxSet = (MDXSet)abstractMDXSet;
		}
		else if( abstractMDXSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) )
		{
			//
			// Create an mdx set that wraps the current norbevia group
			//
			mdxSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
			abstractMDXSet.insertParent(mdxSet);
		}
		else
		{
			// Only a plain set or a Norbevia group is expected here. Anything else is an internal
			// error.
			abstractMDXSet.throwInternalError("");
		}

		mdxSet.addChild(compensationRootNode);
	}

	/**
	 * Decides where the compensation subtree goes relative to outerEdgeGroup and inserts it there,
	 * without looking above the outer group's own surroundings.
	 */
	private void insertCompensationNode(IXQENodeFactory nodeFactory, AbstractMDXSet compensationRootNode, CogMDXGroup outerEdgeGroup, CogMDXGroup targetGroup )
	{
		outerEdgeGroup.validateChildCategories();

		//
		// Note that we do NOT want to traverse above the outer edge group as
		// we are just treated a nested Norbevia group
		//
		IXQEQueryNode parent = outerEdgeGroup.getParent();
		MDXEdge edge = (MDXEdge) outerEdgeGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		// Flags the enclosing edge with raggedCompensationApplied when the outer group lies under
		// one; otherwise nothing is flagged.
		if( edge != null )
		{
			edge.setPropertyValue("raggedCompensationApplied", true);
		}

		TNodeSort tNodeSortParentOfOuterEdgeGroup = null;
		// A sort parent counts as the outer group's own sort only when it sorts on the group's
		// data item; then the parent one level up is used and the sort is remembered, otherwise
		// the sort stays the parent and the reference is reset to null.
		if( parent.getType() == OLAPNodeTypeEnum.TNODE_SORT )
		{
			tNodeSortParentOfOuterEdgeGroup = (TNodeSort)parent;
			if( tNodeSortParentOfOuterEdgeGroup.isSortRefDataItem(
					outerEdgeGroup.getRefDataItemProperty())){
				parent = parent.getParent();
			}
			else
				tNodeSortParentOfOuterEdgeGroup = null;
		}

		final int validCategories[] = new int[]{OLAPNodeTypeEnum.MDX_EDGE, OLAPNodeTypeEnum.MDX_COUNT, OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
		final int validTypes[] = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.TNODE_SORT};
		// After that step the parent must be an edge, count or summary function by category, or a
		// CogMDXGroup, MDX set or sort by type; anything else raises an internal error.
		if( !parent.isOfCategories(validCategories) && !parent.isOfTypes(validTypes))
			parent.throwInternalError("!parent.isOfCategories(validCategories) && !parent.isOfTypes(validTypes)");

		// A group or sort parent means the outer group is itself nested, so the compensation goes
		// into that nest's set; category and MDX set parents take the branch below.
		if(parent.getType() == OLAPNodeTypeEnum.COGMDX_GROUP || parent.getType() == OLAPNodeTypeEnum.TNODE_SORT)
		{
			insertNestedCogMDXGroupOrNest(nodeFactory, compensationRootNode, parent);
		}
		else //parent is a category
		{
			if(parent.isOfCategories(validCategories))
			{
				// Under an edge, count or summary function, the outer group (or its remembered
				// sort) is replaced by a new MDX set that then holds it, and that set becomes the
				// parent for insertion.
				MDXSet mdxSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);

				if( tNodeSortParentOfOuterEdgeGroup == null )
				{
					parent = insertMDXSet(outerEdgeGroup, parent, mdxSet);
				}
				else
				{
					parent = insertMDXSet(tNodeSortParentOfOuterEdgeGroup, parent, mdxSet);
				}
			}

			// If there is any summary whose detail expression is the outer edge group, then we move the outer edge group
			// to the detail expression of that summary and update the detail expression to the newly inserted set.
			IXQEQueryNode[] outerSiblingSummaries = parent.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
			for(IXQEQueryNode currSummary : outerSiblingSummaries)
			{
				CogMDXReportSummary summaryOfOuter = (CogMDXReportSummary) currSummary;
				AbstractMDXSet detailSet = (AbstractMDXSet)summaryOfOuter.getDetailExpr();
				if(detailSet == outerEdgeGroup)
				{
					MDXSet newDetailSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
					outerEdgeGroup.insertParent(newDetailSet);
					CogMDXReportSummary.updateRefSummary(outerEdgeGroup, newDetailSet);
					newDetailSet.setDoNotOptimizeMDXSetWithinMDXSet(true);
					newDetailSet.setRaggedNLevelProperty("processedRaggedNested");
					// Later insertion then goes into this detail set, so the compensation ends up
					// beside the outer group inside the summary's detail expression.
					parent = newDetailSet;
				}
			}

			// Tags are injected only when the outer group projects both details and non-details,
			// its tag type matches eachTuple, and the target group is not in natural hierarchy
			// order.
			boolean injectTags = !outerEdgeGroup.projectDetailsOnly() &&
					(!outerEdgeGroup.projectNonDetailsOnly()) &&
					(outerEdgeGroup.getTagType() == "eachTuple") &&
					!isInNaturalHierOrder(targetGroup);

			MDXSet mdxTagSet = null;
			if(injectTags)
			{
				// The tag tuple carries the outer group's tag type, each projected hierarchy in
				// index order and a link to the outer group, and is wrapped in its own MDX set so
				// it can be placed as a sibling.
				TNodeBuildTagTuple tNodeBuildTagTuple = (TNodeBuildTagTuple)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE);
				MDXHierInfo hierInfo = outerEdgeGroup.getHierarchyInfo();

				tNodeBuildTagTuple.setTagType(outerEdgeGroup.getTagType());
				for(int i=0; i < hierInfo.getNumProjectedHierarchies(); ++i){
					tNodeBuildTagTuple.addHierarchy(hierInfo.getProjectedHierarchy(i));
				}
				tNodeBuildTagTuple.setCogMDXGroup(outerEdgeGroup);

				mdxTagSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
				mdxTagSet.addChild(tNodeBuildTagTuple);
			}

			//
			// if there is a sort node as the parent of the outer edge group
			// then move it to the parent of the compensation sub-tree
			// unless we are already sorting on a TNodeSortMeasureItem
			//
			if(tNodeSortParentOfOuterEdgeGroup != null && tNodeSortParentOfOuterEdgeGroup.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_SORTITEM){
				// The returned node replaces compensationRootNode, so the crossjoin result rather
				// than the bare copy is what gets inserted.
				compensationRootNode = crossjoinSetWithTNodeSortMeasure(nodeFactory, tNodeSortParentOfOuterEdgeGroup, compensationRootNode);
			}

			// after setting the ref summary we need to add the comp product prior to folding in tagging
			if( tNodeSortParentOfOuterEdgeGroup == null ){
				// When a sort was remembered, the sort rather than the group is the child of
				// parent, so placement is relative to it.
				addCompensationnode(compensationRootNode, outerEdgeGroup, parent, injectTags, mdxTagSet);
			}
			else{
				addCompensationnode(compensationRootNode, tNodeSortParentOfOuterEdgeGroup, parent, injectTags, mdxTagSet);
			}
		}
	}

	/**
	 * Inserts the compensation, plus the tag set when injectTags is true, as children of parent
	 * around outerEdgeGroup, which may be a group or its sort. With tags, ascending order gives
	 * compensation, tag set, outer node, and descending gives outer node, tag set, compensation.
	 */
	private void addCompensationnode(AbstractMDXSet compensationRootNode,
			   						 AbstractMDXSet outerEdgeGroup,
			   						 IXQEQueryNode parent,
			   						 boolean injectTags,
			   						 MDXSet mdxTagSet){
		// keep track if the current node is in ascendant order
		boolean SortAscendant = ( outerEdgeGroup.getType() == OLAPNodeTypeEnum.TNODE_SORT &&
				((TNodeSort)outerEdgeGroup).getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
				((TNodeSort)outerEdgeGroup).isOrderAscending(((CogMDXGroup)((TNodeSort)outerEdgeGroup).getChild(0)).getRefDataItemProperty()));

		// Get the sortAscend info from the sort node if existed. That info is needed by the tagging function.
		if(outerEdgeGroup.getType() != OLAPNodeTypeEnum.TNODE_SORT &&
				outerEdgeGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
				outerEdgeGroup.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_SORT )
		{
			// A group whose first child is a sort takes its direction from that sort, keyed on the
			// group's own data item.
			SortAscendant = ((TNodeSort)outerEdgeGroup.getChild(0)).isOrderAscending(
					(outerEdgeGroup).getRefDataItemProperty());
		}
		if(injectTags){
			if(SortAscendant)
			{
				parent.addChildBeforeNode(compensationRootNode, outerEdgeGroup);
				parent.addChildAfterNode(mdxTagSet, compensationRootNode);
			}
			else
			{
				parent.addChildAfterNode(mdxTagSet, outerEdgeGroup);
				parent.addChildAfterNode(compensationRootNode, mdxTagSet);
			}
		}
		else
		{
			// add the compensation set before the outer group when sorting ascending, otherwise after it
			if(SortAscendant)
				parent.addChildBeforeNode(compensationRootNode, outerEdgeGroup);
			else
				parent.addChildAfterNode(compensationRootNode, outerEdgeGroup);
		}
	}

	/**
	 * Puts mdxSet in outerEdgeGroup's place under parent without moving descendants, then hangs
	 * outerEdgeGroup under mdxSet and returns mdxSet as the new parent.
	 */
	private IXQEQueryNode insertMDXSet(AbstractMDXSet outerEdgeGroup,
			IXQEQueryNode parent, MDXSet mdxSet) {
		boolean transferDescendants = false;
		parent.exchangeChildNode(outerEdgeGroup, mdxSet, transferDescendants);
		mdxSet.addChild(outerEdgeGroup);
		parent = mdxSet;
		return parent;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		CogMDXGroup targetGroup = (CogMDXGroup)node;
		IHierarchy nodeHierarchy = getHierarchy(targetGroup);

		// Rejected groups are marked compensationNAForRaggedNested and context-dependent groups
		// processedRaggedNested; both return without changing the tree.
		if(!nodeConditionForRagged(targetGroup, null))
		{
			targetGroup.setRaggedNLevelProperty("compensationNAForRaggedNested");

			return;
		}

		if( targetGroup.isContextDependent(nodeHierarchy))
		{
			targetGroup.setRaggedNLevelProperty("processedRaggedNested");

			return;
		}

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode outerCogMDX[] = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);

		//
		// Build the compensation sub-tree
		//
		AbstractMDXSet compensationRootNode = null;
		List<AbstractMDXSet> missingOuterV5GroupList = new ArrayList<AbstractMDXSet>();
		AbstractMDXSet missingOuterV5GroupProjSets[] = null;
		//exclude the outer groups under current node report summary
		ArrayList<AbstractMDXSet> outerCogMDXGroupList = new ArrayList<AbstractMDXSet>();
		// Keeps only ancestor groups on the target's hierarchy that isDescendantInSummary does not
		// exclude, collecting their projection sets at matching positions in
		// missingOuterV5GroupList.
		for(int i=0; i < outerCogMDX.length; ++i)
		{
			AbstractMDXSet currOuterCogMDX = (AbstractMDXSet)outerCogMDX[i];
			IHierarchy ancestorHierarchy = getHierarchy(currOuterCogMDX);
			// remove the outer group if outer group under current node report summary
			boolean isDescInSummary = isDescendantInSummary((CogMDXGroup)currOuterCogMDX, targetGroup);
			if(ancestorHierarchy.equals(nodeHierarchy) && !isDescInSummary){
				AbstractMDXSet projSet = getProjSet(currOuterCogMDX);
				outerCogMDXGroupList.add(currOuterCogMDX);
				missingOuterV5GroupList.add(projSet);
			}
		}
		// Narrows outerCogMDX to the kept groups so its indexes line up with
		// missingOuterV5GroupList.
		outerCogMDX = outerCogMDXGroupList.toArray(new IXQEQueryNode[outerCogMDXGroupList.size()]);

		int lastContributor = 0;
		MDXLevelInfo outerLevelInfo = new MDXLevelInfo();
		// The first kept projection set seeds the accumulated outer levels, so at least one
		// same-hierarchy outer group must have been kept.
		outerLevelInfo.appendProjectedHierarchy(missingOuterV5GroupList.get(0).getLevelInfo(), nodeHierarchy);
		// Each outer group except the last gets its own copy, built from the outer projection sets
		// at indexes 0 through i; the last group is handled after the loop using all of them.
		for(int i=0; i < outerCogMDX.length-1; ++i)
		{
			compensationRootNode = buildCompensationNode(targetGroup, nodeFactory);

			if(compensationRootNode != null)
			{
				missingOuterV5GroupProjSets = new AbstractMDXSet[i+1];
				for(int j=0; j < i+1; ++j)
				{
					// Projection sets identical to the copy stay as null entries in the array
					// passed to the except builder.
					if( !compensationRootNode.isSameExpression(missingOuterV5GroupList.get(j), false) )
					{
						missingOuterV5GroupProjSets[j] = missingOuterV5GroupList.get(j);
						// Each index is unioned at most once: lastContributor records the highest
						// index already folded in, and index 0 was seeded above. With three outer
						// groups, i=1 unions index 1 and leaves index 2 for after the loop.
						if(lastContributor < j){
							MDXLevelInfo currLevelInfo = missingOuterV5GroupProjSets[j].getLevelInfo();
							outerLevelInfo.unionProjectedLevels(currLevelInfo, nodeHierarchy);
							lastContributor = j;
						}
					}
				}

				// compare the projected levels of the current outer group with the inner group.
				// if the inner compensation group has the same projected levels with the outer group levels, then no need for compensation.
				AbstractMDXSet innerV5GroupProjSet = getProjSet(compensationRootNode);
				MDXLevelInfo innerLevelInfo = innerV5GroupProjSet.getLevelInfo();
				// Compensation is needed unless the outer and inner projected levels match and
				// exactly one level of the hierarchy is projected.
				boolean isNotSameSingleLevel = (!outerLevelInfo.compareProjectedLevels(innerLevelInfo)
						|| outerLevelInfo.getNumProjectedLevels(nodeHierarchy) != 1);
				if(isNotSameSingleLevel){
					boolean useCurrMemberDescendants = true;
					// Inside the loop the except set uses the current member's descendants, and it
					// replaces the copy's projection set.
					MDXExcept mdxExcept = MDXBuilder.buildRaggedOrphanLeavesForNestedSet(missingOuterV5GroupProjSets,
							nodeFactory, innerV5GroupProjSet, useCurrMemberDescendants);
					compensationRootNode.exchangeChildNode(innerV5GroupProjSet, mdxExcept);

					//Forming compensation subtree with TNodeSort
					if(targetGroup.getParent().getType() == OLAPNodeTypeEnum.TNODE_SORT){
						AbstractMDXSet newTNodeSort = createCompensationTNodeSort((TNodeSort)targetGroup.getParent(), nodeFactory, compensationRootNode, "raggedNestedLevel");
						compensationRootNode = newTNodeSort;
					}
					insertCompensationNode(nodeFactory, compensationRootNode, (CogMDXGroup)outerCogMDX[i], targetGroup);
				}else{
					// A copy that is not needed is detached and dropped.
					compensationRootNode.detach();
				}
			}
		}

		// A fresh copy covers all outer groups; null means its hierarchy info differs from the
		// target's, and the target is only marked processed.
		compensationRootNode = buildCompensationNode(targetGroup, nodeFactory);
		if(compensationRootNode == null){
			targetGroup.setRaggedNLevelProperty("processedRaggedNested");

			return;
		}

		missingOuterV5GroupProjSets = missingOuterV5GroupList.toArray(new AbstractMDXSet[missingOuterV5GroupList.size()]);
		AbstractMDXSet innerV5GroupProjSet = null;
		innerV5GroupProjSet = getProjSet(compensationRootNode);
		MDXLevelInfo innerLevelInfo = innerV5GroupProjSet.getLevelInfo();
		// Folds in the last outer group's levels when the loop did not; with three groups
		// lastContributor is 1 here, so index 2 is added.
		if(lastContributor < outerCogMDX.length-1){
			outerLevelInfo.unionProjectedLevels(missingOuterV5GroupProjSets[lastContributor+1].getLevelInfo(), nodeHierarchy);
		}
		// compare the projected levels of the current outer group with the inner group.
		// if the inner compensation group has the same projected levels with the outer group levels, then no need for compensation.
		if(outerLevelInfo.compareProjectedLevels(innerLevelInfo)
				&& outerLevelInfo.getNumProjectedLevels(nodeHierarchy) == 1){
			compensationRootNode.detach();
		}else{
			// Unlike the loop, this except set does not use the current member's descendants, and
			// the copy is inserted next to the last kept outer group.
			boolean useCurrMemberDescendants = false;
			MDXExcept mdxExcept = MDXBuilder.buildRaggedOrphanLeavesForNestedSet(missingOuterV5GroupProjSets,
										nodeFactory, innerV5GroupProjSet, useCurrMemberDescendants);
			compensationRootNode.exchangeChildNode(innerV5GroupProjSet, mdxExcept);

			//Forming compensation subtree with TNodeSort
			if(targetGroup.getParent().getType() == OLAPNodeTypeEnum.TNODE_SORT){
				AbstractMDXSet newTNodeSort = createCompensationTNodeSort((TNodeSort)targetGroup.getParent(), nodeFactory, compensationRootNode, "raggedNestedLevel");
				compensationRootNode = newTNodeSort;
			}
			insertCompensationNode(nodeFactory, compensationRootNode, (CogMDXGroup)outerCogMDX[outerCogMDX.length-1], targetGroup);
		}

		// Reached both after inserting compensation and after detaching an unneeded copy, so every
		// target that gets this far is marked processedRaggedNested.
		targetGroup.setRaggedNLevelProperty("processedRaggedNested");
	}

	/**
	 * Deep-copies the target without CM definitions, returning null if the copy's hierarchy info
	 * does not equal the target's. Otherwise it tags the copy with the target's id and links each
	 * copied group and summary to its original.
	 */
	private AbstractMDXSet buildCompensationNode(CogMDXGroup targetGroup, IXQENodeFactory nodeFactory) {
		AbstractMDXSet compensationRootNode;
		compensationRootNode = (AbstractMDXSet) MDXBuilder.deepCopyExcludingCMDefs(nodeFactory,
										targetGroup, false);

		// Ignore the compensation sub-tree if two groups do not have the same levels projected.
		if( !compensationRootNode.getHierarchyInfo().equals(targetGroup.getHierarchyInfo()))
			return null;

		compensationRootNode.setRaggedNLevelProperty(targetGroup.getId().toString());

		boolean includeSelf = true;
		List<IXQEQueryNode> copyGroups = compensationRootNode.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, includeSelf);
		List<IXQEQueryNode> orgGroups = targetGroup.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, includeSelf);

		// Copied and original descendants are paired by position in the two ordered lists. An
		// original that already points to an earlier original is followed one step, so a copy of a
		// copy links to that earlier node.
		for(int i=0; i < copyGroups.size(); ++i)
		{
			CogMDXGroup orgGroup = (CogMDXGroup) orgGroups.get(i);
			if(orgGroup.getUnbalancedRaggedOriginalGroup() != null)
				orgGroup = orgGroup.getUnbalancedRaggedOriginalGroup();

			CogMDXGroup copyGroup = (CogMDXGroup) copyGroups.get(i);
			copyGroup.setUnbalancedRaggedOriginalGroup(orgGroup);
		}

		List<IXQEQueryNode> copySummaries = compensationRootNode.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, includeSelf);
		List<IXQEQueryNode> orgSummaries = targetGroup.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, includeSelf);

		for(int i=0; i < copySummaries.size(); ++i)
		{
			CogMDXReportSummary orgSummary = (CogMDXReportSummary) orgSummaries.get(i);
			if(orgSummary.getUnbalancedRaggedOriginalGroup() != null)
				orgSummary = (CogMDXReportSummary)orgSummary.getUnbalancedRaggedOriginalGroup();

			CogMDXReportSummary copySummary = (CogMDXReportSummary) copySummaries.get(i);
			copySummary.setUnbalancedRaggedOriginalGroup(orgSummary);
		}

		//
		// We detach any nested summary in the compensation sub-tree
		// That is, summaries that directly contain an implicit Norbevia group that projects the hierarchy
		//
		IHierarchy targetGroupHierarchy = getHierarchy(targetGroup);
		for(IXQEQueryNode nestedBalancedSummary : copySummaries)
		{
			if( ((CogMDXReportSummary) nestedBalancedSummary).getHierarchyInfo().projectsHierarchy(targetGroupHierarchy))
				nestedBalancedSummary.getParent().detachChild(nestedBalancedSummary);
		}
		return compensationRootNode;
	}

	/**
	 * Passes only for nodes inside an MDXQuery whose applyRaggedCompensation capability is set. A
	 * node outside any query traces that it is not within a MDXQuery node and fails; a disabled
	 * capability traces its own message and returns before the shared trace.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		boolean status = false;

		StringBuilder msgStr = new StringBuilder("The node is");
		if( mdxQuery == null )
		{
			msgStr.append( " " );
			msgStr.append( "not" );
			msgStr.append(" ");
			msgStr.append("within a MDXQuery node.");
			status = false;
		}
		else if( !applyRaggedCompensation(mdxQuery))
		{
			traceQueryCondition(false, "The value of capability property 'applyRaggedCompensation' is false.", trace);
			return false;
		}
		else
		{
			msgStr.append( " " );
			msgStr.append("within a MDXQuery node.");
			status = true;
		}

		traceQueryCondition(status, msgStr.toString(), trace);

		return status;
	}

	/**
	 * Uses nodeConditionForRagged, which also fills the trace message, so this check and the early
	 * exit in apply apply the same test.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		StringBuilder msgStr = new StringBuilder();
		CogMDXGroup targetGroup = (CogMDXGroup)node;

		boolean status = nodeConditionForRagged(targetGroup, msgStr);
		traceNodeCondition(status, msgStr.toString(), trace);
		return status;
	}
}

/*
 * Spreads a slicer filter on a referenced hierarchy into the tuples and sets that reference that
 * hierarchy, by adding an aggregated calculated member built from the slicer's set. apply gathers
 * every tuple and set under the enclosing MDX query, skips those inside non-detail group
 * calculated members that project other hierarchies, and hands the rest to updateTuple or
 * updateSet. Both helpers wrap the slicer's child in an MDX set when needed, deep-copy it, expand
 * it to leaf members and build the calculation. passesNodeCondition defers the work until no other
 * detail-filter slicers remain, and a node property keeps it from running twice on the same
 * slicer.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractSlicer;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.ReplaceTNodeTrueFalse;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AbstractAssignHierToCalcMemberInValueSet;

import java.util.List;

/**
 * Transformation that adds the inherited slicer filter(s) to any referenced member/set in the slicer hierarchy but not projected in the query.
 */
public final class DistributeSlicerToUnprojectedReferences extends Transformation {

	/** Property added to slicer nodes to indicate that this transformation has
	 * already been applied to a node and the transformation should not be applied again.
	 */
	public static final String PROPERTY_TRANSFORMATION_APPLIED = "DistributeSlicerToUnprojectedReferences";

	/**
	 * Registers the transformation for pass 18 and only for slicer-on-referenced-hierarchy nodes,
	 * which is what makes the cast in apply valid.
	 */
	public DistributeSlicerToUnprojectedReferences() {
		mName = "Distribute Slicer to Unprojected Referneces.";
		mPassNumbers = new int[] { 18 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY };
    }

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {

		TNodeAbstractSlicer tNodeSlicer = (TNodeAbstractSlicer) node;
		IXQENodeFactory factory = env.getNodeFactory();

		MDXLevelInfo slicerLevelInfo = tNodeSlicer.getLevelInfo();

		// Every query-wide lookup below, and the flag set at the end, hangs off this enclosing MDX
		// query.
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// Slicer child is a constant node: clear the query and report the empty filter set
		if (tNodeSlicer.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
			MDXQuery query = (MDXQuery) tNodeSlicer.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);

			ReplaceTNodeTrueFalse.clearQuery(factory, query);

			AddAggrForSLOnProjHierToSlicer.emptySetInFilteringExpressionWarning(env, tNodeSlicer.getOriginalExpression());

			// The applied flag is not set on this path.
			return;
		} 


		IHierarchy hierarchy = tNodeSlicer.getHierarchy();

		// Both tuples and sets are collected before either loop changes the tree.
		IXQEQueryNode[] tuples = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_TUPLE,
				false);

		List<IXQEQueryNode> referencedSetExpressions = mdxQuery.getDescendantsOfCategory(
				OLAPNodeTypeEnum.ABSTRACT_MDX_SET, false);

		for (IXQEQueryNode tuple : tuples) {

			MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) tuple
					.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

			MDXHierInfo hierInfo;
			// Short-circuiting means hierInfo is resolved only for a non-detail group body. For
			// example, a tuple outside any calculated member definition is updated at once, and
			// one whose definition projects two hierarchies but not the slicer's is skipped.
			if ((calcDef == null) || (!calcDef.isNonDetailGroupBody())
					|| (hierInfo = AbstractAssignHierToCalcMemberInValueSet
							.resolveMDXHierInfoForCalcDefinition(calcDef)).getNumProjectedHierarchies() == 0
					|| hierInfo.projectsHierarchy(hierarchy)) {
				updateTuple((MDXTuple) tuple, tNodeSlicer, slicerLevelInfo, hierarchy, factory);
			}
		}

		for (IXQEQueryNode set : referencedSetExpressions) {

			MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) set
					.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

			// Same rule as the tuple loop: skip only when the enclosing non-detail group body
			// projects some hierarchies but not the slicer's.
			if (!(calcDef == null) && calcDef.isNonDetailGroupBody()) {

				MDXHierInfo hierInfo = AbstractAssignHierToCalcMemberInValueSet
						.resolveMDXHierInfoForCalcDefinition(calcDef);
				if ((hierInfo.getNumProjectedHierarchies() != 0) && !hierInfo.projectsHierarchy(hierarchy))

					continue;

			}
			updateSet((AbstractMDXSet) set, tNodeSlicer, hierarchy, factory);

		}

		// Checked by passesNodeCondition so the slicer is not processed again in a later pass.
		tNodeSlicer.setPropertyValue(PROPERTY_TRANSFORMATION_APPLIED, Boolean.TRUE);

	}

	/**
	 * Builds the aggregated slicer calculation for one set and places it into the context of the
	 * operators above the set, and into a summary, rank or count that consumes it.
	 */
	public void updateSet(AbstractMDXSet set, TNodeAbstractSlicer tNodeSlicer, IHierarchy hierarchy,
			IXQENodeFactory factory) {

		MDXHierInfo hierInfo = set.getHierarchyInfo();
		if (!hierInfo.projectsHierarchy(hierarchy))
			return;

		// Sets already under a single-hierarchy MDF application node are left as they are.
		if (set.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET) != null) {
			return;
		}

		// Wraps the slicer's child in the tree itself, so later calls see a set and the cast below
		// holds.
		if (!tNodeSlicer.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {

			MDXSet slicerSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
			tNodeSlicer.getChild(0).insertParent(slicerSet);
		}

		// Works on a deep copy so the slicer's own subtree is not changed by the leaf expansion.
		AbstractMDXSet slicerSet = (AbstractMDXSet) factory
				.deepCopyNode(tNodeSlicer.getChild(0));

		MDXLevelInfo setLevelInfo = set.getLevelInfo();

		MDXQuery mdxQuery = (MDXQuery) tNodeSlicer.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// The leaves are generated down to the lowest level the whole query references in this
		// hierarchy.
		ILevel lowestReferencedLevel = mdxQuery.getLowestReferencedLevel(hierarchy);

		slicerSet = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, slicerSet,
				lowestReferencedLevel);

		MDXCalculatedMemberReference cm = AddAggrForSLOnProjHierToSlicer.buildCalculation(slicerSet,
				setLevelInfo, lowestReferencedLevel, mdxQuery, tNodeSlicer, factory);

		AbstractMDXNode child = set;
		AbstractMDXNode parent = (AbstractMDXNode) child.getParent();

		int[] types = { OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_GENERATE };

		// bottom-up
		while (true) {
			// For head/tail, order, top/bottom, filter and generate, operand 1 is evaluated per
			// member, so the calculated member is added to its context.
			if (child.isOfTypes(types) && (child.getNumberChildren() > 1)) {

				( (AbstractMDXNode) child.getChild(1) ).addMemberToContext(factory, cm, true);

				if (child.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION) {
					// the third operand of this node type also receives the context
					((AbstractMDXNode) child.getChild(2)).addMemberToContext(factory, cm, true);
				}
			}

			// Context cannot be pushed into a named set or set alias definition, so reaching one
			// is an internal error.
			if (parent.isOfCategory(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION)
					|| parent.isOfCategory(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)) {

				parent.throwInternalError("Failed to add context");
			}

			// Climbing stops at the first parent that does not project the child. That parent is
			// then checked below as the consumer of the set.
			if (!parent.isProjectedDescendant(child)) {
				break;
			}

			child = parent;
			parent = (AbstractMDXNode) parent.getParent();

		}

		if (parent.isOfCategories(new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.MDX_RANK }))

		{
			// The value expression sits at position 1 of a summary function and at position 2 of
			// rank.
			int valueExpressionPosition = 1;

			if (parent.isOfCategory(OLAPNodeTypeEnum.MDX_RANK)) {
				valueExpressionPosition = 2;
			}

			// With exactly position + 1 children the value expression exists and gets the context.
			// Otherwise one is appended; for example, a rank with two children gets a new MDX
			// value holding a tuple with a copy of the calculated member.
			if (parent.getNumberChildren() == valueExpressionPosition + 1) {

				((AbstractMDXNode) parent.getChild(valueExpressionPosition)).addMemberToContext(factory, cm,
						true);
			} else {

				IXQEQueryNode mdxValue = factory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
				IXQEQueryNode mdxTuple = factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);

				mdxTuple.addChild(factory.copyNode(cm));
				mdxValue.addChild(mdxTuple);

				parent.addChild(mdxValue);
			}
		}

		else if (parent.getType() == OLAPNodeTypeEnum.MDX_COUNT) {

			// The counted set becomes a crossjoin of the original set with a one-member set
			// holding a copy of the calculated member, so each counted tuple carries the slicer
			// calculation.
			MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) factory
					.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
			parent.getChild(0).insertParent(mdxCrossjoin);

			IXQEQueryNode memberCopy = factory.copyNode(cm);
			MDXSet memberSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
			memberSet.addChild(memberCopy);
			mdxCrossjoin.addChild(memberSet);

		}

	}

	/**
	 * Appends the aggregated slicer calculation to a tuple used as a value expression operand,
	 * based on the tuple's first member in the slicer hierarchy.
	 */
	public void updateTuple(MDXTuple tuple, TNodeAbstractSlicer tNodeSlicer,
			MDXLevelInfo slicerLevelInfo, IHierarchy hierarchy, IXQENodeFactory factory) {

		if (!tuple.isValueExpressionOperand())
			return;

		MDXLevelInfo tupleLevelInfo = tuple.getLevelInfo();

		if (!tupleLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
			return;

		if (tuple.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET) != null) {
			return;
		}

		// Current-member children are skipped, and every other child is taken to be a member.
		for (IXQEQueryNode child : tuple.getChildren()) {

			if (child.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
				continue;

			// The first member of the slicer hierarchy gets the aggregated slicer calculation added to the tuple.
			AbstractMDXMember member = (AbstractMDXMember) child;

			if (member.getHierarchy().equals(hierarchy)) {

				// Same wrapping as in updateSet, so the slicer child is a set before it is
				// compared and copied.
				if (!tNodeSlicer.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
					MDXSet set = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
					tNodeSlicer.getChild(0).insertParent(set);
				}

				/*
				 * If the slicer set references only this member, no aggregation is applied.
				 */
				if ((tNodeSlicer.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET)
						&& tNodeSlicer.getChild(0).getNumberChildren() == 1 
						&& tNodeSlicer.getChild(0).getChild(0).
								isSameExpression(member, false)) {
					return;
				}

				AbstractMDXSet slicerSet = (AbstractMDXSet) factory.deepCopyNode(tNodeSlicer
						.getChild(0));

				MDXQuery mdxQuery = (MDXQuery) tNodeSlicer
						.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

				// The level used for the expansion is whichever level has the larger index. For
				// example, if the tuple projects index 3 and the slicer index 2, index 3 is used.
				ILevel lowestProjectedLevel = tupleLevelInfo.getLowestProjectedLevel(hierarchy);
				ILevel lowestReferencedLevel = slicerLevelInfo.getLowestProjectedLevel(hierarchy);

				if (lowestProjectedLevel.getIndex() > lowestReferencedLevel.getIndex()) {
					lowestReferencedLevel = lowestProjectedLevel;
				}

				slicerSet = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, slicerSet,
						lowestReferencedLevel);

				MDXCalculatedMemberReference cm = AddAggrForSLOnProjHierToSlicer.buildCalculation(
						slicerSet, tupleLevelInfo, lowestReferencedLevel, mdxQuery, tNodeSlicer,
						factory);

				// If the tuple already projects the calculation's hierarchy, appending it would
				// add a second member of that hierarchy, so the tuple is left unchanged.
				if (tuple.getHierarchyInfo().projectsHierarchy(cm.getHierarchy())) {
					return;
				}

				tuple.addChild(cm);

				// Only the first matching member is handled; the remaining children are not
				// examined.
				return;
			}
		}

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		XQETrace trace = env.getTrace();

		// Child categories are validated before any condition is evaluated.
		node.throwOnInvalidChildCategories();

		/*
		 * Check the "already transformed" flag. If this is false, then this is the first (and only) time this node is being examined
		 * by the Distribute Slicer to Unprojected Referneces transformation.
		 */
		if (node.getPropertyValue(PROPERTY_TRANSFORMATION_APPLIED) == Boolean.TRUE) {
			traceNodeCondition(
					false,
					"The transformation was already applied to this node.",
					trace);
			return false;
		} else {
			// compareTo returning 0 is plain string equality, so only slicers hosted on the
			// dimension line go ahead. A null host name falls through to the rejecting branch.
			String reaggregationHostName = DFSLAggrUtil
					.getReaggregationHostName((TNodeAbstractSlicer) node);
			if ((reaggregationHostName != null)
					&& (reaggregationHostName.compareTo("reaggregationHostDimensionLine") == 0)) {
				// Wait until no uncategorized detail filters or other detail filter slicers remain in the query.
				MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
				IXQEQueryNode[] cogMDXDetailFilterNodes = mdxQuery.getDescendantsOfType(
						OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);
				// Detail filters not yet categorized may still become slicers, so they must be
				// resolved first.
				if (cogMDXDetailFilterNodes.length > 0) {
					traceNodeCondition(
							false,
							"The query contains CogMDXDetailFilter nodes that have not yet been categorized.",
							trace);
					return false;
				}
				IXQEQueryNode[] detailFilterUnrefHierNodes = mdxQuery
						.getDescendantsOfType(
								OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
								false);
				// Slicers on unreferenced or projected hierarchies must run first. Each check
				// returns false and defers this node to a later evaluation.
				if (detailFilterUnrefHierNodes.length > 0) {
					traceNodeCondition(false,
							"The query contains slicers on unreferenced hierarchies.", trace);
					return false;
				}
				IXQEQueryNode[] detailFilterRefHierNodes = mdxQuery
						.getDescendantsOfType(
								OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY,
								false);
				if (detailFilterRefHierNodes.length > 0) {
					traceNodeCondition(false,
							"The query contains slicers on projected hierarchies.", trace);
					return false;
				}

				traceNodeCondition(true,
						"The transformation has not yet been applied to this node.", trace);
				return true;
			} else {
				traceNodeCondition(false,
						"The slicer is not set to be applied to dimension line.", trace);
				return false;
			}
		}
	}
}

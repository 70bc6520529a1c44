/*
 * Builds an OLAP row for an unbalanced-compensation node that is the first child of a CogMDXGroup
 * and whose second child projects members of hierarchies other than the group's own.
 * passesQueryCondition accepts two shapes under a head/tail function. The first is a set holding
 * one tuple of at least two members. The second is a crossjoin whose second operand is a single
 * default member. apply then turns each projected member into a column of a new OLAPRow and
 * appends that row to the row cycle owning the group's first column. A node property written by
 * apply makes the condition reject the same node afterwards.
 */
package com.norbevia.xqe.transformation.olap.edgemapping.unbalanced;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;

/**
 * Builds an OLAPRow for a CogMDXGroup whose first child is a TNodeUnbCompensation that projects a tuple with a
 * different hierarchy.
 */
public class BuildOLAPRowForUnbalancedCompensationNestingDiffNonReportHierarchy extends Transformation {

	private static final String WAS_THIS_APPLIED = "BuildOLAPRowForUnbalancedCompensationNestingDiffNonReportHierarchyApplied";

	public BuildOLAPRowForUnbalancedCompensationNestingDiffNonReportHierarchy() {
		final StringBuilder name = new StringBuilder("Builds an OLAPRow for a CogMDXGroup that has ");
		name.append("in the first child a TNodeUnbCompensation whoes 2nd child projects a tuple with a diff hierarchy.");
		this.mName = name.toString();
		// Runs in planning pass 35, the same pass as the crossjoin-linking transformations in this
		// package.
		this.mPassNumbers = new int[] { 35 };
		// Only TNodeUnbCompensation nodes are offered, so the casts of node in apply and
		// passesQueryCondition hold.
		this.mTypes = new int[] { OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {
		final TNodeUnbCompensation tNode = (TNodeUnbCompensation) node;
		final CogMDXGroup cogMDXGroup = (CogMDXGroup) tNode.getParent();
		final MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		final EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();
		// The cast relies on the factory returning an OLAPRow for type code 0; any other element
		// type raises ClassCastException here.
		final OLAPRow row = (OLAPRow) edgeElementFactory.createEdgeElementByType(0);

		// This is not the Generate Report scenario: the second child projects a tuple.
		if (tNode.getChild(1).getType() != OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION
				|| (tNode.getChild(1).getChild(0).getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN)) {
			// This is the tuple shape accepted by the query condition: head/tail over a set with
			// exactly one tuple, so child(1).child(0).child(0) is that tuple.
			final MDXTuple tuple = (MDXTuple) tNode.getChild(1).getChild(0).getChild(0);
			for (final IXQEQueryNode tempChild : tuple.getChildren()) {

				// The condition lets only current members and default members into the tuple, so
				// this cast holds for every entry.
				final AbstractMDXMember currChild = (AbstractMDXMember) tempChild;
				AbstractOLAPColumn hierarchyNormalizationColumn = null;

				if (currChild.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
					// A current member, which the condition requires to be on the group's first
					// set hierarchy, becomes a column tied to the context column. The condition
					// checked that the group's first column is a context column. The row is handed
					// to the helper, and no addColumn call follows in this branch.
					hierarchyNormalizationColumn = BuildXOLAPEdgeMappingUtilities.createSameAsContextCurrentMemberColumn(
							edgeElementFactory, cogMDXGroup, (OLAPContextColumn) cogMDXGroup.getAbstractOLAPColumnList()
									.get(0), row, mdxEdge);

					// Both the column and the row are flagged, so later steps can recognise the
					// compensation at either level.
					hierarchyNormalizationColumn.setUnbalancedCompensation(true);
					row.setHasUnbalancedCompensation(true);

				} else {
					// A default member, which the condition requires to be on a different
					// hierarchy, becomes a hierarchy normalization column appended to the row.
					// Example: a tuple (H.CurrentMember, G.DefaultMember) yields one
					// context-linked column and one normalization column for G.
					hierarchyNormalizationColumn = BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(
							currChild, mdxEdge, edgeElementFactory);
					row.addColumn(hierarchyNormalizationColumn, true);
				}
			}// Loop in tuple for tuple case
		} else {
			// This is the Generate report case.
			final CogMDXGroup ancestorGroup = (CogMDXGroup) tNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
			// In this branch the context column comes from the CogMDXGroup found by
			// getAncestorOfType on the compensation node, not from the parent group used in the
			// tuple branch.
			final OLAPContextColumn ancestorColumn = (OLAPContextColumn) ancestorGroup.getAbstractOLAPColumnList()
					.get(0);
			AbstractOLAPColumn hierarchyNormalizationColumn = BuildXOLAPEdgeMappingUtilities
					.createSameAsContextCurrentMemberColumn(edgeElementFactory, ancestorGroup, ancestorColumn, row,
							mdxEdge);
			hierarchyNormalizationColumn.setUnbalancedCompensation(true);
			row.setHasUnbalancedCompensation(true);

			final IXQEQueryNode crossjoin = tNode.getChild(1).getChild(0);
			// The condition requires the crossjoin's second operand to be a one-element MDXSet
			// holding a default member, so child(1).child(0) is that member.
			AbstractMDXMember member = (AbstractMDXMember) crossjoin.getChild(1).getChild(0);
			hierarchyNormalizationColumn = BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(
					member, mdxEdge, edgeElementFactory);
			row.addColumn(hierarchyNormalizationColumn, true);
		}

		// The row cycle is taken to be the parent row of the group's first column; the cast fails
		// if that parent is not an OLAPRowCycle.
		final OLAPRowCycle rowCycle = (OLAPRowCycle) cogMDXGroup.getAbstractOLAPColumnList().get(0).getParentRow();
		rowCycle.addRow(row, false);
		// Stores Boolean.TRUE so that the identity check in passesQueryCondition matches and the
		// node is not processed twice.
		tNode.setPropertyValue(BuildOLAPRowForUnbalancedCompensationNestingDiffNonReportHierarchy.WAS_THIS_APPLIED,
				Boolean.TRUE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
		final XQETrace trace = environment.getTrace();
		final TNodeUnbCompensation tNode = (TNodeUnbCompensation) node;

		// Compared with == against the same Boolean.TRUE constant that apply stores; an absent
		// property gives null and passes on.
		if (tNode.getPropertyValue(BuildOLAPRowForUnbalancedCompensationNestingDiffNonReportHierarchy.WAS_THIS_APPLIED) == Boolean.TRUE) {
			this.traceQueryCondition(false, "This transformation was applied already.", trace);
			return false;
		}

		// Only the first child of a CogMDXGroup qualifies, because apply reads the group's first
		// column as the context.
		if ((tNode.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
				&& (tNode.getParent().getChild(0) == tNode)) {
			final CogMDXGroup cogMDXGroup = (CogMDXGroup) tNode.getParent();

			// Make sure the parent (aka the CogMDXGroup) has its own AbstractOLAPRow created.
			final MDXEdge mdxEdge = (MDXEdge) tNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
			// The checks run in this order so that get(0) on the column list is reached only after
			// the list is known to be non-null. A first column that is not a context column is an
			// internal error and throws instead of returning false.
			if (mdxEdge == null) {
				this.traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace);
				return false;
			} else if (mdxEdge.getXOLAPEdgeMapping() == null) {
				this.traceQueryCondition(false,
						"The target's ancestor MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
				return false;
			} else if (cogMDXGroup.getAbstractOLAPColumnList() == null) {
				this.traceNodeCondition(false, "Parent is not ready yet.", trace);
				return false;
			} else if (!cogMDXGroup.getAbstractOLAPColumnList().get(0).isContext()) {
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"!cogMDXGroup.getAbstractOLAPColumnList().get(0).isContext()");
			}

			final String positiveReason = "This transformation is applicable.";
			final String negativeReason = "This transformation is not applicable.";

			// Tuple shape: head/tail over a set with exactly one child, and that child a tuple.
			if ((tNode.getChild(1).getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION)
					&& (tNode.getChild(1).getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET)
					&& (tNode.getChild(1).getChild(0).getNumberChildren() == 1)
					&& (tNode.getChild(1).getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)) {

				final MDXTuple tuple = (MDXTuple) tNode.getChild(1).getChild(0).getChild(0);
				// A tuple with zero or one member is rejected; at least two projected members are
				// needed.
				if (tuple.getNumberChildren() <= 1) {
					this.traceNodeCondition(false, negativeReason, trace);
					return false;
				} else {
					// H is the group's first set hierarchy. Each member must be either H's current
					// member or a default member of another hierarchy. Example: (H.CurrentMember,
					// G.DefaultMember) passes. H.DefaultMember fails at the second check, and any
					// explicit member fails at the third.
					final IHierarchy hierarchy = cogMDXGroup.getFirstSetHierarchy();
					for (final IXQEQueryNode tempChild : tuple.getChildren()) {
						final IXQEQueryNode currChild = tempChild;
						if ((currChild.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
								&& (!((MDXCurrentMember) currChild).getHierarchy().equals(hierarchy))) {
							this.traceNodeCondition(true, negativeReason, trace);
							return false;
						}
						if ((currChild.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
								&& (((MDXDefaultMember) currChild).getHierarchy().equals(hierarchy))) {
							this.traceNodeCondition(true, negativeReason, trace);
							return false;
						}
						if (!((currChild.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) || (currChild.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER))) {
							this.traceNodeCondition(true, negativeReason, trace);
							return false;
						}
					}
					this.traceNodeCondition(true, positiveReason, trace);
					return true;
				}
			} // Generate report case.
			else if ((tNode.getChild(1).getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION)
					&& (tNode.getChild(1).getChild(0).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)) {
				// Crossjoin shape: the second operand must be a set of one default member.
				final IXQEQueryNode crossjoin = tNode.getChild(1).getChild(0);
				if ((crossjoin.getChild(1).getType() != OLAPNodeTypeEnum.MDX_SET)
						|| (crossjoin.getChild(1).getNumberChildren() != 1)
						|| (crossjoin.getChild(1).getChild(0).getType() != OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)) {
					this.traceNodeCondition(false, negativeReason, trace);
					return false;
				}

				final IHierarchy hierarchy = cogMDXGroup.getFirstSetHierarchy();

				// A default member of the group's own hierarchy is rejected, matching the
				// "different hierarchy" rule of the tuple shape.
				if (((MDXDefaultMember) crossjoin.getChild(1).getChild(0)).getHierarchy().equals(hierarchy)) {
					this.traceNodeCondition(true, negativeReason, trace);
					return false;
				}
				this.traceNodeCondition(true, positiveReason, trace);
				return true;

			} else {
				// Any other second child, including head/tail over a different set form, is not
				// applicable.
				this.traceNodeCondition(false, negativeReason, trace);
				return false;
			}
		} else {
			this.traceQueryCondition(false,
					"The target TNodeUnbCompensation is not the first child a a CogMDXGroup.", trace);
			return false;
		}
	}
}

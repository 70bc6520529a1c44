/*
 * Places an MDXCrossjoin's columns, under a TNodeUnbCompensation, into the rows of the
 * CogMDXGroups its second operand resolves to. passesQueryCondition admits a crossjoin whose first
 * column has no parent row yet. It passes the decision on the second operand to a static check in
 * BuildAbstractOLAPColumnForUnbalancedCompensationCrossjoin, using the hierarchy projected by the
 * compensation node's first child. apply resolves the second operand to one or more groups and
 * hands each to linkNestedRow with an index, so the crossjoin column at position k goes with the
 * k-th group.
 */
package com.norbevia.xqe.transformation.olap.edgemapping.unbalanced;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * This code links an MDXCrossjoin's AbstractOLAPColumns to the AbstractOLAPRows of its second child.
 */
public class LinkUnbalancedCompensationCrossjoinAbstractOLAPColumnToNestedAbstractOLAPRow extends Transformation {

	private static final String THIS_TRANSFORMATION_IS_APPLICABLE = "This transformation is applicable.";

	public LinkUnbalancedCompensationCrossjoinAbstractOLAPColumnToNestedAbstractOLAPRow() {
		this.mName = "This transformation links the AbstractOLAPRow of a given MDXCorsjoin with that of its ancestor CogMDXGroup.";
		this.mPassNumbers = new int[] { 35 };
		this.mTypes = new int[] { OLAPNodeTypeEnum.MDX_CROSSJOIN };
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@SuppressWarnings("boxing")
	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

		final MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) node;
		final EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();

		// Check the second child of the crossjoin.
		// - if it is a simple non set operator and contains rows.
		AbstractMDXSet targetSet = (AbstractMDXSet) mdxCrossjoin.getChild(1);

		// A second operand that is itself a group uses crossjoin column 0.
		if (targetSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
			final CogMDXGroup crossjoinSecondChild = (CogMDXGroup) targetSet;
			this.linkNestedRow(mdxCrossjoin, crossjoinSecondChild, 0, edgeElementFactory);
		}
		// - if it is a set, could be against a set operator with a cub group, or could be against
		// 2 .. N curly braces
		else if (targetSet.getType() == OLAPNodeTypeEnum.MDX_SET) {
			final MDXSet mdxSet = (MDXSet) targetSet;
			int crossjoinSecondChildIndex = -1;

			// Each set child is either a group or is unwrapped to its underlying group. The index
			// grows by one per child, so a set {g0, g1} links crossjoin column 0 into g0's rows
			// and column 1 into g1's rows.
			for (final IXQEQueryNode tempChild : mdxSet.getChildren()) {
				AbstractMDXSet currAbstractMDXSet = (AbstractMDXSet) tempChild;
				if (currAbstractMDXSet.getType() != OLAPNodeTypeEnum.COGMDX_GROUP) {
					currAbstractMDXSet = AbstractMDXSet
							.getUnderlyingNonSetOperatorWithSingleSetArgument(currAbstractMDXSet);
				}

				final CogMDXGroup crossjoinSecondChild = (CogMDXGroup) currAbstractMDXSet;
				++crossjoinSecondChildIndex;
				this.linkNestedRow(mdxCrossjoin, crossjoinSecondChild, crossjoinSecondChildIndex, edgeElementFactory);
			}
		} else {// set operator.
			// Otherwise the operand is treated as a set operator: its first child is unwrapped to
			// a group, which uses crossjoin column 0.
			targetSet = AbstractMDXSet.getUnderlyingNonSetOperatorWithSingleSetArgument((AbstractMDXSet) targetSet
					.getChild(0));
			final CogMDXGroup crossjoinSecondChild = (CogMDXGroup) targetSet;
			this.linkNestedRow(mdxCrossjoin, crossjoinSecondChild, 0, edgeElementFactory);
		}

		environment.setTreeHasBeenModified();

	}

	private void linkNestedRow(final MDXCrossjoin mdxCrossjoin, CogMDXGroup crossjoinSecondChild,
			final int crossjoinSecondChildIndex, final EdgeElementFactory edgeElementFactory) {
		// The hierarchy is read from the group as given, before it may be replaced below.
		final IHierarchy crossjoinSecondChildHierarchy = crossjoinSecondChild.getFirstSetHierarchy();

		// The group whose columns are used may be a different one returned for the
		// generate-context case.
		crossjoinSecondChild = BuildAbstractOLAPColumnForUnbalancedCompensationCrossjoin
				.getCrossjoinSecondChildForGenerateContextCase(crossjoinSecondChild,
						crossjoinSecondChildHierarchy);

		AbstractOLAPColumn currColumn;
		AbstractOLAPRow currColumnRow;

		// The crossjoin must have at least index + 1 columns, or get throws.
		AbstractOLAPColumn crossJoinColumn = mdxCrossjoin.getAbstractOLAPColumnList()
				.get(crossjoinSecondChildIndex);

		final List<AbstractOLAPColumn> crossjoinSecondChildColumns = crossjoinSecondChild.getAbstractOLAPColumnList();

		int rowIndex = -1;

		// Every row after the first gets its own copy of the crossjoin column.
		for (final Iterator<AbstractOLAPColumn> iter = crossjoinSecondChildColumns.iterator(); iter.hasNext();) {
			currColumn = iter.next();
			++rowIndex;
			// The first row receives the crossjoin column itself and each later row receives a
			// copy made from the previous one. Example: a group with three columns puts the
			// original into row 0 and copies into rows 1 and 2.
			if (rowIndex > 0) {
				crossJoinColumn = (AbstractOLAPColumn) crossJoinColumn.copy(edgeElementFactory, true);
			}
			currColumnRow = currColumn.getParentRow();
			currColumnRow.addColumn(crossJoinColumn, false);
			// Called for every row, so the last call uses the row of the group's last column.
			mdxCrossjoin.setAbstractOLAPRow(currColumnRow);
		}
	}

	@Override
	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
		final XQETrace trace = environment.getTrace();
		final MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) node;
		final MDXEdge mdxEdge = (MDXEdge) mdxCrossjoin.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		final String positiveReason = LinkUnbalancedCompensationCrossjoinAbstractOLAPColumnToNestedAbstractOLAPRow.THIS_TRANSFORMATION_IS_APPLICABLE;

		if (mdxEdge == null) {
			this.traceQueryCondition(false, "The target MDXCrossjoin is not under a MDXEdge node.", trace);
			return false;
		} else if (mdxEdge.getXOLAPEdgeMapping() == null) {
			this.traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
			return false;
		} else if (mdxCrossjoin.getParent().getType() != OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION) {
			this.traceQueryCondition(false, "The target MDXCrossjoin is not whithin a TNodeUnbCompensation node.",
					trace);
			return false;
		} else if (mdxCrossjoin.getAbstractOLAPColumnList() == null) {
			this.traceQueryCondition(false, "The target MDXCrossjoin has not an associated AbstractOLAPColumn.", trace);
			return false;
		} else if (!(mdxCrossjoin.getFirstAbstractOLAPColumn().getParentRow() == null)) {
			this.traceQueryCondition(false, "The target MDXCrossjoin has not an associated AbstractOLAPRow.", trace);
			return false;
		} else {
			final String reason = "Target MDXCrossjoin's second child has not an associated AbstractOLAPRow.";
			final AbstractMDXSet targetSet = (AbstractMDXSet) mdxCrossjoin.getChild(1);
			// The hierarchy passed to the check is the one projected at index 0 by the
			// compensation node's first child.
			final IHierarchy tNodeHierarchy = ((AbstractMDXSet) mdxCrossjoin.getParent().getChild(0))
					.getHierarchyInfo().getProjectedHierarchy(0);

			// Whether the second operand's columns are ready is decided entirely by this shared
			// static check.
			final boolean status = BuildAbstractOLAPColumnForUnbalancedCompensationCrossjoin.checkAbstracOLAPColumns(
					targetSet, tNodeHierarchy);

			if (!status) {
				this.traceQueryCondition(false, reason, trace);
				return false;
			} else {
				this.traceQueryCondition(true, positiveReason, trace);
				return true;
			}
		}
	}
}

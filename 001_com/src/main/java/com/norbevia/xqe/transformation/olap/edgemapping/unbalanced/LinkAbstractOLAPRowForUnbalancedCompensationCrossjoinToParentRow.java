/*
 * Attaches the rows built for an MDXCrossjoin under a TNodeUnbCompensation to the row cycle of the
 * enclosing CogMDXGroup. passesQueryCondition requires an edge that has an edge mapping and a
 * crossjoin with a column list in which every column has a parent row and at least one of those
 * rows has no parent. passesNodeCondition then requires the ancestor group's first column to sit
 * in a cycle row and throws otherwise. apply appends each parentless row to that cycle and marks
 * the tree as modified.
 */
package com.norbevia.xqe.transformation.olap.edgemapping.unbalanced;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Links the unlinked AbstractOLAPRows of an MDXCrossjoin below a TNodeUnbCompensation to the row cycle of its
 * ancestor CogMDXGroup.
 */
public class LinkAbstractOLAPRowForUnbalancedCompensationCrossjoinToParentRow extends Transformation {

	/**
	 * Shared positive trace message for both condition methods.
	 */
	private static final String THIS_TRANSFORMATION_IS_APPLICABLE = "This transformation is applicable.";

	public LinkAbstractOLAPRowForUnbalancedCompensationCrossjoinToParentRow() {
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
	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {
		final MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) node;

		// The target group is found by category, not exact type, so any node of the CogMDXGroup
		// category qualifies.
		final CogMDXGroup ancestorGroup = (CogMDXGroup) mdxCrossjoin.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

		// Only link the orphan rows, never relink something that is already linked.
		List<AbstractOLAPColumn> abstractOLAPColumnList = new ArrayList<AbstractOLAPColumn>();
		// The loop walks a separate copy of the crossjoin's column list, so changes to the
		// original list during addRow would not disturb the iteration.
		abstractOLAPColumnList.addAll(mdxCrossjoin.getAbstractOLAPColumnList());

		for (AbstractOLAPColumn abstractOLAPColumn : abstractOLAPColumnList) {
			// The query condition guaranteed each column has a parent row. Only rows whose own
			// parent row is null are appended, so rows already in a cycle are left alone.
			if (abstractOLAPColumn.getParentRow().getParentRow() == null) {
				((OLAPRowCycle) ancestorGroup.getFirstAbstractOLAPColumn().getParentRow()).addRow(
						abstractOLAPColumn.getParentRow(), false);
			}
		}

		// Tells the planning engine the tree changed after the rows were appended.
		environment.setTreeHasBeenModified();

	}

	@Override
	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
		final XQETrace trace = environment.getTrace();
		final MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) node;
		final MDXEdge mdxEdge = (MDXEdge) mdxCrossjoin.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		final String positiveReason = LinkAbstractOLAPRowForUnbalancedCompensationCrossjoinToParentRow.THIS_TRANSFORMATION_IS_APPLICABLE;

		if (mdxEdge == null) {
			this.traceQueryCondition(false, "The target MDXCrossjoin is not under a MDXEdge node.", trace);
			return false;
		} else if (mdxEdge.getXOLAPEdgeMapping() == null) {
			this.traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
			return false;
		}

		else if (mdxCrossjoin.getParent().getType() != OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION) {
			this.traceQueryCondition(false, "The target MDXCrossjoin is not whithin a TNodeUnbCompensation node.",
					trace);
			return false;
		} else if (mdxCrossjoin.getAbstractOLAPColumnList() == null) {
			this.traceQueryCondition(false, "The target MDXCrossjoin has not an associated AbstractOLAPColumn.", trace);
			return false;
		} else {
			boolean foundAnUnlinkedCrossjoinColumn = false;

			// A single column without a row rejects the whole crossjoin, even if others are
			// orphans. Example: [column in a parented row, column in an orphan row] gives true;
			// [column in an orphan row, column with no row] gives false.
			for (final AbstractOLAPColumn column : mdxCrossjoin.getAbstractOLAPColumnList()) {
				if (column.getParentRow() == null) {
					this.traceQueryCondition(false, "The target MDXCrossjoin has not an associated AbstractOLAPRow.",
							trace);
					return false;
				} else if (column.getParentRow().getParentRow() == null) {
					foundAnUnlinkedCrossjoinColumn = true;
				}
			}
			if (foundAnUnlinkedCrossjoinColumn) {
				this.traceQueryCondition(true, positiveReason, trace);
				return true;
			} else {
				// Reached when every column's row already has a parent, so there is nothing left
				// to link.
				this.traceQueryCondition(false, "The associated AbstractOLAPRow has a parent AbstractOLAPRow.", trace);
				return false;
			}

		}

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
		final XQETrace trace = environment.getTrace();
		final MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) node;
		final CogMDXGroup ancestorGroup = (CogMDXGroup) mdxCrossjoin.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

		// A group without a first column is only not ready yet. A group whose first column has no
		// parent row, or one that is not a cycle, is treated as an internal error and throws.
		if (ancestorGroup.getFirstAbstractOLAPColumn() == null) {
			this.traceQueryCondition(false, "The ancestor CogMDXGroup has not an associated AbstractOLAPColumn.", trace);
			return false;
		} else if (((ancestorGroup.getFirstAbstractOLAPColumn().getParentRow() == null) || (!ancestorGroup
				.getFirstAbstractOLAPColumn().getParentRow().isCycle()))) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"!ancestorColumn.getParentRow().isCycle()");
		}

		else {
			final String positiveReason = LinkAbstractOLAPRowForUnbalancedCompensationCrossjoinToParentRow.THIS_TRANSFORMATION_IS_APPLICABLE;
			this.traceNodeCondition(true, positiveReason, trace);
			return true;
		}

	}
}

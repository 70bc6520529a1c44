package com.norbevia.xqe.transformation.olap.for_clause;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Validates where a FOR/FOR_ALL/FOR_ANY clause is used and what it projects, once
 * ValidateForClauseDataItems has validated each of its data items:
 *
 * 1. the clause may not be used inside a detail filter;
 * 2. the clause is only supported inside a calculated measure;
 * 3. two data items of the clause on one hierarchy may not project overlapping levels.
 *
 * An unsupported clause throws; a supported one is marked so that the rule runs once.
 */
public final class ValidateForClauseDataItemProjection extends Transformation {

	/** Property to indicate that the transformation is applied to the node. */
	public static final String PROP_APPLIED = "ValidateForClauseDataItemProjectionApplied";

	public ValidateForClauseDataItemProjection() {
		mName = "Validate For Clause Data Item Projection.";
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_FOR_CLAUSE };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// 1179: the category of every detail filter
		if (node.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_DETAIL_FILTER) != null) {
			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppFORInDetailFilter);
		}

		// The nearest calculated member definition must exist and sit on the measures dimension.
		// Otherwise the clause throws.
		MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		IHierarchy calcHierarchy = calcDef == null ? null : calcDef.getHierarchy();
		if (calcHierarchy == null || !calcHierarchy.getDimension().isMeasuresDimension()) {
			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppFOROutsideProjCalcMeas);
		}

		// Each data item projects one hierarchy (checked by ValidateForClauseDataItems); two items
		// on the same hierarchy must cover disjoint level ranges.
		int n = node.getNumberChildren();
		// Every pair is compared once, with j starting past i, so n items take n(n-1)/2 checks.
		for (int i = 0; i < n; i++) {
			AbstractMDXNode first = (AbstractMDXNode) node.getChild(i);
			IHierarchy h = first.getHierarchyInfo().getProjectedHierarchy(0);
			for (int j = i + 1; j < n; j++) {
				AbstractMDXNode second = (AbstractMDXNode) node.getChild(j);
				if (!h.equals(second.getHierarchyInfo().getProjectedHierarchy(0))) {
					continue;
				}
				if (overlap(first.getLevelInfo(), second.getLevelInfo(), h)) {
					throw new XQEOlapUnsupportedQueryException(
							XQEMessageKeys.PLN_InvalidForClauseChildrenLevelsOverlap, h.toString());
				}
			}
		}

		// Marks the node so that passesNodeCondition rejects it on later passes.
		node.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
	}

	/**
	 * True when the level ranges (highest to lowest projected level) the two items project on the
	 * hierarchy have a level in common.
	 */
	private static boolean overlap(MDXLevelInfo a, MDXLevelInfo b, IHierarchy h) {
		ILevel aHigh = a.getHighestProjectedLevel(h);
		ILevel aLow = a.getLowestProjectedLevel(h);
		ILevel bHigh = b.getHighestProjectedLevel(h);
		ILevel bLow = b.getLowestProjectedLevel(h);
		// An item with no projected level on h is treated as not overlapping.
		if (aHigh == null || aLow == null || bHigh == null || bLow == null) {
			return false;
		}
		// The closed index ranges overlap when each starts at or before the other ends. For
		// example, 1..2 and 2..3 share index 2, while 0..1 and 2..3 do not.
		return aHigh.getIndex() <= bLow.getIndex() && bHigh.getIndex() <= aLow.getIndex();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// The identity comparison holds because apply stores the Boolean.TRUE constant.
		if (node.getPropertyValue(PROP_APPLIED) == Boolean.TRUE) {
			traceNodeCondition(false, "The transformation has already been applied to the target node.", trace);
			return false;
		}

		String forType = ((TNodeForClause) node).getForType();
		if (!TNodeForClause.FOR.equals(forType) && !TNodeForClause.FOR_ALL.equals(forType)
				&& !TNodeForClause.FOR_ANY.equals(forType)) {
			traceNodeCondition(false, "The target TNodeForClause node is not of type TNodeForClause.FOR/FOR_ANY/FOR_ALL.", trace);
			return false;
		}

		// This name must match the property ValidateForClauseDataItems sets. Until that rule has
		// run, this one does not fire.
		if (node.getPropertyValue("ValidateForClauseDataItemsApplied") != Boolean.TRUE) {
			traceNodeCondition(false, "ValidateForClauseDataItems has not been applied to the target node.", trace);
			return false;
		}

		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery == null) {
			traceNodeCondition(false, "The target TNodeForClause node is not a descendant of an MDXQuery node.", trace);
			return false;
		}

		traceNodeCondition(true, "The transformation can be applied to the target TNodeForClause node.", trace);
		return true;
	}
}

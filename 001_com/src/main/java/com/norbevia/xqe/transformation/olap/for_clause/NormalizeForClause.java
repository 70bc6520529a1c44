/*
 * Trims a for, forAll or forAny clause node. A child is kept only when its lowest projected level,
 * on the first hierarchy it projects, matches the clause's own lowest projected level on that
 * hierarchy. passesNodeCondition requires that ValidateForClauseDataItems has flagged the node,
 * that an enclosing MDXQuery exists, and that this transformation has not run yet. apply sets
 * PROP_APPLIED, which ProcessForClause checks before it replaces the clause.
 */
package com.norbevia.xqe.transformation.olap.for_clause;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Normalizes TNodeForClause nodes to the context of the query.
 * 
 * Should only be fired after ValidateForClauseDataItems is complete.
 * 
 */
public final class NormalizeForClause extends Transformation {
	public NormalizeForClause() {
		mName = "Normalize For Clause.";

		// Shares pass 13 and node type with ProcessForClause and ProcessForReportClause; their
		// order is enforced by node properties rather than by pass numbers.
		mPassNumbers = new int[] { 13 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_FOR_CLAUSE };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		TNodeForClause tNode = (TNodeForClause) node;
		MDXLevelInfo levelInfo = tNode.getLevelInfo();

		// getNumberChildren is read on every iteration, so the bound shrinks after each detach.
		// For example, with children A, B, C and A mismatched, A is detached, i drops to -1, and B
		// is checked next at index 0.
		for (int i = 0; i < node.getNumberChildren(); i++) {
			AbstractMDXSet child = (AbstractMDXSet) node.getChild(i);
			IHierarchy currHierarchy = child.getHierarchyInfo()
					.getProjectedHierarchy(0);
			MDXLevelInfo currLevelInfo = child.getLevelInfo();

			if (!levelInfo.getLowestProjectedLevel(currHierarchy).equals(
					currLevelInfo.getLowestProjectedLevel(currHierarchy))) {
				// i steps back after a detach, so if later children shift down one place, the
				// child moved into slot i is checked too.
				node.detachChild(i--);
			}
		}

		node.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// Identity comparison works because apply stores Boolean.TRUE itself.
		if (node.getPropertyValue(PROP_APPLIED) == Boolean.TRUE) {
			traceNodeCondition(false,
					"The transformation has already been applied to the target node.",
					trace);
			return false;
		}

		TNodeForClause tNode = (TNodeForClause) node;
		String forType = tNode.getForType();

		if (!forType.equals("for")
				&& !forType.equals("forAll")
				&& !forType.equals("forAny")) {
			traceNodeCondition(false,
					"The target TNodeForClause node is not of type TNodeForClause.FOR/FOR_ANY/FOR_ALL.",
					trace);
			return false;
		}

		// This flag is read by its string name.
		if (tNode.getPropertyValue("ValidateForClauseDataItemsApplied") != Boolean.TRUE) {
			traceNodeCondition(false,
					"ValidateForClauseDataItems has not been applied to the target node.",
					trace);
			return false;
		}

		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		if (mdxQuery == null) {
			traceNodeCondition(false,
					"The target TNodeForClause node is not a descendant of an MDXQuery node.",
					trace);
			return false;
		}

		traceNodeCondition(true,
				"The transformation can be applied to the target TNodeForClause node.",
				trace);
		return true;
	}

	/** Property to indicate that the transformation is applied to the node. */
	public static final String PROP_APPLIED = "NormalizeForClauseApplied";
}

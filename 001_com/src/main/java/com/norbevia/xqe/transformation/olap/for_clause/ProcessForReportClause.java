/*
 * Replaces a forReport clause node, in its parent, with a set that spans the whole report. That
 * set is the cross join of the Members of the lowest referenced level of each projected
 * non-measure hierarchy of the enclosing query, wrapped in a named set. When the query projects
 * only measures, the node is replaced by a set holding the measures hierarchy's current member
 * instead. passesNodeCondition requires forType "forReport" and an enclosing MDXQuery, which apply
 * relies on.
 */
package com.norbevia.xqe.transformation.olap.for_clause;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces a TNodeForClause node of type FOR_REPORT with a set of the members
 * at the lowest referenced level of each non-measure hierarchy of the query.
 */
public final class ProcessForReportClause extends Transformation {
	public ProcessForReportClause() {
		mName = "Process For Report Clause.";

		// Uses the same pass and node type as ProcessForClause; forType decides which of them
		// fires: "forReport" here, and the other three values there.
		mPassNumbers = new int[] { 13 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_FOR_CLAUSE };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();
		MDXQuery mdxQuery = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		MDXLevelInfo levelInfo = mdxQuery.getLevelInfo();
		// These entries follow the order of getProjectedHierarchies, which becomes the order of
		// the cross join.
		List<MDXMembers> mdxMembersExprs = new ArrayList<MDXMembers>();
		for (IHierarchy hierarchy : levelInfo.getHierarchyInfo()
				.getProjectedHierarchies()) {
			if (hierarchy.getDimension().isMeasuresDimension()) {
				continue;
			}
			ILevel level = mdxQuery.getLowestReferencedLevel(hierarchy);
			MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(factory,
					level);
			// Flagged context independent, in the same way ProcessForClause treats hierarchies
			// that the clause does not name.
			mdxMembers.flagContextIndependent();
			mdxMembersExprs.add(mdxMembers);
		}

		// For only measures in the report, we need to build a set of current member.
		if (mdxMembersExprs.size() == 0) {
			IHierarchy hierarchy = mdxQuery.getMeasuresHierarchy();
			IXQEQueryNode currentMeasure = MDXBuilder
					.buildMDXCurrentMemberExpr(factory, hierarchy);
			currentMeasure = MDXBuilder.buildMDXSetExpr(
					factory, (AbstractMDXMember) currentMeasure);
			// Returns early, so no named set is built for the measures-only case.
			node.getParent().exchangeChildNode(node, currentMeasure);
			return;
		}

		IXQEQueryNode forReportSet = null;
		// Builds a left-deep join: with hierarchies H1, H2 and H3 the result is
		// Crossjoin(Crossjoin(M1, M2), M3), and with a single hierarchy it is just M1.
		for (MDXMembers mdxMembers : mdxMembersExprs) {
			if (forReportSet == null) {
				forReportSet = mdxMembers;
			} else {
				IXQEQueryNode mdxCrossjoin = factory
						.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				mdxCrossjoin.addChild(forReportSet);
				mdxCrossjoin.addChild(mdxMembers);
				forReportSet = mdxCrossjoin;
			}
		}

		// The result is always wrapped in a named set, even a single Members expression;
		// ProcessForClause wraps only a cross join.
		MDXNamedSetReference nsRef = MDXBuilder.buildMDXNamedSet(factory,
				mdxQuery, "", (AbstractMDXSet) forReportSet);
		node.getParent().exchangeChildNode(node, nsRef);
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		TNodeForClause tNode = (TNodeForClause) node;
		String forType = tNode.getForType();

		if (!forType.equals("forReport")) {
			traceNodeCondition(false,
					"The target TNodeForClause node is not of type TNodeForClause.FOR_REPORT.",
					trace);
			return false;
		}

		MDXQuery mdxQuery = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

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
}

package com.norbevia.xqe.transformation.olap.for_clause;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXMembers;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces a TNodeForClause node of type FOR/FOR_ALL/FOR_ANY with a set that
 * correlates its break items with the details of the query.
 */
public final class ProcessForClause extends Transformation {
	public ProcessForClause() {
		mName = "Process For Clause.";

		mPassNumbers = new int[] { 13 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_FOR_CLAUSE };
	}

	/**
	 * Replaces the clause with a crossjoin of one correlated set per break item hierarchy, joined
	 * with the members of each other non-measure hierarchy in the query.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();
		MDXQuery mdxQuery = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		MDXLevelInfo queryProjLevelInfo = mdxQuery.getLevelInfo();
		Map<IHierarchy, AbstractMDXSet> correlatedCurrentMemberExprs = new HashMap<IHierarchy, AbstractMDXSet>();
		List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();

		// Process each of the data items.
		// The result will be a set of current members correlated to each of the break items.
		for (int i = 0; i < node.getNumberChildren(); i++) {
			AbstractMDXNode child = (AbstractMDXNode) node.getChild(i);
			MDXLevelInfo breakItemLevelInfo = child.getLevelInfo();
			IHierarchy hierarchy = breakItemLevelInfo.getHierarchyInfo()
					.getProjectedHierarchy(0);
			// The list keeps the children's order for the crossjoin; if two children share a
			// hierarchy, the map keeps only the last set and the list holds that hierarchy twice.
			hierarchies.add(hierarchy);
			ILevel lowestBreakItemLevel = breakItemLevelInfo
					.getLowestProjectedLevel(hierarchy);
			ILevel queryLowestReferencedLevel = mdxQuery
					.getLowestReferencedLevel(hierarchy);

			MDXCurrentMember mdxCurrentMember = MDXBuilder
					.buildMDXCurrentMemberExpr(factory, hierarchy);
			AbstractMDXSet correlatedSet = null;

			// If not unbalanced hierarchy and the break item is at the query's lowest
			// referenced level, use the CurrentMember function to correlate the break item with the details.
			if (!hierarchy.isUnbalanced()
					&& lowestBreakItemLevel
							.compareTo(queryLowestReferencedLevel) == 0) {
				correlatedSet = MDXBuilder.buildMDXSetExpr(factory,
						mdxCurrentMember);
			}
			// Otherwise, select the leaf descendants of the break item's ancestor
			// down to the query's lowest referenced level.
			else {
				AbstractMDXMember mdxAncestor = MDXBuilder
						.buildMDXAncestorExpr(factory, mdxCurrentMember,
								lowestBreakItemLevel);
				correlatedSet = MDXBuilder.generateLeafDescendantsToLevel(
						factory, mdxQuery, mdxAncestor,
						queryLowestReferencedLevel);
				// Flag the nested set expression so that invalid tuples are not removed from it.
				correlatedSet
						.getChild(0)
						.setPropertyValue(
								"RemoveInvalidTuplesFromNestedSetExpression",
								"applied");
			}
			correlatedCurrentMemberExprs.put(hierarchy, correlatedSet);
			// Flag the correlated set itself the same way.
			correlatedSet
					.setPropertyValue(
							"RemoveInvalidTuplesFromNestedSetExpression",
							"applied");
		}

		// Now correlate the break items from different hierarchies.
		IXQEQueryNode resultSet = null;
		for (IHierarchy hierarchy : hierarchies) {
			IXQEQueryNode set = correlatedCurrentMemberExprs.get(hierarchy);
			if (resultSet == null) {
				// Crossjoins nest to the left, so hierarchies A, B, C give Crossjoin(Crossjoin(A,
				// B), C).
				resultSet = set;
			} else {
				IXQEQueryNode mdxCrossjoin = factory
						.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				mdxCrossjoin.addChild(resultSet);
				mdxCrossjoin.addChild(set);
				resultSet = mdxCrossjoin;
			}
		}

		IXQEQueryNode contextIndependentSet = null;
		// Find those hierarchies that are in the query projected level info but not in the TNode.
		for (IHierarchy hierarchy : queryProjLevelInfo.getHierarchyInfo()
				.getProjectedHierarchies()) {
			if (!hierarchies.contains(hierarchy)
					&& !hierarchy.getDimension().isMeasuresDimension()) {
				ILevel lowestRefLevel = mdxQuery
						.getLowestReferencedLevel(hierarchy);

				MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(
						factory, lowestRefLevel);
				mdxMembers.flagContextIndependent();

				if (contextIndependentSet == null) {
					contextIndependentSet = mdxMembers;
				} else {
					IXQEQueryNode mdxCrossjoin = factory
							.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
					mdxCrossjoin.addChild(contextIndependentSet);
					mdxCrossjoin.addChild(mdxMembers);
					contextIndependentSet = mdxCrossjoin;
				}
			}
		}

		if (contextIndependentSet != null) {
			// Only a crossjoin is wrapped in a named set; a single Members expression is used as
			// it is.
			if (contextIndependentSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
				contextIndependentSet = MDXBuilder
						.buildMDXNamedSet(factory, mdxQuery, "",
								(AbstractMDXSet) contextIndependentSet);
			}

			// With no children, the result is only the context-independent set; if both parts are
			// null, the clause is swapped for null.
			if (resultSet == null) {
				resultSet = contextIndependentSet;
			} else {
				IXQEQueryNode mdxCrossjoin = factory
						.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				mdxCrossjoin.addChild(resultSet);
				mdxCrossjoin.addChild(contextIndependentSet);
				resultSet = mdxCrossjoin;
			}
		}

		node.getParent().exchangeChildNode(node, resultSet);
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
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

		// NormalizeForClause must have pruned the children first; the lowest-level check is left
		// to it.
		if (node
				.getPropertyValue(NormalizeForClause.PROP_APPLIED) != Boolean.TRUE) {
			traceNodeCondition(false,
					"NormalizeForClause has not been applied to the target node.",
					trace);
			return false;
		}

		traceNodeCondition(true,
				"The transformation can be applied to the target TNodeForClause node.",
				trace);
		return true;
	}
}

/*
 * Merges duplicate calculated member definitions for future-period calculated members referenced
 * in a forecast node's historical set. For each such reference, every other definition in the
 * enclosing MDX query that has an equal V5 parsed node id and the identical hierarchy object is
 * handled the same way. Its references are rebound to the reference's definition, it is detached,
 * and the surviving definition takes the lowest solve order among them. passesNodeCondition runs
 * the same matching without changing anything and passes as soon as one duplicate is found. apply
 * then does the merging in pass 4.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXForecast;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Forecast;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Consolidates duplicate future-period calculated member definitions that are
 * referenced in the historical set of a forecast: references are rebound to a
 * single definition which keeps the lowest solve order.
 */
public class ConsolidateCalcMemberDefinitions extends Transformation {

	public ConsolidateCalcMemberDefinitions() {
		mName = "Consolidate calculated member definitions.";

		mPassNumbers = new int[] { 4 };

		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {

		// The historical set is found by the position of Forecast's HISTORICAL_SET parameter among
		// the node's children.
		IXQEQueryNode withinSetChild = node
				.getChild(Forecast.Parameter.HISTORICAL_SET.ordinal());
		IXQEQueryNode[] calcRefs = withinSetChild.getDescendantsOfType(
				OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		for (IXQEQueryNode calcRef : calcRefs) {

			// Only references whose definition is a future-period calculated member are merged;
			// all others are left alone.
			if (!calcMemberAllowsConsolidation((MDXCalculatedMemberReference) calcRef)) {
				continue;
			}

			IXQEQueryNode[] cmDefs = mdxQuery.getCalcMemberDefinitions();

			MDXCalculatedMemberDefinition thisDef = ((MDXCalculatedMemberReference) calcRef)
					.getDefinition();

			// Starts from this definition's own solve order. For example, with its own order 5 and
			// duplicates at 3 and 7, the loop ends at 3, which is written back after the scan.
			int lowestSolveOrder = thisDef.getSolveOrder();
			for (int i = 0; i < cmDefs.length; i++) {

				MDXCalculatedMemberDefinition compareDef = ((MDXCalculatedMemberDefinition) cmDefs[i]);
				// Skips the definition itself, which would otherwise rebind to itself and be
				// detached.
				if (thisDef == compareDef) {
					continue;
				}

				// same parsed node, same hierarchy
				if (thisDef.getV5ParsedNodeId().equals(
						compareDef.getV5ParsedNodeId())
						&& thisDef.getHierarchy() == compareDef.getHierarchy()) {

					// The duplicate's references are moved to thisDef before the duplicate is
					// detached, so they do not keep pointing at the removed definition.
					List<MDXCalculatedMemberReference> cmRefs = compareDef
							.getCalcMemberRefs();
					for (int j = 0; j < cmRefs.size(); j++) {
						MDXCalculatedMemberReference cmRef = cmRefs.get(j);
						cmRef.bind(thisDef);
					}
					if (lowestSolveOrder > compareDef.getSolveOrder()) {
						lowestSolveOrder = compareDef.getSolveOrder();
					}
					compareDef.detach();
				}
			}
			thisDef.setSolveOrder(lowestSolveOrder);
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

		XQETrace trace = env.getTrace();

		// Validates the node's children before the historical set is read from them by position.
		node.throwOnInvalidChildCategories();

		boolean hasCalcMembersToConsolidate = false;

		IXQEQueryNode withinSetChild = node
				.getChild(Forecast.Parameter.HISTORICAL_SET.ordinal());
		IXQEQueryNode[] calcRefs = withinSetChild.getDescendantsOfType(
				OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		for (IXQEQueryNode calcRef : calcRefs) {

			if (!calcMemberAllowsConsolidation((MDXCalculatedMemberReference) calcRef)) {

				continue;
			}

			IXQEQueryNode[] cmDefs = mdxQuery.getCalcMemberDefinitions();
			MDXCalculatedMemberDefinition thisDef = ((MDXCalculatedMemberReference) calcRef)
					.getDefinition();
			for (int i = 0; i < cmDefs.length; i++) {

				MDXCalculatedMemberDefinition compareDef = ((MDXCalculatedMemberDefinition) cmDefs[i]);

				if (thisDef == compareDef) {
					continue;
				}

				// same parsed node, same hierarchy
				if (thisDef.getV5ParsedNodeId().equals(
						compareDef.getV5ParsedNodeId())
						&& thisDef.getHierarchy() == compareDef.getHierarchy()) {
					// One match is enough for apply to run, so both loops stop here.
					hasCalcMembersToConsolidate = true;
					break;
				}
			}
			if (hasCalcMembersToConsolidate) {
				break;
			}
		}
		if (!hasCalcMembersToConsolidate) {

			traceNodeCondition(false, "No calculated members to consolidate.",
					trace);

			return false;

		} else {

			traceNodeCondition(true,
					"Calculated members to consolidate are found.", trace);

			return true;

		}

	}

	private boolean calcMemberAllowsConsolidation(MDXCalculatedMemberReference calcRef) {

		return CogMDXForecast.isFuturePeriodCalcMember(calcRef.getDefinition());

	}

}

package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.transformation.olap.util.CollectMeasuresIntersectingWithProjCalcUtil;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class IntersectingWDSUtil {

	public static List<MDXCalculatedMemberReference> getSimpleProjectedLowerSOWDSCalcsOnOtherEdge(
			MDXCalculatedMemberReference aCalc) {
		// Check type 1 selects simple within-detail calcs and 2 selects the complex ones handled
		// by the error decoration.
		return getProjectedLowerSOWDSCalcsOnOtherEdge(aCalc, 1);
	}

	public static List<MDXCalculatedMemberReference> getUnsupportedProjectedLowerSOWDSCalcsOnOtherEdge(
			MDXCalculatedMemberReference aCalc) {
		return getProjectedLowerSOWDSCalcsOnOtherEdge(aCalc,
				2);
	}

	private static List<MDXCalculatedMemberReference> getProjectedLowerSOWDSCalcsOnOtherEdge(
			MDXCalculatedMemberReference aCalc, int checkType) {
		List<IXQEQueryNode> wdsCalcs = new ArrayList<IXQEQueryNode>();
		MDXEdge mdxEdge = (MDXEdge) aCalc.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if (mdxEdge != null) {
			MDXQuery mdxQuery = (MDXQuery)mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			if (mdxQuery != null) {
				IXQEQueryNode[] edges = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_EDGE, false);
				for (int i = 0; i < edges.length; i++) {
					MDXEdge otherEdge = (MDXEdge) edges[i];
					// The calc's own edge is skipped, so only calcs on other edges can intersect
					// with it.
					if (otherEdge != mdxEdge) {
						NodeCondition checkLowerSOWDS = new CheckLowerSOWDS(aCalc, otherEdge, checkType);
						int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
						checkLowerSOWDS.setNodeTypes(nodeTypes);
						// All matches accumulate in one list across edges, in edge order; an empty
						// list is returned when the calc has no edge or query.
						otherEdge.getDescendantsForCondition(wdsCalcs, checkLowerSOWDS, false);
					}
				}
			}
		}
		return CollectionCast.downcast(wdsCalcs, IXQEQueryNode.class,
				MDXCalculatedMemberReference.class);
	}

	public static boolean isWithinDetailCalc(MDXCalculatedMemberReference theCalcRef) {
		return (CheckLowerSOWDS.isSimpleWithinDetailCalc(theCalcRef) || CheckLowerSOWDS.isComplexWithinDetailCalc(theCalcRef));
	}

	/**
	 * Filter the list of intersecting within detail calculated members so only the members that need to be merged
	 * are returned. The members that need to be merged are those that are not alternate measures and either do not
	 * compute the same associative summary type as the current calculation, or have a detail calculation with a
	 * solve order between theirs and the current calculation's.
	 * @param aCalcRef the current calculated member
	 * @param aIntWDSCalcs the intersecting within detail calculated members
	 * @return the intersecting calculated members that need to be merged
	 */
	public static List<MDXCalculatedMemberReference> filterCalcsThatRequireMerging(MDXCalculatedMemberReference aCalcRef,
			List<MDXCalculatedMemberReference> aIntWDSCalcs) {
		MDXQuery query = (MDXQuery) aCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		List<MDXCalculatedMemberReference> mergeRequired = new ArrayList<MDXCalculatedMemberReference>();
		IXQEQueryNode[] cmRefs = query.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		Set<MDXCalculatedMemberDefinition> definitions = new HashSet<MDXCalculatedMemberDefinition>();
		for (int i = 0; i < cmRefs.length; i++) {
			MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference)cmRefs[i];
			CogMDXGroup group = (CogMDXGroup)ref.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
			// A group with no detail property counts as detail, just like "true"; report summaries
			// are left out so they cannot force a merge by solve order.
			if (group != null && 
					(group.getDetailProperty() == null || group.getDetailProperty().equals("true")) &&
					!ref.isReportSummary()) {
				definitions.add(ref.getDefinition());
			}
		}
		List<IXQEQueryNode> funcs = aCalcRef.getDefinition().getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION, false);
		List<AbstractMDXNumericValueFunction> summaries = new ArrayList<AbstractMDXNumericValueFunction>();
		for (int i = 0; i < funcs.size(); i++) {
			AbstractMDXNumericValueFunction valueFunc = (AbstractMDXNumericValueFunction)funcs.get(i);
			// Only within-detail functions of the current calc are compared against the
			// intersecting calc's summary type.
			if (valueFunc.isWithinDetailCalc()) {
				summaries.add(valueFunc);
			}
		}
		for (MDXCalculatedMemberReference intRef : aIntWDSCalcs) {
			if (requiresMerging(aCalcRef, summaries, intRef, definitions, query)) {
				mergeRequired.add(intRef);
			}
		}
		return mergeRequired;
	}

	/**
	 * Check if an intersecting lower solve order summary needs to be merged with the current summary. 
	 * A summary is merged if it is not an alternate measure and either
	 * 1. it does not compute the same associative summary type as the current calc, or
	 * 2. a detail calculation has a solve order between the current calc and the intersecting calc
	 * @param aCalcRef The current calculated member
	 * @param aValueFunctions The within detail value functions in the current calculation
	 * @param intRef	The intersecting lower solve order calculation
	 * @param calcDefs The definitions of all detail calculations in the query that are not report summaries
	 * @param query The query in which the calculations are found
	 * @return whether the intersecting summary needs to be merged with the current summary
	 */
	private static boolean requiresMerging(MDXCalculatedMemberReference aCalcRef,
			List<AbstractMDXNumericValueFunction> aValueFunctions,
			MDXCalculatedMemberReference intRef, Set<MDXCalculatedMemberDefinition> calcDefs, MDXQuery query) {

		if (intRef.isAlternateMeasureRef()) {
			return false;
		}
		// The intersecting calc's definition is assumed to have a numeric value function as its
		// first child; any other node fails this cast.
		AbstractMDXNumericValueFunction intValueFunc = (AbstractMDXNumericValueFunction) intRef.getDefinition().getChild(0);
		MDXSummaryFunctionTypeEnum intSummaryType = getAssociativeSummaryFunctionType(intValueFunc, intRef, query);
		if (intSummaryType == null) {
			return true;
		}
		for (AbstractMDXNumericValueFunction function : aValueFunctions) {
			MDXSummaryFunctionTypeEnum summaryType = getAssociativeSummaryFunctionType(function, aCalcRef, query);
			// every value function must compute the same associative summary type
			if (summaryType == null || intSummaryType != summaryType) {
				return true;
			}
		}

		int intRefSO = intRef.getDefinition().getSolveOrder();
		int calcRefSO = aCalcRef.getDefinition().getSolveOrder();

		// if another detail calc has a solve order in between, the summaries are merged
		for (MDXCalculatedMemberDefinition calcDef : calcDefs) {
			int solveOrder = calcDef.getSolveOrder();
			// Both strict comparisons make the check symmetric and exclude the two calcs
			// themselves. Example: solve orders 2 and 10 with another detail calc at 5 force a
			// merge; one at 2 or 10 does not.
			if ((intRefSO < solveOrder && solveOrder < calcRefSO)
					|| (intRefSO > solveOrder && solveOrder > calcRefSO)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the associative summary function type of a calculation
	 * Return null if the calculation does not contain an associative summary function type 
	 * or computes different associative summary types
	 * @param valueFunc the value function in the calculation
	 * @param calc the calculation we are getting the summary function from
	 * @param mdxQuery the query in which the calculation is found
	 * @return the summary type of the associative summary function in the calculation
	 * or null if not found
	 */
	private static MDXSummaryFunctionTypeEnum getAssociativeSummaryFunctionType(AbstractMDXNumericValueFunction valueFunc,
			MDXCalculatedMemberReference calc, MDXQuery mdxQuery) {
		if (valueFunc.isAssociativeSummaryFunction()) {
			return ((MDXSummaryFunction) valueFunc).getSummaryType();
		} else if (valueFunc.getType() == OLAPNodeTypeEnum.COGMDX_AGGREGATE) {
			// Aggregate is resolved to a concrete summary type only for these data source types;
			// for any other source it is treated as non-associative.
			if (!mdxQuery.getDataSourceType().equals("BW") &&
					!mdxQuery.getDataSourceType().equals("EB") &&
					!mdxQuery.getDataSourceType().equals("DO") &&
					!mdxQuery.getDataSourceType().equals("TM") &&
					!mdxQuery.getDataSourceType().equals("TMR")) {
				return null;
			}
			
			CogMDXAggregate cogMDXAggregate = (CogMDXAggregate) valueFunc;
			if (cogMDXAggregate.getSummaryType() != MDXSummaryFunctionTypeEnum.AGGREGATE) {
				return null;
			}

			Set<AbstractMDXMember> intersectingMeasures = cogMDXAggregate.getIntersectingMeasures();

			// An empty set falls back to the measures found intersecting the projected calc; if
			// that is also empty, null is returned below.
			if (intersectingMeasures.isEmpty()) {
				// if intersecting measures in aggregate not set, collect members it intersects with
				intersectingMeasures = CollectMeasuresIntersectingWithProjCalcUtil.collectMeasuresIntersectingWithProjCalc(
						calc.getDefinition(), mdxQuery);
			} 

			MDXSummaryFunctionTypeEnum summaryType = null;
			for (AbstractMDXMember currMeasure : intersectingMeasures) {
				// Measures with no parent are skipped and do not affect the result.
				if (currMeasure.getParent() == null) {
					continue;
				}
				if (currMeasure.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
					V5RollupAggregateEnum rollupAggregateType = currMeasure.getRollupAggregate();
					MDXSummaryFunctionTypeEnum sType = MDXSummaryFunctionTypeEnum
							.convertRollupAggregateToMDXSummaryFunctionType(rollupAggregateType);
					boolean isAssociativeSummary = MDXSummaryFunction.isAssociativeSummaryFunction(sType);
					if (!isAssociativeSummary) {
						return null;
					} else if (summaryType == null) {
						summaryType = sType;
					} else if (summaryType != sType) {
						// Measures with different associative rollups give no single summary type,
						// so the aggregate is treated as non-associative. Example: a sum and a max
						// measure return null, two sums return sum.
						return null;
					}
				} else {
					return null;
				}
			}
			return summaryType;
		}
		return null;
	}
}

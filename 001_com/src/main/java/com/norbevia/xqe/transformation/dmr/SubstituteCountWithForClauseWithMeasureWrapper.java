/*
 * Rewrites a COUNT summary that has a FOR clause, in a DMR query, into a reference to the first
 * measure found in the COUNT's argument, with that measure's aggregate set to total.
 * passesNodeCondition screens the node by query kind, child count, FOR clause, COUNT subtype,
 * presence of a measure and whether it sits in a post-auto-aggregation detail filter. apply then
 * repeats the measure search and swaps the node. Both use getFirstMeasure, so they pick the same
 * measure as long as the subtree is unchanged between the two calls.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Substitute a query to calculate Count with a For clause with a query that returns it's wrapped measure.
 */
public class SubstituteCountWithForClauseWithMeasureWrapper extends Transformation
{

	/**
	 * Registers the rewrite for pass 6, on value summary function nodes only.
	 */
	public SubstituteCountWithForClauseWithMeasureWrapper()
	{
		mName = "Substitute Count With For Clause with Measure Wrapper.";

		// Pass number.
		mPassNumbers = new int[] { 6 };

		// Type of node associated with this transformation.
		mTypes = new int[] {
				V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };

	}

	/**
	 * Replace the COUNT function with its first measure, aggregated as total.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQEQueryNode expression = node.getChild(0);
		// Relies on passesNodeCondition having found a measure, because a null here would stop at
		// the getMetadata call below; the search is repeated rather than cached.
		V5BoundModelIdentifier measure = (V5BoundModelIdentifier) getFirstMeasure(expression);
		MeasureWrapper refMeasure = (MeasureWrapper) measure.getMetadata();

    // A shared measure is copied first, so the total aggregate reaches this reference only and
    // not every other reference to that measure.
    if (refMeasure.isReUseable())
    {
      CubeWrapper cube = DMRUtilities.findCubeWrapper(node, environment, false);
      // The copy is marked non-reusable and bound to this identifier, so on a later visit
      // isReUseable is false and no second copy is made.
      refMeasure = cube.createMeasureWrapper(refMeasure);
      refMeasure.setReUseable(false);
      measure.setMetadata(refMeasure);
    }
    // The aggregate goes on whichever wrapper is bound now: the private copy, or a wrapper that
    // was already non-reusable.
    refMeasure.setV5AggregateAttribute("total");

    // Replace the COUNT function node with the measure, in the slot the COUNT held
    node.exchange(measure);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		V5Query v5QueryNode = DMRUtilities.findQuery(node);
		
		if (! v5QueryNode.isDMR())
		{
			traceNodeCondition(false, "Query is not DMR." , trace);
			return false;
		}
		// Exactly two children are expected, the counted expression and the FOR clause; any other
		// COUNT is left alone.
		if (node.getNumberChildren() != 2)
		{
			traceNodeCondition(false, "The target V5ValueSummaryFunction node does not have two child nodes." , trace);
			return false;
		}
		if (node.getChild(1).getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)
		{
			traceNodeCondition(false, "The second child of the target V5ValueSummaryFunction node is not a FOR-clause node." , trace);
			return false;
		}
		if (((V5ValueSummaryFunction) node).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_COUNT)
		{
			traceNodeCondition(false, "The type of the V5ValueSummaryFunction is not COUNT." , trace);
			return false;
		}

		IXQEQueryNode expression = node.getChild(0);
		V5BoundModelIdentifier measure = (V5BoundModelIdentifier) getFirstMeasure(expression);
    if (measure == null)
    {
			traceNodeCondition(false, "The first parametr of COUNT needs to contain a measure.", trace);
      return false;
    }

    // Only a detail filter flagged post-auto-aggregation blocks the rewrite; an unflagged filter,
    // or no filter ancestor at all, lets it through.
    IXQEQueryNode filter = node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
		if ( filter != null )
		{
			if (((V5DetailFilter)filter).getPostAutoAggregation())
			{
				traceNodeCondition(false, "The expression should not be pushed in PAA filter.", trace);
				return false;
			}
		}

		traceNodeCondition(true, "The count with FOR can be replaced with its wrapped measure.", trace);
		return true;
	}


	private IXQEQueryNode getFirstMeasure(IXQEQueryNode expression)
	{
		// Bound identifiers are scanned in the order getDescendantsOfTypeOrdered gives, and the
		// first whose isMeasure is true wins; for an argument holding a level identifier and then
		// a measure identifier, the measure is returned. Null means none was found.
		List<IXQEQueryNode> modelIds = expression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode modelId:modelIds)
		{
			V5BoundModelIdentifier id = (V5BoundModelIdentifier) modelId;
			if ( id.isMeasure() )
			{
				return id;
			}
		}
		return null;
	}
}

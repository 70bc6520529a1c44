/*
 * Turns a query's request for null suppression into an explicit detail filter on the cube. For
 * each distinct base measure of the MDX query it builds not(isNull(measure)), ORs these together
 * and attaches the result as a pre-auto-aggregation detail filter to the cube wrapper of the
 * query's FROM clause. passesNodeCondition allows this once per query, guarded by a property that
 * apply sets at its end, and only when the query asks for this kind of null suppression.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppress Nulls with a pre auto aggregation measure detail filter.
 */
public class SuppressNullsWithPreAutoAggregationMeasureDetailFilter extends Transformation
{
	/** Query property to hold the fact this transformation has been applied */
	private static final String TRANSFORMATION_APPLIED = "SuppressNullsWithPreAutoAggregationMeasureDetailFilterApplied";

	public SuppressNullsWithPreAutoAggregationMeasureDetailFilter()
	{
		mName = "Convert Analysis Studio Suppress Nulls to pre aggregate measure detail filter.";

		// Runs in pass 0, on MDX query nodes only.
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		MDXQuery mdxQuery = (MDXQuery)node;

		// Find all measures in the Query.
		List<BaseMember> measures = new ArrayList<BaseMember>();
		// Measures collected more than once are reduced with isSameExpression, keeping the first
		// occurrence, so no measure's predicate appears twice in the filter.
		List<BaseMember> members = mdxQuery.collectBaseMeasures();
		for (BaseMember aMeasure : members)
		{
			// Check for duplicates.
			boolean isDuplicate = false;
			for (IXQEQueryNode measure : measures)
			{
				if (aMeasure.isSameExpression(measure, false))
				{
					isDuplicate = true;
					break;
				}
			}

			// If not a duplicate, add it to the list.
			if (!isDuplicate)
			{
				measures.add(aMeasure);
			}
		}
		
		// Build the filter.
		IXQEQueryNode filterExpr = null;
		for (BaseMember measure : measures)
		{
			// The member's expression property is preferred and its unique ID is the fallback;
			// either one is then reduced by extractExpressionFromModelString before it becomes the
			// identifier text.
			String expr = (String)measure.getMember().getProperty("expression");
			if (expr == null)
			{
				expr = measure.getMember().getUniqueID();
			}
			expr = MetadataUtil.extractExpressionFromModelString(expr, environment);
			V5MultiPartIdentifier v5Identifier = (V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
			v5Identifier.setIdentifier(expr);
			V5LogicalExpression notExpr = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			notExpr.setSubType(V5LogicalExpression.SUBTYPE_NOT);
			IXQEQueryNode isNull = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
			isNull.addChild(v5Identifier);
			notExpr.addChild(isNull);

			// The OR tree grows left-deep: with measures A, B and C the result is or(or(not isNull
			// A, not isNull B), not isNull C), so a row passes when any one measure is non-null.
			if (filterExpr == null)
			{
				filterExpr = notExpr;
			}
			else
			{
				V5LogicalExpression or = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
				or.setSubType(V5LogicalExpression.SUBTYPE_OR);
				or.addChild(filterExpr);
				or.addChild(notExpr);
				filterExpr = or;
			}
		}
		
		// Build the detail filter.
		if (filterExpr != null)
		{
			// Reached only when at least one measure was found; with none, nothing is attached,
			// yet the query is still marked as applied below.
			CogMDXDetailFilter detailFilter = (CogMDXDetailFilter)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
			detailFilter.setPostAutoAggregation(false);
			detailFilter.addChild(filterExpr);
			// Assumes the FROM clause's cube is already a CubeWrapper at this point, since it is
			// cast without a check.
			CubeWrapper cubeWrapper = (CubeWrapper)mdxQuery.getMDXFrom().getCube();
			cubeWrapper.addDetailFilter(detailFilter);
		}
		
		// finally mark query with property to indicate this transformation was applied
		mdxQuery.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		
		MDXQuery mdxQuery = (MDXQuery)node;
		
		// Make sure we haven't already done this
		if (mdxQuery.getPropertyValue(TRANSFORMATION_APPLIED) != null)
		{
			// The marker set at the end of apply stops a second run, which would otherwise attach
			// another copy of the same filter.
			traceQueryCondition(false, "Suppress nulls with Pre Auto Aggregation measure detail filter has been applied to the query.", trace);
			return false;
		}
		
		if (mdxQuery.isSuppressNullsWithPreAutoAggregationMeasureDetailFiler())
		{
			traceQueryCondition(true, "The query requires null suppression with automatically generated pre auto aggregation measure detail filter.", trace);
			return true;
		}
		else
		{
			traceQueryCondition(false, "The query does not require pre auto aggregation measure detail filter for null suppression.", trace);
			return false;
		}
	}
}

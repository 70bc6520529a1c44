package com.norbevia.xqe.transformation.v5tocogmdx.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * Recognize report summary - coerce a metric to report summary.
 * <br />
 *
 *  Replace:
 *
 *  <code>SELECT {Sum([Brand].&#91;Unspecified brand&#93;,within set [MySet])} ON COLUMNS, [Brand].&#91;Unspecified brand&#93; ON ROWS FROM [GoSalesDW].sort</code>
 *
 * With the summary logic:
 *
 * <code>SELECT {
 * 		&#91;Brand summary&#93; => Sum([Brand].&#91;Unspecified brand&#93;,within set [MySet]),
 * 		&#91;Product line summary&#93; => Sum(([Product line].&#91;Unspecified brand&#93; * [Brand].&#91;Unspecified brand&#93;), within set [ProductLineMySet]) 	*
 *	 } ON COLUMNS,
 *	 [Brand].&#91;Unspecified brand&#93; ON ROWS FROM [GoSalesDW].sort</code>
 * <br /><br />
 *
 * <b>START with:</b><br />
 * <pre>
 *   b. Calculation W/Total – Not in Detail
 * 	•If you have a query such as one containing "SELECT {Sum([Off-Line Sales],(within set {[MySet]} ) )} ON 0,
 * 		[Region] ON 1
 * 		FROM [GoSales].sort, the model contains a calculation named Off-Line Sales, Off-Line Sales is not in Detail,
 * 		and has a projected axis, of which Off-Line Sales is not a part, then within set can coerce the calculation
 * 		to Report Summary so the calculation appears in total.
 * </pre>
 *
 */
public final class CoerceNonDetailCalculationToReportSummary extends AbstractCoerceWithinSetToReportSummary
{
	public CoerceNonDetailCalculationToReportSummary()
	{
		//
		// Set the transformation properties.
		//
		mName = "Coerce non detail calculation to report summary.";

		// Transformation requires result nodes starting at phase 4.
		mPassNumbers = new int[]{ 4 };
		//
		// Set the ast types (V5MemberSummaryFunction).
		//
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN };
	}

	/**
	 * Apply the transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env
		)
	{
		super.apply(node,env);
	}

	/**
	* Run the query tests on the node.
	* @param node
	* A reference to the V5MemberSummaryFunction
	*/
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env
		)
	{
		XQETrace trace = env.getTrace();
		boolean status = true;
		status = queryCondition(node,env);
		if (!status){ return status;}

		// Non-detail is required here in addition to the shared checks, so an automatically set
		// detail flag does not let the node through.
		status = ! ((V5ValueSet)V5ToCogMDXUtilities.getParentOverSet(node.getParent())).isReportDetail();
		if (!status)
		{
			traceQueryCondition(status, "Value set is a report detail.", trace);
			return status;
		}
		traceQueryCondition(status, "Node is a summary function (not flagged as a report summary yet) within a member function and a value set.", trace);
		return status;
	}

	/**
	* Run the node tests passing the node from the result nodes
	* @param node
	* A reference to the V5MemberSummaryFunction
	*/
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		boolean status = nodeCondition(node,env);
		if (!status){ return status;}
		traceNodeCondition(status, "This expression is projected as a sibling to the set it aggregates.", trace);
		return status;
	}

	/**
	 *
	 * @param parentValueSet The {@link V5ValueSet} passed to the transformation.
	 * @return The identified sibling of the {@link V5ValueSet} parameter.
	 */
	@Override
	protected V5ValueSet getSiblingProjectingAggregationSet(V5ValueSet parentValueSet)
	{
		// A report summary is only coerced when a non-detail calculation has a detail sibling that
		// projects the same aggregation set, and this method supplies that sibling.
		return getDetailSiblingBaseSet(parentValueSet);
	}
}

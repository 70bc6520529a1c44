package com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Update rsapi data type to integer and usage to fact for a count summary in a list report.
 *                                
 *                               CogMDXReportSummaryExpr
 *                                             |
 *                                       <aggregateExp>
 *                                <measure with a count rollup>
 *                                            or
 *                                         CogMDXCount
 */
public final class UpdateRSAPIDataTypeForListCountSummary extends Transformation
{
	/**
	 * Property key marking that the update has been applied to a node.
	 */
	static public final String RSAPI_DATA_TYPE_AND_USAGE_UPDATED = "rsapiDataTypeAndUsageUpdated"; //$NON-NLS-1$

	/**
	 * Constructor for the transformation.
	 */
	public UpdateRSAPIDataTypeForListCountSummary()
	{
		mName = "Update RSAPI expression usage to fact for list report count summary."; //$NON-NLS-1$
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR };
	}

	/**
	 * Update rsapi data type to integer for count summary.
	 *
	 * @param node the node to be updated.
	 * @param environment the planning environment
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		CogMDXReportSummaryExpr summaryExpr = (CogMDXReportSummaryExpr) node;
		// The ancestor of category 1080 is the summary that owns the RSAPI item for this
		// expression.
		CogMDXReportSummary summary = (CogMDXReportSummary) summaryExpr.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		RSAPIDataItem rsapiDataItem = summary.getRSAPIDataItem(summaryExpr);
		// Here rsapiDataItem is assumed non-null, because passesQueryCondition rejects a null
		// item.
		rsapiDataItem.setDataType(IntegerType.INTEGERTYPE);
		rsapiDataItem.setUsage(RSAPIUsage.FACT);

		//Mark to just apply once
		node.setPropertyValue(RSAPI_DATA_TYPE_AND_USAGE_UPDATED, "true"); //$NON-NLS-1$
	}

	/** 
	 * 	Check if the query is for count summary. And in list report scenario. 
	 *
	 * @param node  the node to be updated.
	 * @param environment the planning environment
	 * @return true if the node pass query condition.
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		if (node.getPropertyValue(RSAPI_DATA_TYPE_AND_USAGE_UPDATED) != null)
		{
			traceQueryCondition(false, "The transformation already applied.", trace); //$NON-NLS-1$
			return false;
		}

		// Child 0 is type 1012 or 1087 to pass. With 1012, the rollup check runs only when it has
		// exactly two children.
		IXQEQueryNode aggrExp = node.getChild(0); // aggregate expression will be 1st child.

		if (aggrExp.getType() == OLAPNodeTypeEnum.COGMDX_AGGREGATE)
		{
			// A 1012 node with any other child count passes through without a rollup check.
			if (aggrExp.getNumberChildren() == 2)
			{
				// check if the underlying measure's rollup is either COUNT or COUNT_DISTINCT
				V5RollupAggregateEnum rollupAggregate = ((AbstractMDXNode) aggrExp.getChild(1)).getRollupAggregate();
				if (rollupAggregate != V5RollupAggregateEnum.COUNT && rollupAggregate != V5RollupAggregateEnum.COUNT_DISTINCT)
				{
					traceQueryCondition(false, "The summary is not about something that will resolve count(distinct).", trace);
					return false;
				}
			}
		}
		else if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_COUNT)
		{
			traceQueryCondition(false, "The summary is not about count.", trace); //$NON-NLS-1$
			return false;
		}

		CogMDXReportSummaryExpr summaryExpr = (CogMDXReportSummaryExpr) node;
		CogMDXReportSummary summary = (CogMDXReportSummary) summaryExpr.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		RSAPIDataItem rsapiDataItem = summary.getRSAPIDataItem(summaryExpr);
		if (rsapiDataItem == null)
		{
			traceQueryCondition(false, "The related RSAPI data item is missing.", trace); //$NON-NLS-1$
			return false;
		}
		// The transformation is skipped when the item already has FACT usage with integer type.
		if (rsapiDataItem.getUsage() == RSAPIUsage.FACT && rsapiDataItem.getDataType() == IntegerType.INTEGERTYPE)
		{
			traceQueryCondition(false, "The related RSAPI usage already set has fact of integer data type.", trace); //$NON-NLS-1$
			return false;
		}
		// The cast assumes an ancestor of type 1002 exists. If there were none, calling
		// isListReport would throw.
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (!mdxQuery.isListReport())
		{
			traceQueryCondition(false, "It is not a list report, but an crosstab.", trace); //$NON-NLS-1$
			return false;
		}

		traceQueryCondition(true, "The RSAPI usage and data type need to be updated for this count summary.", trace); //$NON-NLS-1$
		return true;
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Update rsapi data type to double and usage to fact for the data item referenced by a report summary
 * expression, when applicable.
 */
public final class UpdateRSAPIDataTypeForReportSummary extends Transformation
{
	/**
	 * Property key marking that the update has been applied to a node.
	 */
	static public final String REPORTSUMMARY_DATATYPE_UPDATED = "reportSummaryDataTypeUpdated";   //$NON-NLS-1$

	/**
	 * Constructor for the transformation.
	 */
	public UpdateRSAPIDataTypeForReportSummary()
	{
		mName = "Update the CogMDX Report Summary Expression RSAPI data type to fact/double when set to identifier."; //$NON-NLS-1$
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR };
	}

	/**
	 * Update rsapi data type to double and usage to fact for the report summary.
	 *
	 * @param node the node to be updated.
	 * @param environment the planning environment
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		CogMDXReportSummaryExpr summaryExpr = (CogMDXReportSummaryExpr) node;
		CogMDXReportSummary summary = (CogMDXReportSummary) summaryExpr.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		RSAPIDataItem rsapiDataItem = summary.getRSAPIDataItem(summaryExpr);
		// Here rsapiDataItem is assumed non-null, because passesNodeCondition rejects a null item.
		rsapiDataItem.setDataType(DoubleType.DOUBLETYPE);
		rsapiDataItem.setUsage(RSAPIUsage.FACT);
		//Mark to just apply once
		node.setPropertyValue(REPORTSUMMARY_DATATYPE_UPDATED, "true"); //$NON-NLS-1$
	}

	/** 
	 * Passes when
	 * - the referenced data item is of member type and the summary is not a count, or
	 * - the summary contains a calculated member projecting measures and the usage is identifier.
	 *
	 * @param node the node to be updated.
	 * @param environment the planning environment
	 * @return true if the node pass node condition.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		if (node.getPropertyValue(REPORTSUMMARY_DATATYPE_UPDATED) != null)
		{
			traceNodeCondition(false, "The transformation has already been applied.", trace); //$NON-NLS-1$
			return false;
		}
		CogMDXReportSummaryExpr summaryExpr = (CogMDXReportSummaryExpr) node;
		CogMDXReportSummary summary = (CogMDXReportSummary) summaryExpr.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		RSAPIDataItem rsapiDataItem = summary.getRSAPIDataItem(summaryExpr);
		if (rsapiDataItem == null)
		{
			traceNodeCondition(false, "The node does not have a referenced RSAPIRefDataItem.", trace); //$NON-NLS-1$				
			return false;
		}
		// There are two routes to passing. A non-member item needs a calculated member projecting
		// measures together with IDENTIFIER usage. A member item needs a summary that is not a
		// count.
		if (rsapiDataItem.getDataType() != MemberType.MEMBERTYPE)
		{
			// check whether any calculated member in the summary projects measures
			boolean measuresFound = false;
			// The search stops at the first calculated member reference whose definition projects
			// measures.
			for (IXQEQueryNode calcRef : node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false))
			{
				MDXCalculatedMemberReference mdxCalcMemberReference = (MDXCalculatedMemberReference) calcRef;
				AbstractMDXValueExpression calcExpression = (AbstractMDXValueExpression) mdxCalcMemberReference.getDefinition().getChild(0);
				MDXHierInfo hierInfo = calcExpression.getResolvedHierarchyInfo(calcExpression);
				// A definition that projects the shell hierarchy is treated as an internal error,
				// not as a condition failure.
				if (hierInfo.projectsShellHierarchy())
				{
					mdxCalcMemberReference.throwInternalError("hierInfo.projectsShellHierarchy()");  //$NON-NLS-1$
				}
				if (hierInfo.projectsMeasures())
				{
					measuresFound = true;
					break; // we found one measure, that is all we need to know.
				}
			}
			// If we have found a calculated measure in the summary expression which projects measures and the RSAPI Usage is "identifier",
			// then continue with the transform.
			if (measuresFound && rsapiDataItem.getUsage() == RSAPIUsage.IDENTIFIER)
			{
				traceNodeCondition(true, "The summary has explicit measure defined.", trace); //$NON-NLS-1$						
				return true;
			}
			traceNodeCondition(false, "The dataType of the referenced RSAPIRefDataItem is not MEMBER.", trace); //$NON-NLS-1$
			return false;
		}

		// This is the reverse of the count-summary transformation. A count summary is rejected
		// here, so the two transformations do not both claim the same node.
		IXQEQueryNode aggrExp = node.getChild(0); // aggregate expression will be 1st child.

		if (aggrExp.getType() == OLAPNodeTypeEnum.COGMDX_AGGREGATE)
		{
			if (aggrExp.getNumberChildren() == 2)
			{
				// check if the underlying measure's rollup is either COUNT or COUNT_DISTINCT
				V5RollupAggregateEnum rollupAggregate = ((AbstractMDXNode) aggrExp.getChild(1)).getRollupAggregate();
				if (rollupAggregate == V5RollupAggregateEnum.COUNT || rollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT)
				{
					// These failures are traced with traceQueryCondition, even though this method
					// is the node condition.
					traceQueryCondition(false, "The summary is about something that will resolve count(distinct).", trace);
					return false;
				}
			}
		}
		else if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_COUNT)
		{
			traceQueryCondition(false, "The summary is about count.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "The summary having member/identifer defined over RSAPI.", trace); //$NON-NLS-1$							
		return true;
	}
}

package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Completes the Calculated Member properties of a calculated member inside a report summary expression.
 */
public class CompleteReportSummaryCMProp extends Transformation
{
	// The property name to mark the report summary expression as having had this transformation applied to it.
	public static final String COMPLETE_REPORT_SUMMARY_CM_PROP_APPLIED = "CompleteReportSummaryCMPropApplied"; //$NON-NLS-1$

	/**
	 * Creates an instance of CompleteReportSummaryCMProp.
	 */
	public CompleteReportSummaryCMProp()
	{
		// Runs in pass 22 on type 1028, the same pass and type as CompleteReportSummaryTuple. This
		// one must run before that one, because that one detaches the calculated member from the
		// expression.
		mName = "Complete the calculated member properties related to a report summary expression."; //$NON-NLS-1$
		mPassNumbers = new int[] {22};
		mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
	}

	/**
	 * Complete the calculated member properties related to a report summary expression.
	 */
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr)targetNode;
		List<IXQEQueryNode> CalculatedMemberRefs =  reportSummaryExpr.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		// Only the first calculated member reference in document order is completed. The node
		// condition has confirmed the expression is a calculated member reference, so the list is
		// expected to be non-empty.
		MDXCalculatedMemberReference calculatedMemberRef = ((MDXCalculatedMemberReference)(CalculatedMemberRefs.get(0)));
		CogMDXReportSummary reportSummary = ((CogMDXReportSummary)(reportSummaryExpr.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)));
		String dataItemName =  reportSummary.getRSAPIDataItem(reportSummaryExpr).getName();
		// A member that is not a V5 calculated member always gets the data item name as its
		// caption and name. A V5 member keeps its own caption and name when its definition already
		// has a v5Caption.
		if (!calculatedMemberRef.isV5CalculatedMember())
		{
			calculatedMemberRef.setPropertyValue("v5Caption", dataItemName); //$NON-NLS-1$
			calculatedMemberRef.setPropertyValue("v5Name", dataItemName); //$NON-NLS-1$
		}
		else
		{
			if (calculatedMemberRef.getDefinition().getPropertyValue("v5Caption") == null) //$NON-NLS-1$
			{
				calculatedMemberRef.setPropertyValue("v5Caption", dataItemName); //$NON-NLS-1$
				calculatedMemberRef.setPropertyValue("v5Name", dataItemName); //$NON-NLS-1$
			}
		}
		// The caption field is set from the data item name in every case, even when the v5Caption
		// property was left unchanged.
		calculatedMemberRef.setV5Caption(dataItemName);
		calculatedMemberRef.setIsReportSumary();
		calculatedMemberRef.setRSAPIEdgeRowset(reportSummary.getRSAPIEdgeRowset());
		// The marker is what passesNodeCondition tests, so the transformation applies at most once
		// per expression.
		targetNode.setPropertyValue(COMPLETE_REPORT_SUMMARY_CM_PROP_APPLIED, Boolean.TRUE);
	}

	/**
	 * Verifies that the Report expression is a CalculatedMember to perform this Transformation.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		boolean status = true;
		CogMDXReportSummaryExpr reportSummaryExpr = ((CogMDXReportSummaryExpr)targetNode);

		// The marker is compared by identity with Boolean.TRUE; only the constant set in apply
		// counts as a match.
		if (reportSummaryExpr.getPropertyValue(COMPLETE_REPORT_SUMMARY_CM_PROP_APPLIED) == Boolean.TRUE) {
			traceNodeCondition(false, "The transformation was alresy applied.", trace); //$NON-NLS-1$
			return false;
		}

		// a summary expression has to be a calculated member before this transformation is applied.
		status  = reportSummaryExpr.isACalculatedMemberReference();
		if (!status) {
			traceNodeCondition(status, "Report expression is not a Calculated Member yet.", trace); //$NON-NLS-1$
			return status;
		}

		traceNodeCondition(status, "The transformation is applicable.", trace); //$NON-NLS-1$
		return status;
	}
}

package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Completes the tuple related to a report summary expression and replaces the expression by its calculated member.
 */
public class CompleteReportSummaryTuple extends Transformation
{
	/**
	 * Creates an instance of CompleteReportSummaryTuple.
	 */
	public CompleteReportSummaryTuple()
	{
		mName = "Complete the tuple related to a report summary: Complete tuple, create and bind the calculated members for each summary expressions. "; //$NON-NLS-1$
		mPassNumbers = new int[] {22};
		mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
	}

	/**
	 * Complete the tuple related to the calculated member of a report summary.
	 */
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr)targetNode;
		CogMDXReportSummary reportSummary = (CogMDXReportSummary)reportSummaryExpr.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		AbstractMDXSet theNodeTheSummaryIsfor = (AbstractMDXSet)reportSummary.getDetailExpr();
		MDXQuery mdQuerySpec = (MDXQuery)targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Finds the ancestor directly under the report summary (type 1080). This is expected to be
		// a tuple (type 1069).
		AbstractMDXNode tupleToComplete = (AbstractMDXNode)getAncestorWithParentOfType(reportSummaryExpr, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
			
		//Add the default Member for the non-projected hierarchy
		if(mdQuerySpec.isListReport())
		{
			if (theNodeTheSummaryIsfor!=null)
			{
				MDXHierInfo mdxProjectedSetHierInfo = theNodeTheSummaryIsfor.getHierarchyInfo();
				//if we are not dealing with a Tuple: problem must be flagged.
				if (tupleToComplete.getType()!= OLAPNodeTypeEnum.MDX_TUPLE)
				{
					tupleToComplete.throwInternalError("Default Member should be added to a tuple"); //$NON-NLS-1$
				}
				//Add Default Members to the Calculated Member	
				for (int idx=1; idx < mdxProjectedSetHierInfo.getNumProjectedHierarchies(); idx++ )
				{
					// A default member is added only for a hierarchy the tuple does not already
					// project, so no hierarchy appears twice.
					if (!tupleToComplete.getHierarchyInfo().projectsHierarchy(mdxProjectedSetHierInfo.getProjectedHierarchy(idx)))
					{
						MDXDefaultMember mdxDefaultMember = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, mdxProjectedSetHierInfo.getProjectedHierarchy(idx));
						tupleToComplete.addChild(mdxDefaultMember);
						int[] nestAndGroup = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };
						IXQEQueryNode[] groups = theNodeTheSummaryIsfor.getDescendantsOfTypes(nestAndGroup, true);
						for (int i=0;i< groups.length; i++)
						{
							// the default member is used as the override, nothing is set on the non-projected groups
							if(!mdQuerySpec.isProjectedDescendant(((AbstractMDXSet)groups[i])))
							{
							}
						}
					}	
				}			
			}	
		}

		//remove the report sumary expression and extract the Calculated Member inside of it.
		AbstractMDXNode summaryExpr = (AbstractMDXNode)reportSummaryExpr.detachChild(0);
		// Child 0 of the detached summary expression is an expression node, and the calculated
		// member is its first child.
		MDXCalculatedMemberReference mdxCalcMemberRef = (MDXCalculatedMemberReference)summaryExpr.getChild(0).detachChild(0);//going inside an expression node...
		mdxCalcMemberRef.setIsReportSumary();
		// The calculated member takes the place of the whole report summary expression in the
		// tree.
		reportSummaryExpr.getParent().exchangeChildNode(reportSummaryExpr, mdxCalcMemberRef, false);
	}


	/**
	 * Returns the ancestor node with a parent of type "type".
	 */
	private IXQEQueryNode getAncestorWithParentOfType(IXQEQueryNode node, int type)
	{
		// Returns null when no ancestor has a parent of the given type.
		IXQEQueryNode ancestor = node.getParent();
		while(ancestor != null)
		{
			IXQEQueryNode grandParain =ancestor.getParent();
			if(grandParain != null && grandParain.getType()==type)
			{
				return ancestor;
			}
			ancestor = ancestor.getParent();
		}
		return ancestor;
	}

	/**
	 * Verifies that the dimensionality of the set the summary is for can be extracted.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		boolean status = true;
		CogMDXReportSummary reportSummary = (CogMDXReportSummary)targetNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		IXQEQueryNode theNodeTheSummaryIsfor = (AbstractMDXSet)reportSummary.getDetailExpr();
		// theNodeTheSummaryIsfor can be null.
		if (theNodeTheSummaryIsfor !=null)
		{
			// Only a detail expression of category 1021 is accepted, since apply casts it to
			// AbstractMDXSet and reads its hierarchy info.
			status = theNodeTheSummaryIsfor.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
			if (!status) {
				traceQueryCondition(status, "We cannot extract the dimensionality information from the projected set expression.", trace); //$NON-NLS-1$
				return status;
			}
		}
		traceQueryCondition(status, "The target node has no CogMDXGroup descendant with PROPERTY_TAG_TYPE_REQ and the dimensionality of the set is available.", trace); //$NON-NLS-1$
		return status;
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

		// to make this optimization safe, we must assert that there is no TAG_TYPE_REQ groups in the target node. 
		IXQEQueryNode[] cogMDXGroupNodes =  reportSummaryExpr.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
		// Any group below the expression with a tag type set blocks the transformation.
		for (int i=0; i < cogMDXGroupNodes.length ; i++) {
			if(((CogMDXGroup)cogMDXGroupNodes[i]).getTagType() != null) {
				status = false;
				break;
			}
		}
		if (!status) {
			traceNodeCondition(status, "The target node has a CogMDXGroup descendant with the CogMDXGroup.PROPERTY_TAG_TYPE_REQ property set.", trace); //$NON-NLS-1$
			return status;
		}
		// a summary expression has to be a calculated member before this transformation is applied.
		status  = reportSummaryExpr.isACalculatedMemberReference();
		if (!status) {
			traceNodeCondition(status, "Report expression is not a Calculated Member yet.", trace); //$NON-NLS-1$
			return status;
		}
		traceNodeCondition(true, "Report expression is a Calculated Member, tuple can be completed.", trace); //$NON-NLS-1$
		return true;
	}
}

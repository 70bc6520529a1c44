package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CMSolveOrderTiesComparator;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves solve order ties between calculated member definitions that are
 * referenced from an edge and share the same (non absolute) solve order.
 * 
 * The tied definitions are sorted with the CMSolveOrderTiesComparator; every
 * definition that the comparator orders after its predecessor gets an increased
 * solve order. All other non absolute definitions with a greater solve order
 * are shifted by the same amount so that no new ties are created.
 */
public final class ResolveSolveOrderTies extends Transformation
{
	// Constructors
	public ResolveSolveOrderTies()
	{
		mName = "Resolve solve order ties.";
		mPassNumbers = new int[] {5};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
	}
	
	// Interface methods
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// The node itself satisfies the same filter as the others, so it is always among the
		// collected tied definitions.
		final MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		final int[] calculatedMemberDefinitions = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
		final IXQEQueryNode[] allCalcMemDefs = mdxQuery.getDescendantsOfTypes(calculatedMemberDefinitions, false);
		final List<IXQEQueryNode> sameSOCalcs = new ArrayList<IXQEQueryNode>();
		final int solveOrder = SolveOrderUtil.getSolveOrder(node);
		for (int i = 0; i < allCalcMemDefs.length; i++)
		{
			final IXQEQueryNode compareCalc = allCalcMemDefs[i];
			if (!SolveOrderUtil.isAbsoluteSolveOrder(compareCalc) && solveOrder == SolveOrderUtil.getSolveOrder(compareCalc) && CMSolveOrderTiesComparator.findCalcRefOnQRD(compareCalc) != null)
			{
				sameSOCalcs.add(compareCalc);
				
			}
		}
		
		// Sort the calculated members using CM logic
		final CMSolveOrderTiesComparator bySO = new CMSolveOrderTiesComparator();
		// passesNodeCondition already required the node to be edge referenced and non absolute, so
		// the array is never empty here and index 0 exists.
		final IXQEQueryNode[] sameSODefs = sameSOCalcs.toArray(new IXQEQueryNode[sameSOCalcs.size()]);
		Arrays.sort(sameSODefs, bySO);
		
		// Normalize and make ties explicit.
		int inc = 0;
		AbstractMDXNode previous = (AbstractMDXNode)sameSODefs[0];
		for (int i = 1; i < sameSODefs.length; i++)
		{
			AbstractMDXNode def = (AbstractMDXNode) sameSODefs[i];
			
			// Comparing with the first member of the current group, not the immediate predecessor,
			// keeps every definition the comparator treats as equal at the same solve order.
			if (bySO.compare(previous, def) != 0)
			{
				previous = def;
				// The increment accumulates, so with a step of 10 and groups A, B, C the members
				// get +0, +10 and +20 respectively.
				inc += SolveOrderUtil.getIncNormalizedSolveOrder();
			}
			
			// Set tied solve order
			if(inc != 0)
			{
				SolveOrderUtil.setSolveOrder(def, SolveOrderUtil.getSolveOrder(def) + inc);
			}
		}

		// Make sure that no other calculated members with a solve order
		// greater than the solve order of the node 
		// get the same solve order
		// Rules:
		// 1. The calculated member definition must not be part
		// of the ties solve order ones
		// 2. The calculated member definition must be with 
		// solve order greater than the node's
		// 3. The calculated member definition must not have an
		// absolute solve order; users have already defined its value
		// and we must not change it
		
		for (int i = 0; i < allCalcMemDefs.length; i++)
		{
			AbstractMDXNode def = (AbstractMDXNode)(allCalcMemDefs[i]);

			// Every higher non absolute definition is shifted by the final total, keeping the
			// raised tie groups below it and preserving their relative order. For example, with
			// ties at 20, a step of 10 and three groups, a definition at 30 becomes 50 while the
			// groups use 20, 30 and 40.
			if (!SolveOrderUtil.isAbsoluteSolveOrder(def) && SolveOrderUtil.getSolveOrder(def) > solveOrder && !ArrayUtil.contains(sameSODefs, def))
			{
				SolveOrderUtil.setSolveOrder(def, SolveOrderUtil.getSolveOrder(def) + inc);
			}
		}
		
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{	
		final XQETrace trace = env.getTrace();
		final MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		final int[] calculatedMemberDefinitions = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
		final int solveOrder = SolveOrderUtil.getSolveOrder(node);
		
		// Normalization must be performed before explicit solve order for ties is defined
		if (!mdxQuery.isSolveOrdersNormalized())
		{
			traceNodeCondition(false, "The solve orders have not been normalized yet.", trace);
			return false;				
		}

		// Skip if the solve order is maximum, unspecified or absolute
		if (solveOrder == SolveOrderUtil.getMaxMDXSolveOrder() || solveOrder == SolveOrderUtil.getUndefinedMDXSolveOrder() || SolveOrderUtil.isAbsoluteSolveOrder(node))
		{
			traceNodeCondition(false, "Solve order ties for the node do not need to be resolved.", trace);
			return false;	
		}
		
		// Only check calculated member definitions that are referenced from an edge
		if (CMSolveOrderTiesComparator.findCalcRefOnQRD(node) == null)
		{
			traceNodeCondition(false, "Calculated member is not referenced from an edge.", trace);
			return false;	
		}
		
		// See if there are other calculated member definitions from different hierarchies with the 
		// same solve order where ties should be explicitly defined
		final CMSolveOrderTiesComparator bySO = new CMSolveOrderTiesComparator();
		final IXQEQueryNode[] allCalcMemDefs = mdxQuery.getDescendantsOfTypes(calculatedMemberDefinitions, false);
		
		for (int i = 0; i < allCalcMemDefs.length; i++)
		{
			final IXQEQueryNode compareCalc = allCalcMemDefs[i];
			if (!SolveOrderUtil.isAbsoluteSolveOrder(compareCalc) && solveOrder == SolveOrderUtil.getSolveOrder(compareCalc) && CMSolveOrderTiesComparator.findCalcRefOnQRD(compareCalc) != null)
			{
				// Only a tie the comparator can order fires the transformation; definitions it
				// considers equal are left alone, which also excludes the node compared with
				// itself.
				if (bySO.compare(compareCalc, node) != 0)
				{
					traceNodeCondition(true, "Another calculated member defined in a different herarchy has the same solve order where ties must be resolved.", trace);
					return true;
				}
			}
		}
		
		traceNodeCondition(false, "No other referenced calculated member has the same solve order where ties must be resolved.", trace);
		return false;	

	}
	
	public IHierarchy getHierarchy(IXQEQueryNode node)
	{
		// Type 1005 carries its own hierarchy; any other type takes the first projected hierarchy
		// of an enclosing report summary, or null when there is none.
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
		{
			return ((MDXCalculatedMemberDefinition)node).getHierarchy();
		}
		else
		{
			// Use the first projected hierarchy of the enclosing report summary
			IXQEQueryNode reportSummary = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
			
			if (reportSummary != null)
			{
				MDXHierInfo hierInfo =  ((CogMDXReportSummary)reportSummary).getHierarchyInfo();
				if (hierInfo != null && hierInfo.getNumProjectedHierarchies() > 0)
				{
					return hierInfo.getProjectedHierarchy(0);
				}
			}
		}
		
		return null;
	}
}

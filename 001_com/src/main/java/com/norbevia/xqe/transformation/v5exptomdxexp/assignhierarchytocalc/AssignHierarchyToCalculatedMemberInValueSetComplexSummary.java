/*
 * Planning rule for a calculated member reference whose definition is a complex summary: an
 * expression with two or more summary functions that resolve to the same hierarchy info.
 * passesQueryCondition checks the reference is unresolved and validly planned, then the inherited
 * and static position checks; passesNodeCondition applies the static complex-summary checks; apply
 * then assigns the hierarchy of the first summary function, or a measures hierarchy found in
 * context. The static queryCondition and nodeCondition are also called by the value-set rule with
 * a null message buffer, so both tolerate a missing buffer.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public final class AssignHierarchyToCalculatedMemberInValueSetComplexSummary 
	extends AbstractAssignHierToCalcMemberInValueSet
{
	/**
	 * Fragments concatenated into the trace text built by queryCondition.
	 */
	static final String THIS_NODE_IS = " The node is";
	static final String WITHIN_V5EDGE = " within a V5Edge node.";
	static final String THE_ONLY_THING_PROJ_BY_VALUESET = " the only thing projected by a ValueSet.";
	
	public AssignHierarchyToCalculatedMemberInValueSetComplexSummary()
	{
		this.mName = "Assign hierarchy to MDXCalculatedMemberReference in V5ValueSet when it is a complex summary.";
		this.mPassNumbers = new int[] { 3 };
		this.mTypes = new int [] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}
	
	@Override
	public void apply (IXQEQueryNode target, PlanningEnvironment planEnv)
	{
		ChosenHierarchy result = resolveCalculationHierarchy(target);
		
		MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) target;				
	
		applyHierarchy(calcMemberReference, planEnv, result, false);
	}


	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,  PlanningEnvironment applyEnv)
	{
		XQETrace trace = applyEnv.getTrace();
		MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
		String reason = "The hierarchy of the MDXCalculatedMemberReference node has already been resolved.";
		// A reference already holding a non-shell hierarchy is rejected before any other check.
		if (calcRef.getHierarchy() != null && ! calcRef.getHierarchy().isShell())
		{
			traceQueryCondition (false, reason, trace);
			return false;
		}
		
		StringBuilder msgStr = new StringBuilder("");
		boolean status = AbstractAssignHierToCalcMemberInValueSet.validateCalcDefinition((MDXCalculatedMemberReference)node, applyEnv);
		if( ! status)
		{
			msgStr.append("The target node is not a valid planned node yet.");
			traceQueryCondition (false, msgStr.toString(), trace);
			return false;	
		}
		MDXHierInfo mdxHierInfo = ((MDXCalculatedMemberReference)node).getHierarchyInfo();
		// A still-projected shell hierarchy means the reference is unresolved, the only case in
		// which the rule goes on.
		status = mdxHierInfo.projectsShellHierarchy();
		if (status)
		{
			msgStr.append("The hierarchy of the calculated member has not been resolved yet."); 
		}
		else
		{
			msgStr.append("The hierarchy of the calculated member has already been resolved.");
			
		}
		
		if (status)
		{
			// Messages from earlier steps and from the positional check accumulate in msgStr,
			// which is traced once at the end whatever the outcome.
			status = super.queryCondition(node, applyEnv);
			if (status)
			{
				status = AssignHierarchyToCalculatedMemberInValueSetComplexSummary.queryCondition(node, msgStr);
			}
		}
		
		traceQueryCondition (status, msgStr.toString(), trace);
		return status;
	}

	public static boolean queryCondition(IXQEQueryNode node, StringBuilder msgStr)
	{
		/*
		 * Case 1
		 * 
		 * Check whether the calc ref node project by a valueSet.
		 */
		boolean status = false;
		IXQEQueryNode nodeParent = node.getParent();
		status = false;
		// Passes only when the reference is the single child of an MDX set whose parent is a value
		// set or a CogMDXGroup; a set holding the reference and a member fails.
		if ( (nodeParent.getType() == OLAPNodeTypeEnum.MDX_SET && nodeParent.getNumberChildren() == 1) )
		{
			status =  (nodeParent.getParent().getType() == V5NodeTypeEnum.VALUESET) ||
			          (nodeParent.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP) ;
		}
		// Appends " The node is", plus " not" on failure, then " the only thing projected by a
		// ValueSet."; a null buffer skips messaging.
		if (msgStr != null)
		{
			if (status)
			{
				msgStr.append(AssignHierarchyToCalculatedMemberInValueSetComplexSummary.THIS_NODE_IS);

				msgStr.append(AssignHierarchyToCalculatedMemberInValueSetComplexSummary.THE_ONLY_THING_PROJ_BY_VALUESET);
			}
			else
			{
				msgStr.append(AssignHierarchyToCalculatedMemberInValueSetComplexSummary.THIS_NODE_IS);
				msgStr.append(" ");
				msgStr.append("not");

				msgStr.append(AssignHierarchyToCalculatedMemberInValueSetComplexSummary.THE_ONLY_THING_PROJ_BY_VALUESET);
			}
		}
	
		return status;
	}

	public static boolean nodeCondition(IXQEQueryNode node, StringBuilder msgStr)
	{
		/*
		 * Case 1
		 * 
		 * Check whether the definition of the calc ref node is a complex summary.
		 */
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = ((MDXCalculatedMemberReference)node).getDefinition();
		AbstractMDXValueExpression valueExpression = (AbstractMDXValueExpression)mdxCalculatedMemberDefinition.getChild(0);
		// isComplexSummary on the definition's first child decides first; on failure the buffer is
		// cleared so the trace shows only this reason.
		if (! isComplexSummary(valueExpression))
		{
			if (msgStr != null)
			{
				msgStr.delete(0, msgStr.toString().length());
				msgStr.append("The definiton is not a complex summary");
			}
			return false;
		}
		/*
		 * Case 2
		 * 
		 * The MDXCalculatedMemberReference node already has a shell hierarchy,
		 * This should be a "dummyHierarchy" in a dummy CogMDXSetExpression, so we need to check
		 * 1) the nested axis that projects this calculation to determine if it projects a hierarchy for the shell hierarchy.
		 * 2) The hierarchy expression hierachy of all other calculations that has dummy hierarchy.
		 * 
		 */
		V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
		// the hierarchy the complex summary resolves to
		IHierarchy hierarchy = resolveCalcHierarchy((MDXCalculatedMemberReference)node);
		ShellHierarchy shellHierarchy = (ShellHierarchy)mdxCalculatedMemberDefinition.getHierarchy();
		//
		// Check the calculations in the topmost valuesets.
		//
		boolean isTopNode = shellHierarchy.getDepth() == 1;
		// A depth-1 shell hierarchy marks a topmost value set, which this rule declines.
		if (isTopNode)
		{
			if (msgStr !=null) msgStr.append("The calculated member is in a topmost valueSet.");
			return false;
		}
		List<ILevel> shellLevels = shellHierarchy.getLevels();
		IHierarchy patternHierarchy = null;
		// The first shell level's index is used as a 1-based position in the edge pattern: index 2
		// needs at least 2 projected hierarchies and reads position 1. With fewer, no pattern
		// hierarchy is compared and the check is skipped.
		if (patternHierInfo.getNumProjectedHierarchies() >= shellLevels.get(0).getIndex())
		{
			patternHierarchy = patternHierInfo.getProjectedHierarchy(shellLevels.get(0).getIndex() - 1);
		}
		
		if ( patternHierarchy != null )
		{	
			// The pattern must hold either the hierarchy the summary resolves to or the shell
			// itself; any other hierarchy there means a sibling should supply it and the rule
			// declines.
			boolean status = hierarchy.equals(patternHierarchy) || patternHierarchy.equals(shellHierarchy);	
			if ( !status)
			{		    
				if (msgStr != null)
				{
					msgStr.append(" Should take the hierarchy from a sibling.");
				}
				return false;
			}
		}

		IHierarchy dummyHierarchy = mdxCalculatedMemberDefinition.getHierarchy();
		MDXQuery mdxQuery = (MDXQuery)valueExpression.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Every other calculation sharing the same shell hierarchy must also be a complex summary;
		// the check runs once per reference, so a definition with no references is never tested,
		// and references under a spacer-replacement value set are ignored.
		IXQEQueryNode[] definitions = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		//
		// Now go check all calculation expressions to assign the correct hierarchy to the 
		// dummy hierarchy in the projection expression
		
		
		for (int i=0; i<definitions.length; i++)
		{
			if (definitions[i] == valueExpression)
			{
				continue;
			}
			IHierarchy currHierarchy = ((MDXCalculatedMemberDefinition)definitions[i]).getHierarchy();
			if (currHierarchy.equals(dummyHierarchy))
			{
				MDXCalculatedMemberDefinition currCalcDef = (MDXCalculatedMemberDefinition)definitions[i];
				List<MDXCalculatedMemberReference> calcRefs = currCalcDef.getCalcMemberRefs();
				for (MDXCalculatedMemberReference currCalcRef : calcRefs)
				{
					// if all  calculation expressions having the same dummy hierarchy are complex summaries.
					// case 1: assign the first hierarchy of the complex summaries?
					// case 2: assign the hierarchy that is used on the complex summaries?
					// case 3: assign the measure dimension
					//
					// check if the corresponding v5valueSet is for auto replacement
					V5ValueSet v5ValueSet = (V5ValueSet)currCalcRef.getAncestorOfType(V5NodeTypeEnum.VALUESET);
					if (v5ValueSet != null && v5ValueSet.isSpacerReplacement())
					{
						continue;
					}
					
					AbstractMDXValueExpression currVE = (AbstractMDXValueExpression)currCalcDef.getChild(0);				
					if ( ! isComplexSummary(currVE) )
					{
						if (msgStr != null)
						{
							msgStr.append("Found at least one calculation of the same hierarchy which is not a complex summary.");
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Complex when the child categories validate, no report-summary node lies beneath, the
	 * expression is not itself a summary function, its resolved hierarchy info is non-empty, it
	 * has at least two summary function descendants, and each one not under a boolean expression
	 * resolves to equal, non-empty hierarchy info. Functions under a boolean expression still
	 * count toward the two. Example: two summaries resolving to the same info pass; a third
	 * resolving to other info fails.
	 */
	private static boolean  isComplexSummary(AbstractMDXValueExpression valueExpression) 
	{
		if (! valueExpression.validateChildCategories())
		{
			return false;
		}
		
		if (valueExpression.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, false).length>0)
		{
			return false;
		}

		if (valueExpression.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION))
		{
			return false;
		}
		MDXHierInfo hierInfo1 = valueExpression.getResolvedHierarchyInfo(valueExpression);
		if (hierInfo1.getNumProjectedHierarchies() == 0)
		{
			return false;
		}

		MDXHierInfo hierInfo2 = null;
		List<IXQEQueryNode> mdxSummaryFunctions = valueExpression.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,true);
		if (mdxSummaryFunctions.size() < 2)
		{
			return false;
		}
		for (IXQEQueryNode currentSumm : mdxSummaryFunctions)
		{
			MDXSummaryFunction mdxSummaryFunction = (MDXSummaryFunction)currentSumm;
			if (mdxSummaryFunction.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION) != null)
			{
				continue;
			}
			MDXHierInfo currHierInfo = mdxSummaryFunction.getResolvedHierarchyInfo(mdxSummaryFunction);
			if (currHierInfo.getNumProjectedHierarchies() == 0)
			{
				return false; 
			}
			else if (hierInfo2 == null)
			{
				hierInfo2 = currHierInfo;
			}
			else if (! hierInfo2.equals(currHierInfo))
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean passesNodeCondition (IXQEQueryNode node,  PlanningEnvironment applyEnv)
	{	
		XQETrace trace = applyEnv.getTrace();
		
		StringBuilder msgStr = new StringBuilder("");
		// Only the node check runs here; its message is traced whether it passes or not.
		boolean status = AssignHierarchyToCalculatedMemberInValueSetComplexSummary.nodeCondition(node, msgStr);
		
		traceNodeCondition(status, msgStr.toString(), trace);		
		return status;
		
	}
	
	@Override
	protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node)
	{
		// No reason text is set on this result.
		IHierarchy chosenHiearchy = AssignHierarchyToCalculatedMemberInValueSetComplexSummary.resolveCalcHierarchy((MDXCalculatedMemberReference)node);
		ChosenHierarchy result = new ChosenHierarchy();
		result.setChosenHiearchy(chosenHiearchy);
	    MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = ((MDXCalculatedMemberReference)node).getDefinition();
		result.setDefinition(mdxCalculatedMemberDefinition);
		return result;
	}

	protected static IHierarchy resolveCalcHierarchy(MDXCalculatedMemberReference node)
	{
		// A measures hierarchy found in the reference's context takes precedence over the summary
		// functions.
		IHierarchy measures = hasMeasureInContext(node);
		if (measures != null)
		{
			return measures;
		}

		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = node.getDefinition();
		AbstractMDXNumericValueExpression definition = (AbstractMDXNumericValueExpression)mdxCalculatedMemberDefinition.getChild(0);
		List<IXQEQueryNode> mdxSummaryFunctions = definition.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,true);
		// Requires at least one summary function below the definition's first child, which must be
		// a numeric value expression; the first function's first projected hierarchy is returned.
		Iterator<IXQEQueryNode> it = mdxSummaryFunctions.iterator();
		MDXSummaryFunction mdxSummaryFunction = (MDXSummaryFunction)it.next();
		MDXHierInfo hierInfo = mdxSummaryFunction.getResolvedHierarchyInfo(mdxSummaryFunction);
		return hierInfo.getProjectedHierarchy(0);
	}
}

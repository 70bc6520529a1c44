/*
 * Planning rule that picks a concrete hierarchy for a calculated member reference whose definition
 * still carries a shell hierarchy, then hands the choice to applyHierarchy.
 * resolveCalculationHierarchy tries an ordered chain of sources and returns at the first hit: a
 * non-shell sibling in the enclosing sets, the edge pattern at the shell's depth, a choice from
 * assignMeasures when the query has an unreferenced hierarchy, the summary and measure checks
 * shared with other rules, the hierarchies just above or below the calculation via
 * assignUsedHierarchy, and finally an unused hierarchy. Each outcome is a ChosenHierarchy with
 * hierarchy, definition and reason; a shell or reasonless result is emptied.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

public final class AssignHierarchyToCalculatedMemberInValueSet 
	extends AbstractAssignHierToCalcMemberInValueSet
{
	
	public AssignHierarchyToCalculatedMemberInValueSet()
	{
		mName = "Assign hierarchy to calculated members projected by a valueSet.";
		this.mPassNumbers = new int[] { 3 };
		// The node type listed here is the one both apply and resolveCalculationHierarchy cast the
		// node to.
		this.mTypes = new int [] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}
	
	@Override
	public void apply (IXQEQueryNode node, PlanningEnvironment planEnv)
	{	

		ChosenHierarchy result = resolveCalculationHierarchy(node);
		MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) node;				
		
		applyHierarchy (calcMemberReference, planEnv, result, false);
	}

	@Override
	protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node )
	{
		ChosenHierarchy result = new ChosenHierarchy();
		MDXHierInfo aboveCalcHierInfo = null;
		// The reference must sit under a V5 edge, whose pattern hierarchy info drives most later
		// steps, so a missing edge is reported as an internal error.
		V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		if (v5Edge == null)
		{
			node.throwInternalError("");
		}
		MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference)node;
		MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
		
		
		// First source: the reference lies in an MDX set, inside a CogMDXGroup, inside another MDX
		// set, as in a nested branch of an outer set.
		if(calculatedMemberReference.getParent().getType() == OLAPNodeTypeEnum.MDX_SET && 
		   calculatedMemberReference.getParent().getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
		   calculatedMemberReference.getParent().getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_SET)
		{
			MDXSet parentSet = (MDXSet)calculatedMemberReference.getParent();
			// The outer set is only consulted when the reference is alone in its set, or when
			// every child of its set, the reference included, still projects a shell hierarchy at
			// position 0; one resolved child in the inner set disables this source.
			boolean isAplycable = parentSet.getNumberChildren() == 1;
			if (! isAplycable)
			{
				isAplycable = true;
				IXQEQueryNode[] siblings = parentSet.getChildren();
				for (IXQEQueryNode siblingnode : siblings )
				{
					IHierarchy siblingHier = ((AbstractMDXNode) siblingnode).getHierarchyInfo().getProjectedHierarchy(0); 
					if (! siblingHier.isShell())
					{
						isAplycable = false;
						break;
					}
				}
			}
			if(isAplycable) 
			{	
				MDXSet grandParentSet = (MDXSet)calculatedMemberReference.getParent().getParent().getParent();
				CogMDXGroup parentGroup = (CogMDXGroup)calculatedMemberReference.getParent().getParent();
				// Scans the outer set's children in order, skipping the group holding the
				// reference, and takes the first one whose first projected hierarchy is not a
				// shell.
				IXQEQueryNode[] siblings = grandParentSet.getChildren();		
				for (IXQEQueryNode siblingnode : siblings )
				{
					if ( ! siblingnode.equals(parentGroup) )
					{
						IHierarchy siblingHier = ((AbstractMDXNode) siblingnode).getHierarchyInfo().getProjectedHierarchy(0); 
						if (! siblingHier.isShell())
						{
							result.setChosenHiearchy(siblingHier);
							result.setTakenFrom("a hierarchy from a sibling set.");
							result.setDefinition(definition);

							return result;
						}
					}
				}
			}
		}

		// Second source: a non-shell sibling in the reference's own set; this is also reached when
		// the first source found only shell siblings.
		if(calculatedMemberReference.getParent().getType() == OLAPNodeTypeEnum.MDX_SET && 
		   calculatedMemberReference.getParent().getNumberChildren() > 1)
		{
			MDXSet parentSet = (MDXSet)calculatedMemberReference.getParent();
			IXQEQueryNode[] siblings = parentSet.getChildren();	
			for (IXQEQueryNode siblingnode : siblings )
			{
				if ( ! siblingnode.equals(calculatedMemberReference) )
				{
					IHierarchy siblingHier = ((AbstractMDXNode) siblingnode).getHierarchyInfo().getProjectedHierarchy(0); 
					if (! siblingHier.isShell())
					{
						result.setChosenHiearchy(siblingHier);
						result.setTakenFrom("a hierarchy from a sibling set.");
						result.setDefinition(definition);

						return result;
					}
					
				}
			}
		}
		
		
		// get the above calculation hierinfo
		aboveCalcHierInfo = v5Edge.getPropertyPatternHierInfo();
		
		// The definition's hierarchy must be a ShellHierarchy; its depth is the nesting depth the
		// calculation was placed at.
		ShellHierarchy shellHierarchy = (ShellHierarchy)definition.getHierarchy();

		//
		// Check the calculations in the topmost valuesets.
		//
		boolean isTopNode = shellHierarchy.getDepth() == 1;
		
		// Depth 1 returns with only a reason and no hierarchy; the clearing step at the end is not
		// reached.
		if (isTopNode) 
		{
			result.setTakenFrom("The calculated member is in a topmost valueSet.");
			return result;
		}
		
		// The edge pattern does not project the shell hierarchy: take the hierarchy at the
		// depth of the shell hierarchy, limited to the last projected one.
		if (! aboveCalcHierInfo.projectsHierarchy (shellHierarchy))
		{
			// Example: a shell at depth 3 maps to position 2; if the pattern projects only 2
			// hierarchies, position 1, the last one, is used instead.
			int hierPosition = shellHierarchy.getDepth() - 1; // the position of the last hierarchy in the projectedhierinfo
			if (aboveCalcHierInfo.getNumProjectedHierarchies() <= hierPosition)
			{
			
				hierPosition = aboveCalcHierInfo.getNumProjectedHierarchies()-1;
			}
			result.setChosenHiearchy(aboveCalcHierInfo.getProjectedHierarchy(hierPosition));
			result.setTakenFrom("a hierarchy from a sibling set.");
			result.setDefinition(definition);
			return result;
		}
		// Check above nested edge
		IHierarchy nextAboveHierarchy = null;
		boolean lookDown = false;
		// The query can reference the unlocked hierarchies that were not visited by the planner.

		MDXQuery mdxQuery = (MDXQuery)calculatedMemberReference.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// Past the check above, the pattern is known to project the shell hierarchy, so
		// assignUnusedHierarchy here depends only on the query having an unreferenced hierarchy.
		IHierarchy unrefHier = getUnreferencedHierarchy(mdxQuery);
		boolean assignUnusedHierarchy = aboveCalcHierInfo.projectsHierarchy (shellHierarchy) && 
		                                unrefHier != null;
		if (assignUnusedHierarchy)
		{
			// assignMeasures returns the result object used from here on; it ends the search only
			// when it has set a hierarchy.
			result = assignMeasures(result, calculatedMemberReference, definition, mdxQuery);
			if (result.getChosenHiearchy() != null)
			{
				return result;
			}
		}
		
		// check the children CogMDXGroup set nodes.
		
		CogMDXGroup grandParentNode = getCogMDXGroupGrandparentOverTNodeSet(calculatedMemberReference);		
		MDXHierInfo belowCalcHierInfo = null;
		// The grandparent group's hierarchy info can fail with PLN_InvalidHierarchies; only that
		// key is recovered by rebuilding the info from the group's nesting branches, any other
		// error propagates.
		try
		{
			belowCalcHierInfo = grandParentNode.getHierarchyInfo();
		}
		catch (XQERuntimeException xre)
		{
			if (xre.getMessageKey().getName().equals("PLN_InvalidHierarchies"))
			{
				belowCalcHierInfo = 
					getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(grandParentNode); 
			}
			else
			{
				throw xre;
			}
		}
		
		// aboveCalcHierInfo is read again right after, so the projected hierarchies counted next
		// are those seen after extractHierInfo with the below info; the last one becomes
		// nextAboveHierarchy, which stays null when none remain.
		aboveCalcHierInfo.extractHierInfo(belowCalcHierInfo);
		
		if (aboveCalcHierInfo.getNumProjectedHierarchies()>0)
		{
			nextAboveHierarchy = aboveCalcHierInfo.getProjectedHierarchy(aboveCalcHierInfo.getNumProjectedHierarchies()-1);
		}
		
		// The simple-summary check receives result and may fill it; when it reports a match, only
		// the reason is set here.
		if (AssignHierarchyToCalculatedMemberInValueSetSimpleSummary.resolveCalcHierarchy(result, 
				                                                                          definition, 
				                                                                          belowCalcHierInfo, 
				                                                                          nextAboveHierarchy,
				                                                                          grandParentNode))
		{
			result.setTakenFrom("The definition of the calculated member does reference summaries.");
			return result; 
		}  

		StringBuilder msgStr = null;
		// msgStr is null, so the complex-summary conditions build no message; when both hold, this
		// rule returns with only a reason set.
		if ( AssignHierarchyToCalculatedMemberInValueSetComplexSummary.queryCondition(node, msgStr) &&
		     AssignHierarchyToCalculatedMemberInValueSetComplexSummary.nodeCondition(node, msgStr))
		{
			result.setTakenFrom("The definition of the calculated member does reference summaries.");
			return result;
		}
		
		// A measure calculated member is likewise left with only a reason; isApplicable is given
		// no planning environment.
		if (AssignHierarchyToMeasureCalculatedMemberInValueSet.isApplicable(node, null))
		{
			result.setTakenFrom("This is a measure calculated member.");
			return result;
		}
		
		// Look up if the shell hierarchy being used does not project the correct hierarchy. 
		// check branch or nested edge
		if (nextAboveHierarchy != null && nextAboveHierarchy.isShell() && belowCalcHierInfo.getNumProjectedHierarchies() > 1)
		{
			lookDown = true;

			IXQEQueryNode[] braches = null;
			braches = v5Edge.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
			assignUnusedHierarchy = braches.length == 1;
			if(assignUnusedHierarchy)
			{
				IXQEQueryNode ancestorEdgGroup = grandParentNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
				while(ancestorEdgGroup != null)
				{
					braches = ancestorEdgGroup.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
					assignUnusedHierarchy = braches.length == 1;
					if (! assignUnusedHierarchy)
					{
						break;
					}
					ancestorEdgGroup = ancestorEdgGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
				}
			}	
		}
		else if (nextAboveHierarchy != null && nextAboveHierarchy.getDimension().isMeasuresDimension() && belowCalcHierInfo.getNumProjectedHierarchies() > 1)
		{
			// A measures hierarchy above with several below also searches downward, but keeps
			// assignUnusedHierarchy from the earlier step.
			lookDown = true;
		}
		
		// assignUsedHierarchy runs only when there is a hierarchy above and neither the no-branch
		// case nor an earlier unreferenced hierarchy already selected the unused path.
		if (! assignUnusedHierarchy && nextAboveHierarchy != null)
		{
			assignUnusedHierarchy = assignUsedHierarchy(node, result, belowCalcHierInfo, nextAboveHierarchy, lookDown);
		}
		//  assign the unused hierarchy if all else fails
		if (result.getChosenHiearchy() == null)
		{
			// Falls back to an unused hierarchy whenever nothing was chosen, including after the
			// no-branch case.
			assignUnusedHierarchy (result, calculatedMemberReference, nextAboveHierarchy);
		}
		
		// A result with no reason, or one that landed on a shell, is emptied so apply passes on
		// only the failure reason.
		if (result.getTakenFrom() == null || result.getChosenHiearchy().isShell())
		{
			result.setTakenFrom ("Unable to resolve the hierarchy for the target calculated member.");
			result.setChosenHiearchy(null);
			result.setDefinition(null);
		}
		
		return result;
	}

	
	
	/**
	 * Chooses between the hierarchy just above the calculation and the first one below it, writing
	 * any choice into result, and returns true when neither fits. Without lookDown the above
	 * hierarchy is taken if the calculation's resolved info projects it, or if the edge pattern
	 * does not project the reference's hierarchy; otherwise it looks down when more than one
	 * hierarchy lies below. A shell below yields neither a choice nor a failure.
	 */
	private boolean assignUsedHierarchy(IXQEQueryNode node, ChosenHierarchy result, MDXHierInfo belowCalcHierInfo,
			                            IHierarchy nextAboveHierarchy, boolean lookDown)
	{
		boolean fail = false;
		MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference)node;
		MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
		
		MDXHierInfo calcRealHierInfo = resolveMDXHierInfoForCalculation(calculatedMemberReference);		

		if (! lookDown)
		{		
			if (calcRealHierInfo.projectsHierarchy(nextAboveHierarchy))
			{
				result.setChosenHiearchy(nextAboveHierarchy);
				result.setTakenFrom("the hiearchy at or above the calculation depth.");
				result.setDefinition(definition);
			}
			else
			{
				V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
			
				MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
				
				// the edge pattern does not project the calculation's hierarchy,
				// so the hierarchy above is used.
				if (! patternHierInfo.projectsHierarchy(calculatedMemberReference.getHierarchy()))
				{
					result.setChosenHiearchy(nextAboveHierarchy);
					result.setTakenFrom("the hiearchy at or above the calculation depth.");
					result.setDefinition(definition);
				}
				else
				{
					// With only a single hierarchy below there is nothing else to try, so that
					// case fails instead.
					if (belowCalcHierInfo.getNumProjectedHierarchies()>1)

					{
						lookDown = true;
					}
					else
					{
						fail = true;
					}
				}
			}
		}

		if (result.getChosenHiearchy() == null && lookDown)
		{
			// Changes the caller's belowCalcHierInfo using the definition's hierarchy info; at
			// least one hierarchy must remain, and only the first is tested.
			belowCalcHierInfo.extractHierInfo(definition.getHierarchyInfo());
			if (belowCalcHierInfo.getNumProjectedHierarchies() == 0)
			{
				node.throwInternalError("");
			}
			IHierarchy nextBelowHierarchy = belowCalcHierInfo.getProjectedHierarchy(0);
			// A measures hierarchy below is never chosen; a non-shell one is chosen only if the
			// calculation's resolved info projects it.
			if ( nextBelowHierarchy.getDimension().isMeasuresDimension())
			{
				fail = true;
			}
			else if (! nextBelowHierarchy.isShell())
			{
					
				if (calcRealHierInfo.projectsHierarchy(nextBelowHierarchy))
				{
					result.setChosenHiearchy(nextBelowHierarchy);
					result.setTakenFrom("the hiearchy below the calculation depth.");
					result.setDefinition(definition);
				}
				else
				{
					fail = true;
				}
			}
		}
		return fail;
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,  PlanningEnvironment applyEnv)
	{
		// Both conditions reuse the inherited checks unchanged.
		return queryCondition(node, applyEnv);
	}

	@Override
	public boolean passesNodeCondition (IXQEQueryNode node,  PlanningEnvironment applyEnv)
	{
		boolean result = nodeCondition(node, applyEnv);
		return result;
	}
}

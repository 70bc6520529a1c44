package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CollectMeasuresIntersectingWithProjCalcUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetCogMDXAggregateIntersectingMeasuresProperty extends Transformation
{
	public SetCogMDXAggregateIntersectingMeasuresProperty()
	{
		mName = "Set CogMDXAggregate 'intersectingMeasures' property.";
		mPassNumbers = new int[]{28};
		// Both the COGMDX aggregate type and the plain summary-function type are accepted, and
		// each is cast to a summary function.
		mTypes = new int[]
		{
			 OLAPNodeTypeEnum.COGMDX_AGGREGATE
			,OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION
		};
	}

	@Override
	public void apply (IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		MDXSummaryFunction xqeMDXAggregate = (MDXSummaryFunction)inNode;
		MDXCalculatedMemberDefinition xqeMDXCalcMemDef = (MDXCalculatedMemberDefinition)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		MDXQuery xqeMDXQuery = (MDXQuery)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// Collect all of the measures that intersect with the projected values containing
		//   this calculated member and put them on the CogMDXAggregate.
		
		Set<AbstractMDXMember> xqeIntersectingMeasures = null;
		xqeIntersectingMeasures = CollectMeasuresIntersectingWithProjCalcUtil.collectMeasuresIntersectingWithProjCalc(xqeMDXCalcMemDef, xqeMDXQuery);
		// Exclusion runs before the empty check, so a set emptied by the context filters also
		// falls back to the default measure.
		excludeMeasuresNotInContext(inNode, xqeIntersectingMeasures);

		if (xqeIntersectingMeasures.isEmpty())
		{
			// Adding the query default measure to an empty set means the set passed to
			// setIntersectingMeasures is never empty.
			xqeIntersectingMeasures.add(xqeMDXQuery.getQueryDefaultMeasure());
		}

		xqeMDXAggregate.setIntersectingMeasures(xqeIntersectingMeasures);
	}

	/**
	 * Edits intersectingMeasures in place through its iterators, so the set returned by the
	 * collecting utility must support removal.
	 */
	private void excludeMeasuresNotInContext(IXQEQueryNode inNode, Set<AbstractMDXMember> intersectingMeasures)
	{
		IXQEQueryNode xqeParent = inNode.getParent();

		// check context measures only when the function is child 2 of an intersect node.
		if (xqeParent.isOfCategory(OLAPNodeTypeEnum.MDX_NUMERIC_IIF) && xqeParent.getChild(2) == inNode)
		{
			// Every numeric IIF ancestor is scanned, not just the parent. Example: measures {A, B}
			// and an enclosing IIF whose condition is an IS test against A leave {B}.
			IXQEQueryNode [] xqeDescendants = inNode.getAncestorsOfType(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);

			for (int i = 0; i < xqeDescendants.length; i++)
			{
				IXQEQueryNode xqeCurrent = xqeDescendants[i];

				// Child 1 of the IS node is the operand that each intersecting measure is compared
				// with.
				if (xqeCurrent.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_IS))
				{
					for (Iterator<AbstractMDXMember> it = intersectingMeasures.iterator(); it.hasNext();)
					{
						AbstractMDXMember xqeMeasures = it.next();

						// if the measure in the context has a measure in the 'where' clause.
						if (xqeMeasures.isSameExpression(xqeCurrent.getChild(0).getChild(1), false)) 
						{
							it.remove();
							// The break ends the scan for this ancestor only, so each IS ancestor
							// removes at most one measure.
							break;
						}
					}
				}
			}
		}

		// calculated measures used for specific aggregation should not be in intersecting measures
		for (Iterator<AbstractMDXMember> it = intersectingMeasures.iterator(); it.hasNext();)
		{
			AbstractMDXMember xqeMeasure = it.next();
			// This filter runs in every case, independent of the IIF context.
			if (xqeMeasure.isValueExpressionForSpecificAggregation())
			{
				it.remove();
			}
		}
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		XQETrace xqeTrace = inPlanningEnvironment.getTrace();
		
		// Rejects nodes outside any calculated member definition first, since apply passes that
		// ancestor to the collecting utility.
		if (inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) == null)
		{
			StringBuilder xqeMsg = new StringBuilder ("The ancestor node is");
			xqeMsg.append(" ");
			xqeMsg.append("not");
			xqeMsg.append(" ");
			xqeMsg.append("a MDXCalculatedMemberDefinition node.");
			
			traceNodeCondition(false, xqeMsg.toString(), xqeTrace);
			return false;
		}
        
		boolean passed = false;

		StringBuilder xqeMsg = new StringBuilder("The node is");

		// verify that the node is within a query node
		MDXQuery xqeQuery = (MDXQuery)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	    
		if (null == xqeQuery)
		{
	    	xqeMsg.append(" ");
	    	xqeMsg.append("not");
	    	xqeMsg.append(" ");
	    	xqeMsg.append("within a MDXQuery node.");
	    	
			passed = false;
			traceNodeCondition(passed, xqeMsg.toString(), xqeTrace);
			return passed;
		}

	    xqeMsg.append(" ");
	    xqeMsg.append("within a MDXQuery node.");
	    passed = true;
	    
		// This transformation is not ready yet for V5 edges.
		IXQEQueryNode[] xqeMDXEdges = xqeQuery.getDescendantsOfType(V5NodeTypeEnum.EDGE, false);
		// Any V5 edge node anywhere under the query rejects it, whatever else holds.
		if(xqeMDXEdges.length != 0) 
		{
	    	xqeMsg.append(" ");
	    	xqeMsg.append("The MDXQuery node does");
	    	xqeMsg.append(" ");
	    	xqeMsg.append("contain V5Edge nodes. It is not ready yet.");
	    	

			passed = false;
			traceNodeCondition(passed, xqeMsg.toString(), xqeTrace);
			return passed;
		}

		// Find out if projections includes measures or not for query
		String xqeDOProjectMeasureMessage = "project measures.";

		// After the earlier checks, the outcome depends only on whether the query's hierarchy info
		// projects measures; the accumulated message is traced once below.
		if (xqeQuery.getHierarchyInfo().projectsMeasures())
		{
	        xqeMsg.append(" ");
	        xqeMsg.append("The MDXQuery node does");
	        xqeMsg.append(" ");
	        xqeMsg.append(xqeDOProjectMeasureMessage);

			passed = true;
		}
		else
		{
	        xqeMsg.append(" ");
	        xqeMsg.append("The MDXQuery node does");
	        xqeMsg.append(" ");
	        xqeMsg.append("not");
	        xqeMsg.append(" ");
	        xqeMsg.append(xqeDOProjectMeasureMessage);

			passed = false;
		}
		
		traceNodeCondition(passed, xqeMsg.toString(), xqeTrace);
		return passed;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		XQETrace xqeTrace = inPlanningEnvironment.getTrace();
		MDXSummaryFunction xqeMDXAggregate = (MDXSummaryFunction)inNode;

		if (!inNode.validateChildCategories())
		{
			traceNodeCondition(false, "The children of the target CogMDXAggregate node are invalid.", xqeTrace);
			return false;
		}
		
		// Only AGGREGATE summaries are processed; a node already given another summary type is
		// left alone.
		if (xqeMDXAggregate.getSummaryType() != MDXSummaryFunctionTypeEnum.AGGREGATE)
		{
			traceNodeCondition(false, "Summary node is not an AGGRERGATE.", xqeTrace);
			return false;
		}
		
		if (xqeMDXAggregate.hasExplicitMeasureContext())
		{
			traceNodeCondition(false, " The CogMDXAggregate node has explicit measure context.", xqeTrace);
			return false;
		}
		
		// A non-empty property means the value was already stored, so this check keeps the
		// transformation from applying to the same node twice.
		if (xqeMDXAggregate.getIntersectingMeasures().size() > 0)
		{
			traceNodeCondition(false, "The intersecting measures property has already been set.", xqeTrace);
			return false;
		}

		// the aggregate node must be contained in a definition of a calculated member that is projected (eventually).
		MDXQuery xqeMDXQuery = (MDXQuery)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		MDXCalculatedMemberDefinition xqeMDXCalcMemDef = (MDXCalculatedMemberDefinition)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		
		// a calc that is not projected directly may still be projected through the dimension line.
		if (xqeMDXQuery.getProjectedReferences(xqeMDXCalcMemDef).size() == 0)
		{
			boolean isPartiallyProjected = false;

			if (!inNode.isOfCategory(OLAPNodeTypeEnum.COGMDX_AGGREGATE))
			{
				// if the measure intersects the dimension line, the calc is partially projected.
				MDXDimensionLine xqeDimensionLine = xqeMDXQuery.getDimensionLine();
				
				if (xqeDimensionLine != null)
				{
					Set<IXQEQueryNode> xqeHiers = new HashSet<IXQEQueryNode>();
					xqeDimensionLine.getProjectedReference(xqeHiers, xqeMDXCalcMemDef);
					// Any hierarchy that getProjectedReference adds counts as partial projection;
					// an empty result or a missing dimension line leaves the node rejected.
					isPartiallyProjected = (xqeHiers.size() != 0);
				}
			}
			
			if (!isPartiallyProjected)
			{
				traceNodeCondition(false, " The CogMDXAggregate node is not projected.", xqeTrace);
				return false;
			}
		}

		traceNodeCondition(true, " The CogMDXAggregate node is projected.", xqeTrace);
		return true;
	}
}

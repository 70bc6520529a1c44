package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SetMDXSummaryFunctionType extends Transformation
{
    /**
	 * Default constructor.
	 */
	public SetMDXSummaryFunctionType()
	{
		mName = "Change MDXSummaryFunction type from aggregate to type provided by measure aggregation rule.";
		mPassNumbers = new int[]{ 28 };
		// Runs in planning pass 28 and is offered only summary-function nodes.
		mTypes = new int[]{ OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };
	}

	@Override
	public void apply (IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		// find the type of the measure that we can work with
		MDXSummaryFunctionTypeEnum xqeAggregateType = findAggregateType((MDXSummaryFunction)inNode, null);
		
		// set the type on this summary function.
		((MDXSummaryFunction)inNode).setSummaryType(xqeAggregateType);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		XQETrace xqeTrace = inPlanningEnvironment.getTrace();
    	// Invalid child categories throw here rather than simply failing the condition.
    	inNode.throwOnInvalidChildCategories();
    	
    	if (((MDXSummaryFunction)inNode).getSummaryType() != MDXSummaryFunctionTypeEnum.AGGREGATE)
    	{
    		traceNodeCondition(false, "This node's type is not aggregate.", xqeTrace);
    		return false;
    	}
    	
    	MDXQuery xqeQuery = (MDXQuery)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    	// Any data-source code other than the five listed rejects the node.
    	if (!xqeQuery.getDataSourceType().equals("BW") && 
    		!xqeQuery.getDataSourceType().equals("EB") &&
    		!xqeQuery.getDataSourceType().equals("DO") &&
    		!xqeQuery.getDataSourceType().equals("TM") &&
    		!xqeQuery.getDataSourceType().equals("TMR"))
    	{
    		traceNodeCondition(false, "This transformation is only applicable for SAP, Essbase and TM1.", xqeTrace);
    		return false;
    	}
    	
    	StringBuilder xqeTraceMessage = new StringBuilder();
    	
    	MDXSummaryFunctionTypeEnum xqeType = findAggregateType((MDXSummaryFunction)inNode, xqeTraceMessage);

    	// A single associative type passes for every accepted data source.
    	if (xqeType == MDXSummaryFunctionTypeEnum.SUM ||
    		xqeType == MDXSummaryFunctionTypeEnum.MAXIMUM ||
    		xqeType == MDXSummaryFunctionTypeEnum.MINIMUM)
    	{
    		traceNodeCondition(true, "Aggregate type for measure in context is a single associative measure", xqeTrace);
    		return true;
    	}
    	
    	// SAP also accepts an explicit non associative aggregate type.
    	if (xqeQuery.getDataSourceType().equals("BW") && xqeType != MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE && xqeType != MDXSummaryFunctionTypeEnum.AGGREGATE)
    	{
    		traceNodeCondition(true, "Non associative aggregate type can be converted for SAP", xqeTrace);
    		return true;
    	}
    	
    	traceNodeCondition(false, "Aggregate type for measure in context is not a single associative measure", xqeTrace);
    	
    	return false;
	}

	/**
	 * Tries to figure out what is the associative aggregate type for this summary function.
	 * @param inSetMDXSummaryFunction The summary function to examine
	 * @param ioTraceMessage [OUT] The trace message accumulated during the algorithm
	 * @return The summary function type : associative or UNDEFINED_SUMMARY_TYPE (meaning non-associative)
	 */
	private MDXSummaryFunctionTypeEnum findAggregateType (MDXSummaryFunction inSetMDXSummaryFunction, StringBuilder ioTraceMessage)
	{
		// Starts as UNDEFINED_SUMMARY_TYPE, so the early returns and the case where no measure is
		// examined all report that value.
		MDXSummaryFunctionTypeEnum xqeType = MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE;

		// verify the hierarchy of the set.
		// every member must belong to a dimension whose members roll up.
		List<AbstractMDXNode> xqeSetChildren = 
				((AbstractMDXSet)inSetMDXSummaryFunction.getChild(0)).
						getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER, true, true, true, true, true); 
		// Any base member in the set (child 0) whose dimension does not roll up ends the search at
		// once, without adding to the trace message.
		for (int i=0; i<xqeSetChildren.size(); i++)
		{
			AbstractMDXMember xqeMember = (AbstractMDXMember)xqeSetChildren.get(i);
			if (!xqeMember.getHierarchy().getDimension().getMembersRollup())
			{
				return xqeType;
			}
		}
		
		// Let's find out if the expression uses explicit measure in the value expression
		Set<AbstractMDXMember> xqeMeasures = null;
		// Measures named in the value expression (child 1) take priority; only measures-dimension
		// members are collected, so an expression with none leaves xqeMeasures null.
		if (inSetMDXSummaryFunction.getNumberChildren() >= 2)
		{
			int[] xqeCategories = {OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
	        IXQEQueryNode[] xqeQueryNodes = 
	        	inSetMDXSummaryFunction.getChild(1).getDescendantsOfTypes(xqeCategories, false);
	        
	        // if the  value expression does not contain 
	        // measures then we do nothing.
	        for (int i=0; i<xqeQueryNodes.length; i++)
	        {
	        	AbstractMDXMember xqeMember = (AbstractMDXMember)xqeQueryNodes[i];
	        	if (xqeMember.getHierarchy().getDimension().isMeasuresDimension())
	        	{
	        		if (xqeMeasures == null)
	        		{
	        			xqeMeasures = new HashSet<AbstractMDXMember>();
	        		}
	        		xqeMeasures.add(xqeMember);
	        	}
	        }
		}

		if (xqeMeasures == null)
		{
			// Falls back to the node's intersecting measures; if those are null or empty, no rule
			// can be derived.
			xqeMeasures = inSetMDXSummaryFunction.getIntersectingMeasures();
			if (xqeMeasures == null || xqeMeasures.isEmpty())
			{
				if (ioTraceMessage != null)
				{
					ioTraceMessage.append("No value expression and no intersecting measures.");
				}
				return MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE;
			}
		}
        
        // let's find out if all measures have an aggregation rule set
        MDXCalculatedMemberDefinition xqeParentCalculatedMember = (MDXCalculatedMemberDefinition)inSetMDXSummaryFunction.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        int intMinimalMeasureSolveOrder;
        // The threshold is the solve order of the enclosing calculated member, or the maximum MDX
        // solve order when there is none, so outside a calculation only references above that
        // maximum are skipped.
        if (xqeParentCalculatedMember == null)
        {
            intMinimalMeasureSolveOrder = SolveOrderUtil.getMaxMDXSolveOrder();
        }
        else
        {
            intMinimalMeasureSolveOrder = xqeParentCalculatedMember.getSolveOrder();
        }
        Iterator<AbstractMDXMember> xqeIntersectingMeasuresIterator = xqeMeasures.iterator();
		AbstractMDXMember xqeFirstMeasure = null;
        MDXHierInfo xqeHierInfo = ((AbstractMDXNode)inSetMDXSummaryFunction.getChild(0)).getHierarchyInfo(); // info of the set;

		while (xqeIntersectingMeasuresIterator.hasNext()){
			// For each child get the MDXSummaryFunctionTypeEnum type corresponding to its aggregateRule
            
            AbstractMDXMember xqeMember = xqeIntersectingMeasuresIterator.next();
            if (xqeMember.getType() ==  OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                // A reference above the threshold is ignored entirely; if every measure is
                // skipped, xqeFirstMeasure stays null and the result stays undefined.
                if (((MDXCalculatedMemberReference)xqeMember).getSolveOrder() > intMinimalMeasureSolveOrder)
                {
                    // calculation with higher solve order than AGG has no aggregation rule intersecting AGG
                    continue; 
                }

                // The summary type is only understood for SUM calculations at this time.
                IXQEQueryNode xqeCalcExpression = ((MDXCalculatedMemberReference)xqeMember).getDefinition().getChild(0);
                // Only a calculation whose definition's first child is a count node is accepted,
                // and it is treated as SUM; any other calculation makes the whole result
                // undefined.
                if (xqeCalcExpression.getType() != OLAPNodeTypeEnum.MDX_COUNT)
                {
                	if (ioTraceMessage != null)
                	{
                		ioTraceMessage.append("The calculation: '");
                		ioTraceMessage.append(((MDXCalculatedMemberReference)xqeMember).getUniqueName());
                		ioTraceMessage.append("' intersects this AGGREGATE and has a lower solve order. ");
                		ioTraceMessage.append("  Calculations do not have aggregation rules.");
                	}
                    return MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE;
                }
                if (xqeFirstMeasure == null)
                {
                    xqeType = MDXSummaryFunctionTypeEnum.SUM;
                    xqeFirstMeasure = xqeMember;
                }
                else if (xqeType != MDXSummaryFunctionTypeEnum.SUM)
                {
                	if (ioTraceMessage != null)
                	{
                		ioTraceMessage.append(" The aggregate rule of measure : '");
                		ioTraceMessage.append(((MDXCalculatedMemberReference)xqeMember).getUniqueName());
                		ioTraceMessage.append("' is different from the aggregate rule of the fist measure.");
                	}
                    xqeType = MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE;
                    break;
                }
            }
            // Calculated references end here and skip the base-member rule lookup below.
            if (xqeMember.getType() !=  OLAPNodeTypeEnum.MDX_BASE_MEMBER)
            {
                continue;
            }
			// The rule is resolved against the set's hierarchy info, so one measure can yield
			// different types for different sets.
			MDXSummaryFunctionTypeEnum xqeTmpType = ((BaseMember)xqeMember).getSummaryFunctionType(xqeHierInfo);
			if (xqeFirstMeasure == null)
			{
				xqeType = xqeTmpType;
				xqeFirstMeasure = xqeMember;
			}
			else if (xqeType != xqeTmpType)
			{
				if (ioTraceMessage != null)
				{
					ioTraceMessage.append(" The aggregate rule of measure: '");
					ioTraceMessage.append (((BaseMember)xqeMember).getUniqueName());
					ioTraceMessage.append("' is : '");
					ioTraceMessage.append (((BaseMember)xqeMember).getMeasureAggregateRuleForGivenSet(xqeHierInfo).getModelName());
					ioTraceMessage.append("', that is different from the aggregate rule of the fist measure.");
				}
				xqeType = MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE;
				break;
			}
		}
		
		if (ioTraceMessage != null)
		{
			if (xqeType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE)
			{
				ioTraceMessage.append("Impossible to find an explicit aggregation rule. ");
			}
			else
			{
				ioTraceMessage.append("All measures for MDXSummary node of type AGGREGATE have the same aggregation rule. ");
			}
		}
		
		return xqeType;
	}
}

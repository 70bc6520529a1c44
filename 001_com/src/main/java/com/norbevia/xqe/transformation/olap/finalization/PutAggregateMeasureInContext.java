/*
 * Rewrites an AGGREGATE summary function whose value expression is a tuple holding a measure. The
 * function node is swapped for a value tuple that holds a reference to a new calculated member
 * built from the summary, followed by the measure. passesNodeCondition defers an inner aggregate
 * while its nearest ancestor summary still qualifies. nodeCondition and apply then search for a
 * context hierarchy in the same order: the aggregate set, the measure's own tuple, the query's
 * dimension line, and finally an unreferenced cube hierarchy. That last fallback is stored on the
 * query under PROP_AGGREGATE_UNREF_HIERARCHY so that later applications reuse it.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * This rule eliminates the aggregate measure within a summary function by
 * placing it within a calculated member.
 */
public final class PutAggregateMeasureInContext extends Transformation
{
    /**
     *  Property defines the hierarchy to use when a projected hierarchy is not avaiable for the aggregate calculation. 
     */
    public static final String PROP_AGGREGATE_UNREF_HIERARCHY = "aggregateUnrefHierarchy";

    /**
     * Default constructor.
     */
    public PutAggregateMeasureInContext()
    {
        mName = "Put the Aggregate Measure in Context With the Aggregate Function.";
        // Runs in pass 42 on MDX_SUMMARY_FUNCTION nodes only.
        mPassNumbers = new int[]{42};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode target,
            final PlanningEnvironment planEnv)
    {
        IXQENodeFactory factory = planEnv.getNodeFactory();
        MDXQuery query = (MDXQuery) target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXSummaryFunction summaryNode = (MDXSummaryFunction) target; 
        // Child 0 is the aggregate set and child 1 the value expression; nodeCondition has already
        // required exactly two children and a measure that getMeasure can find.
        AbstractMDXMember inputMember = getMeasure(target.getChild(1));
        
        // build the value node that replaces the aggregate
        
        MDXValue valueNode   = (MDXValue) factory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
        // The new tuple will receive the calculated member reference first and the measure second.
        MDXTuple tupleNode   = (MDXTuple) factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        valueNode.addChild(tupleNode);
        
        IHierarchy hiera = null;
        
        // first, try and use the aggregate set for a context hierarchy..
        
        AbstractMDXSet set = (AbstractMDXSet) target.getChild(0);
        // Same search order as nodeCondition, so a hierarchy accepted there is found again here.
        hiera = getHierarchyFromAggregateSet(set);
        
        // if this didn't work, look at the tuple expression.
        if (hiera == null)
        {
            // The measure's parent is the tuple inside child 1, because getMeasure returns a
            // direct child of that tuple.
            hiera = getHierarchyFromValueExpressionTuple((MDXTuple) inputMember.getParent());
        }
        
        // Now look at the dimension line for a suitable context

        if (hiera == null)
        {
            AbstractMDXMember dimLineContextMember = getDimensionLineMember(query);
            if (dimLineContextMember != null)
            {              
                // found a suitable hierarchy on the dim line.  Add it to the aggregate as context.

                MDXHierInfo hi = dimLineContextMember.getHierarchyInfo();
                // Only projected hierarchy 0 of the dimension line member is used, and the member
                // itself becomes part of the summary's context.
                hiera = hi.getProjectedHierarchy(0);
                summaryNode.addMemberToContext(factory, dimLineContextMember, true);
            }
        }
        
        // worst case, use an unreferenced hierarchy available in the cube;
        // store a hint to be used in the calculated member building phase.
        
        if (hiera == null)
        {
            // nodeCondition throws when this lookup yields null, so a passed condition means a
            // hierarchy is expected here; writing it back keeps every fallback aggregate in the
            // query on one hierarchy.
            hiera = getUnreferencedHierarchy(query);
            query.setPropertyValue(PROP_AGGREGATE_UNREF_HIERARCHY, hiera);

            // The default member of the fallback hierarchy is added to the summary's context in
            // place of a real member.
            MDXDefaultMember defaultMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, hiera);
            summaryNode.addMemberToContext(factory, defaultMember, true);
        }
        
        // Now create the replacement calculated member and solve order.  The solve order is equal
        // to the summary calculation solve order, if not contained within another calculated member, 
        // otherwise the enclosing calculated member's solve order is added to it.
        // For slicer summary functions sticking outside the edges, the value must be the cubeCalcSolveOrder.
        
        MDXCalculatedMemberDefinition cmd = 
            (MDXCalculatedMemberDefinition) target.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

        // The ancestor lookups above are made while target is still in the tree; this swap then
        // puts valueNode where the summary was.
        IXQEQueryNode parent = target.getParent();
        parent.exchangeChildNode(target, valueNode);
        
        // Example: with a summary solve order of 5 inside a calculated member of solve order 10,
        // the reference gets 15; with no enclosing definition it gets 5.
        int solveOrder = SolveOrderUtil.getSummaryCalcSolveOrder();
        
        if (cmd != null)
        {
            solveOrder = cmd.getSolveOrder() + SolveOrderUtil.getSummaryCalcSolveOrder();
        }

        // The slicer case overrides both values above with the cube calculation solve order.
        if (summaryNode.isSlicerCalcIntersectingWithSeveralProjCalc())
        {
            solveOrder = SolveOrderUtil.getCubeCalcSolveOrder();
        }
        
        // The detached summary node is handed to the builder along with the hierarchy, the "_AG"
        // suffix and the solve order.
        MDXCalculatedMemberReference cmdReference = MDXBuilder.buildMDXCalculatedMemberReference(factory, query, hiera, "_AG", summaryNode, solveOrder);
        tupleNode.addChild(cmdReference);
        
        // The measure is taken out of the old value tuple, which may drop that tuple's value node
        // too, and then appended, so the new tuple reads (calculated member, measure).
        deleteMeasure(inputMember);        
        tupleNode.addChild(inputMember);
    }    
    
    /**
     * Returns the first projected hierarchy outside the measures dimension on which the set is not
     * context dependent; a set projecting only measures yields null.
     */
    IHierarchy getHierarchyFromAggregateSet(AbstractMDXSet set)
    {
        MDXHierInfo hiInfo = set.getHierarchyInfo();
        for (int i = 0; i < hiInfo.getNumProjectedHierarchies(); i++)
        {
            if (!hiInfo.getProjectedHierarchy(i).getDimension().isMeasuresDimension())
            {
                if (!set.isContextDependent(hiInfo.getProjectedHierarchy(i)))
                {
                    return hiInfo.getProjectedHierarchy(i);
                }

            }
        }
        
        return null;
    }

    /**
     * Considers only members projecting exactly one hierarchy; the measure itself is skipped
     * because its hierarchy is in the measures dimension.
     */
    IHierarchy getHierarchyFromValueExpressionTuple(MDXTuple tuple)
    {
        for (int i = 0; i < tuple.getNumberChildren(); i++)
        {
            AbstractMDXMember member = (AbstractMDXMember) tuple.getChild(i);
            MDXHierInfo hiInfo = member.getHierarchyInfo();
            
            if (hiInfo.getNumProjectedHierarchies() == 1)
            {
                if (!hiInfo.getProjectedHierarchy(0).getDimension().isMeasuresDimension())
                {
                    if (!member.isContextDependent(hiInfo.getProjectedHierarchy(0)))
                    {
                        return hiInfo.getProjectedHierarchy(0);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first member of the dimension line's first child when that child is a tuple and
     * both levels pass category validation; otherwise null.
     */
    AbstractMDXMember getDimensionLineMember(MDXQuery query) 
    {
        MDXDimensionLine dimLine = query.getDimensionLine();
        
        if (dimLine != null && dimLine.validateChildCategories() 
                && dimLine.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE 
                && dimLine.getChild(0).validateChildCategories())
        {
           return (AbstractMDXMember) dimLine.getChild(0).getChild(0);
        }
        return null;
    }
    
    /**
     * Returns the first base or default member in the value tuple whose hierarchy info projects
     * measures; any other expression shape, such as a non-value node, gives null.
     */
    AbstractMDXMember getMeasure(IXQEQueryNode valueExpression)
    {
        if (valueExpression.getType() == OLAPNodeTypeEnum.MDX_VALUE 
                && valueExpression.validateChildCategories()
                && valueExpression.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
        {
            MDXTuple tuple = (MDXTuple) valueExpression.getChild(0);
            
            if (tuple.validateChildCategories())
            {
                for (int j = 0; j < tuple.getNumberChildren(); j++)
                {
                    AbstractMDXMember inputMember = (AbstractMDXMember) tuple.getChild(j);

                    if (   inputMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER
                            || inputMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
                    {
                        MDXHierInfo hiInfo = inputMember.getHierarchyInfo();
                        if (hiInfo.projectsMeasures())
                        {
                            return inputMember;
                        }
                    }
                }
            }
        }
        return null;
    }
    

    /**
     * Removes the member from its tuple and, if that leaves the tuple empty, removes the tuple's
     * value node from its parent as well.
     */
    void deleteMeasure(AbstractMDXMember member)
    {
        IXQEQueryNode tuple = member.getParent();
        tuple.detachChild(member);
        if (tuple.getNumberChildren() == 0)
        {
            IXQEQueryNode value = tuple.getParent();
            value.getParent().detachChild(value);
        }        
    }

    /**
     * Shared by nodeCondition and apply; only apply writes the property, so the check in
     * nodeCondition reads whatever an earlier apply stored.
     */
    IHierarchy getUnreferencedHierarchy(MDXQuery query)
    {
        // Reuse the hierarchy stored on the query by an earlier application, if any;
        // otherwise ask the query for one.
        
        IHierarchy hiera = (IHierarchy) query.getPropertyValue(PROP_AGGREGATE_UNREF_HIERARCHY);
        if (hiera == null)
        {
            hiera = query.getUnreferencedHierarchy();
        }
        
        return hiera;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target,
            PlanningEnvironment planEnv)
    {
        XQETrace trace = planEnv.getTrace();
        // A summary outside any MDX query is never rewritten.
        if (target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
        {
            traceNodeCondition(false,
                    "The summary function is not a descendant of an MDXQuery node.",
                    trace);
            return false;
        }
        
        IXQEQueryNode ancestorSummary = target.getAncestorOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        
        // We need to defer applying this transformation as long as there
        // are outer summary functions that should be transformed first.
        
        XQETrace nullTrace = null;
        // The first evaluations pass a null trace so they leave no trace entries; only the final
        // call records its reasons.
        boolean canApplyTransform = nodeCondition(target, nullTrace);
        if (canApplyTransform)
        {
            // Only the nearest summary ancestor is checked; if it would itself qualify, the inner
            // aggregate waits until that ancestor has been rewritten.
            if (ancestorSummary != null && nodeCondition(ancestorSummary, nullTrace))
            {
                traceNodeCondition(false, "This transformation must be applied first to its ancestor summary function.", trace);
                return false;
            }
        }
        
        return nodeCondition(target, trace);
    }
    
    /**
     * Follows the same hierarchy search as apply without changing the tree, and throws instead of
     * returning false when no hierarchy is found at all.
     */
    private boolean nodeCondition(IXQEQueryNode target, XQETrace trace)
    {
        MDXSummaryFunction summaryFn = (MDXSummaryFunction) target;
        if (summaryFn.getSummaryType() != MDXSummaryFunctionTypeEnum.AGGREGATE)
        {
            if (trace != null)
            {
              traceNodeCondition(false, "The target MDXSummaryFunction node is not of type MDXSummaryFunction.AGGREGATE.", 
                trace);
            }
            return false;
        }
        
        // Invalid child categories raise an exception before the child count is examined.
        summaryFn.throwOnInvalidChildCategories();
        if (summaryFn.getNumberChildren() != 2)
        {
            if (trace != null)
            {
                traceNodeCondition(false, 
                        "The aggregate node does not have a value expression.", 
                         trace);
            }
            return false;            
        }
        
        // A tuple holding only non-measure members, or a measure that is neither a base nor a
        // default member, fails here.
        AbstractMDXMember inputMember = getMeasure(target.getChild(1));
        if (inputMember == null)
        {
            if (trace != null)
            {
                traceNodeCondition(false, "The value expression is not an MDXTuple that "
                        + "contains a BaseMember measure.", 
                        trace);
            }
            return false;
        }
        
        IHierarchy hiera = null;
        
        // First, try using the aggregate set expression for the context hierarchy.
        
        AbstractMDXSet aggregateSet = (AbstractMDXSet) target.getChild(0);
        hiera = getHierarchyFromAggregateSet(aggregateSet);

        if (hiera != null)
        {
            if (trace != null)
            {
              traceNodeCondition(true, 
                "The target MDXSummaryFunction node has an MDXTuple value expression which "
                + "contains a BaseMember measure, and the summary set projects a hierarchy "
             + "upon which which it is not context dependent.", 
                trace);
            }
            
            return true;

        }

        // Next, try using the value expression tuple for the context hierarchy.
        
        MDXTuple measureTuple = (MDXTuple) inputMember.getParent();
        hiera = getHierarchyFromValueExpressionTuple(measureTuple);
        if (hiera != null)
        {
            if (trace != null)
            {
              traceNodeCondition(true,
                "The target MDXSummaryFunction node has an MDXTuple value expression which "
                + "contains a BaseMember measure and another AbstractMDXMember expression that "
                + "projects a hierarchy upon which is it not context depdendant, and that "
                + "can be used to create a new calculated member.", 
                trace);
            }
            
            return true;
        }
        
        // Next, attempt determining a hierarchy from the dimension line.
        
        MDXQuery query = (MDXQuery) target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        AbstractMDXMember dimLineMember = null;
        dimLineMember = getDimensionLineMember(query);

        if (dimLineMember != null)
        {
            MDXHierInfo hi = dimLineMember.getHierarchyInfo();
            // A dimension line member makes the condition pass through its projected hierarchy 0.
            hiera = hi.getProjectedHierarchy(0);
        }
  
        if (hiera != null)
        {
            if (trace != null)
            {
                traceNodeCondition(true, 
                  "The target MDXSummaryFunction node has an MDXTuple value expression which "
                  + "contains a BaseMember measure, and there is an AbstractMDXMember on the "
                  + "MDXDimensionLine that projects a hierarchy that can be used to create a "
                  + "new calculated member.", 
                  trace);
            }
            
            return true;
        }
        
        
        // Lastly, find an unreferenced hierarchy directly from the cube.
        
        hiera = getUnreferencedHierarchy(query);
        // Because a stored property is read first, once apply has saved a fallback hierarchy,
        // later aggregates pass here without asking the query again.
        if (hiera == null)
        {
            // No usable hierarchy at all aborts planning with the rule name and the target node's
            // id.
            throw new XQEOlapUnsupportedQueryException(
                  XQEMessageKeys.PLN_TransformationFailNoUnrefHier,
                  mName,
                  XQEIntegerPool.getInteger(target.getId().intValue()).toString());
        }

        if (trace != null)
        {
          traceNodeCondition(true, 
            "The target MDXSummaryFunction node has an MDXTuple value expression which "
            + "contains a BaseMember measure, and there is an unreferenced hierarchy "
            + "available in the cube that can be used to create a new calculated member.", 
            trace);
        }
        
        return true;
    }

}

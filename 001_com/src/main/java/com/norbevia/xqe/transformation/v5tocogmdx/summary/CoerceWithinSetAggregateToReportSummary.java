package com.norbevia.xqe.transformation.v5tocogmdx.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation coerces a WITHIN SET aggregate function that is projected
 * as a sibling of the set it aggregates to a report summary.
 */
public final class CoerceWithinSetAggregateToReportSummary
    extends AbstractCoerceWithinSetToReportSummary
{
    /**
     * Constructor.
     */
    public CoerceWithinSetAggregateToReportSummary()
    {
        mName = "Coerce WITHIN SET aggregate to report summary.";
        // Runs only in planning pass 4, and only on nodes of type 201032, the type the
        // member-summary conversion in this package creates.
        mPassNumbers = new int[] {4};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Does nothing beyond the base class; the override only restates the inherited behaviour.
        super.apply(node, environment);
    }

    @Override
    public boolean passesQueryCondition(
        IXQEQueryNode node, 
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // On failure the result is returned untraced, so only a passing condition is written to
        // the trace.
        boolean status = queryCondition(node, environment);
        if (!status)
            return status;
        
        traceQueryCondition(
            status,
            "Node is a summary function (not flagged as a report summary yet)"
                + " within a member function and a value set.",
            trace);
        return status;
    }

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node, 
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // As with the query condition, only a passing node condition is traced.
        boolean status = nodeCondition(node, environment);
        if (!status)
            return status;
        
        traceNodeCondition(
            status,
            "This expression is projected as a sibling to the set it"
                + " aggregates.",
            trace);
        
        return status;
    }

    @Override
    protected V5ValueSet getSiblingProjectingAggregationSet(V5ValueSet aggregate)
    {
        // The aggregation set is looked up among real siblings first; the wider search over other
        // groups is a fallback, so a sibling match always wins.
        List< IXQEQueryNode> potentialSiblings = getSiblings(aggregate, null);

        // look for the aggregation set among the siblings first,
        // else among the value sets projected in other groups
        IXQEQueryNode aggregationSet = getAggregationSet(aggregate, null);
        V5ValueSet aggregatedSet
            = findProjectedAgregationSet(potentialSiblings, aggregationSet);
        if (aggregatedSet == null)
        {
            // The old list is emptied before the reference is replaced, so the first candidates
            // are never mixed into the second search.
            potentialSiblings.clear();
            potentialSiblings = getNonSiblings(aggregate);
            aggregatedSet 
                = findProjectedAgregationSet(potentialSiblings, aggregationSet);
        }
        
        // A match found either way is still rejected unless both nodes sit in the same nesting
        // context; otherwise null is returned.
        if ((aggregatedSet != null)
            && haveSameContext(aggregatedSet, aggregate))
        {
            return aggregatedSet;
        }
        
        return null;
    }
    
    /**
     * Checks if both projected value sets and aggregate are of the same
     * context.
     */
    protected boolean haveSameContext(
        V5ValueSet aggregatedSet,
        V5ValueSet aggregate)
    {
        // Each side starts at its grandparent, which must be a 101050 or 101049 node; any other
        // shape means the contexts cannot match.
        IXQEQueryNode aggregatedSetAncestor = aggregatedSet.getParent();        
        if (   (aggregatedSetAncestor.getParent().getType()
                    != V5NodeTypeEnum.EDGEGROUP)
            && (aggregatedSetAncestor.getParent().getType()
                    != V5NodeTypeEnum.EDGE))
        {
            return false;
        }
        aggregatedSetAncestor = aggregatedSetAncestor.getParent();

        IXQEQueryNode aggregateAncestor = aggregate.getParent();        
        if (   (aggregateAncestor.getParent().getType()
                    != V5NodeTypeEnum.EDGEGROUP)
            && (aggregateAncestor.getParent().getType()
                    != V5NodeTypeEnum.EDGE))
        {
            return false;
        }
        aggregateAncestor = aggregateAncestor.getParent();
        
        // If both the ancestors are V5QueryBlocks they have the same context
        if (   (aggregatedSetAncestor.getType() == V5NodeTypeEnum.EDGE)
            && (aggregateAncestor.getType() == V5NodeTypeEnum.EDGE))
        {
            return true;
        }
        
        // Both paths climb in step; identical ancestors just move up, while differing ones must
        // project the same path value set to be skipped over.
        while (   (aggregatedSetAncestor != null)
               && (aggregateAncestor != null))
        {
            if (aggregatedSetAncestor != aggregateAncestor)
            {
                V5ValueSet aggregatedPathValueSet = null;
                // Exactly one 101057 child is needed on each side to compare paths; none or
                // several ends the test with false.
                IXQEQueryNode[] aggregatedPathValueSets
                    = aggregatedSetAncestor
                        .getChildrenOfType(V5NodeTypeEnum.VALUESET);
                if (aggregatedPathValueSets.length == 1)
                {
                    aggregatedPathValueSet 
                        = (V5ValueSet) aggregatedPathValueSets[0];
                }
                else
                    return false;
                
                V5ValueSet aggregatePathValueSet = null;
                IXQEQueryNode[] aggregatePathValueSets
                    = aggregateAncestor
                        .getChildrenOfType(V5NodeTypeEnum.VALUESET);
                if (aggregatePathValueSets.length == 1)
                {
                    aggregatePathValueSet 
                        = (V5ValueSet) aggregatePathValueSets[0];
                }
                else
                    return false;

                // Check if the hierarchy info is equal
                if (!(aggregatedPathValueSet.getHierarchyInfo())
                        .equals(aggregatePathValueSet.getHierarchyInfo()))
                {
                    return false;
                }
                
                // Both paths project the same set
                if (aggregatePathValueSet.getChild(0).isSameExpression(
                    aggregatedPathValueSet.getChild(0), false))
                {
                    // Skip an enclosing function call that projects the same
                    // set on the aggregated set path
                    if (aggregatedSetAncestor.getParent()
                        .getType() == V5NodeTypeEnum.EDGEGROUP)
                    {
                        IXQEQueryNode currAggregatedSetAncestor
                            = aggregatedSetAncestor.getParent();
                        IXQEQueryNode[] currAggregatedPathValueSets
                            = currAggregatedSetAncestor
                                .getChildrenOfType(V5NodeTypeEnum.VALUESET);
                        if (currAggregatedPathValueSets.length == 1)
                        {
                            V5ValueSet currAggregatedPathValueSet
                                = (V5ValueSet) currAggregatedPathValueSets[0];
                            if (   (aggregatedPathValueSet.getHierarchyInfo()
                                        .equals(currAggregatedPathValueSet
                                            .getHierarchyInfo()))
                                && (aggregatedPathValueSet.getChild(0)
                                        .isSameExpression(
                                            currAggregatedPathValueSet
                                                .getChild(0), false)))
                            {
                                // Only the aggregated-set path moves here; the loop then compares
                                // the new pair again without climbing the other side.
                                aggregatedSetAncestor
                                    = currAggregatedSetAncestor;
                                continue;
                            }
                        }
                    }

                    // Skip an enclosing function call that projects the same
                    // set on the aggregate path
                    if (aggregateAncestor.getParent()
                        .getType() == V5NodeTypeEnum.EDGEGROUP)
                    {
                        IXQEQueryNode currAggregateAncestor
                            = aggregateAncestor.getParent();
                        IXQEQueryNode[] currAggregatePathValueSets
                            = currAggregateAncestor
                                .getChildrenOfType(V5NodeTypeEnum.VALUESET);
                        if (currAggregatePathValueSets.length == 1)
                        {
                            V5ValueSet currAggregatePathValueSet
                                = (V5ValueSet) currAggregatePathValueSets[0];
                            if (   (aggregatePathValueSet.getHierarchyInfo()
                                        .equals(currAggregatePathValueSet
                                            .getHierarchyInfo()))
                                && (aggregatePathValueSet.getChild(0)
                                        .isSameExpression(
                                            currAggregatePathValueSet
                                                .getChild(0), false)))
                            {
                                aggregateAncestor = currAggregateAncestor;
                                continue;
                            }
                        }
                    }
                }
                // aggregatedPathValueSet is a V5QueryBlock without predicates
                else if ((aggregatedPathValueSet.getChild(0)
                            .getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
                       && (aggregatedPathValueSet.getChild(0)
                            .getNumberChildren() == 1)
                       && (aggregatedPathValueSet.getChild(0).getChild(0)
                            .getType() == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN))
                {
                    // Move up to the enclosing function call, if any
                    if (aggregatedSetAncestor.getParent()
                        .getType() == V5NodeTypeEnum.EDGEGROUP)
                    {
                        aggregatedSetAncestor = aggregatedSetAncestor
                            .getParent();
                        continue;
                    }
                    else
                        return false;
                }
                // aggregatePathValueSet is a V5QueryBlock without predicates
                else if ((aggregatePathValueSet.getChild(0)
                    .getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
                     && (aggregatePathValueSet.getChild(0)
                            .getNumberChildren() == 1)
                     && (aggregatePathValueSet.getChild(0).getChild(0)
                            .getType() == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN))
                {
                    // Move up to the enclosing function call, if any
                    if (aggregateAncestor.getParent()
                        .getType() == V5NodeTypeEnum.EDGEGROUP)
                    {
                        aggregateAncestor = aggregateAncestor
                            .getParent();
                        continue;
                    }
                    else
                        return false;
                }
                else
                // Non V5QueryBlock
                {
                    return false;
                }
            }
            
            // Both paths are equal at this level, so both climb one step; leaving the allowed
            // 101050/101049 chain means the contexts differ.
            if ((aggregatedSetAncestor.getParent().getType() 
                    != V5NodeTypeEnum.EDGEGROUP)
                && (aggregatedSetAncestor.getParent().getType()
                    != V5NodeTypeEnum.EDGE))
            {
                return false;
            }
            aggregatedSetAncestor = aggregatedSetAncestor.getParent();
            
            if ((aggregateAncestor.getParent().getType() 
                    != V5NodeTypeEnum.EDGEGROUP)
                && (aggregateAncestor.getParent().getType()
                    != V5NodeTypeEnum.EDGE))
            {
                return false;
            }
            aggregateAncestor = aggregateAncestor.getParent();
            
            // If both the ancestors are V5QueryBlocks we have reached the root
            // which means that they have the same context
            if (   (aggregatedSetAncestor.getType() == V5NodeTypeEnum.EDGE)
                && (aggregateAncestor.getType() == V5NodeTypeEnum.EDGE))
            {
                return true;
            }
        }
        // Reached when an ancestor is null, i.e. a path ran out before both hit 101049.
        return false;
    }

    /**
     * Scans the list of potential siblings to find a ValueSet that is projected
     * that is also the aggregated set. 
     */
    protected V5ValueSet findProjectedAgregationSet(
            List< IXQEQueryNode> potentialSiblings,
            IXQEQueryNode aggregationSet)
    {
        // Returns the first candidate whose first child is the same expression as the aggregation
        // set; order decides ties. Every candidate is cast to V5ValueSet, so the list must hold
        // only such nodes.
        for (IXQEQueryNode potentialSibling : potentialSiblings)
        {
            IXQEQueryNode v5Set = potentialSibling.getChild(0);
            if (aggregationSet.isSameExpression(v5Set, false))
                return (V5ValueSet) potentialSibling;
        }
        return null;
    }
    
    /**
     * Return the list of non-siblings of the given aggregateSet
     * They are usually the members within the same level of the 
     * aggregate set.
     */
    protected List< IXQEQueryNode> getNonSiblings(V5ValueSet aggregateSet)
    {
        // An aggregate whose grandparent is not 101050 gets an empty list.
        List< IXQEQueryNode> nonSiblings = new ArrayList< IXQEQueryNode>();
        
        // Note: we examine the possibility that the query block of the aggregate set
        // and query block of its aggregated set projected valueSet set be at the
        // same level, however in different nesting groups.
        
        IXQEQueryNode parentGroup = aggregateSet.getParent();
        IXQEQueryNode orgGroup = parentGroup;
        if (   (parentGroup.getParent().getType()
                    == V5NodeTypeEnum.EDGEGROUP))
        {
            parentGroup = parentGroup.getParent();
            
            // Step 1: Get all the V5ValueSet that are projected within the same context
            //         and that are of category members
            
            // go up the types to find the ancestor V5QueryBlock (there may be two together) 
            while (   (parentGroup != null)
                && (   (parentGroup.getParent().getType()
                           == V5NodeTypeEnum.EDGEGROUP)
                    || (parentGroup.getParent().getType()
                           == V5NodeTypeEnum.EDGE)))
            {
                parentGroup = parentGroup.getParent();
                
                List< IXQEQueryNode> valueSets 
                    = parentGroup.getDescendantsOfTypeOrdered(
                              V5NodeTypeEnum.VALUESET, false);
                
                // find any nodes that represent query blocks or groups within the parent group context
                // these will be excluded because they represent other contexts
                for (IXQEQueryNode currValueSet : valueSets)
                {
                    IXQEQueryNode currParent = currValueSet.getParent();
                    
                    // exclude this node if it represents this aggregate expression or an aggregated expression
                    if (   (orgGroup == currParent)
                        || (orgGroup.isAncestor(currParent))
                        || (currParent.isAncestor(orgGroup)))
                    {
                        // valueSet is an ancestor of the aggregate expression in the context
                        continue;
                    }
                    
                    // this is a valid added valueSet
                    IXQEQueryNode v5Set = currValueSet.getChild(0);
                    // A single candidate outside category 201120 empties the whole result, not
                    // just that level.
                    if (v5Set.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
                        nonSiblings.add(currValueSet);
                    else
                        // members are not possible siblings of aggregate when other types are present
                        return new ArrayList< IXQEQueryNode>();
                }

                // if we have some non-siblings, eliminate those that have a different hier
                if (!nonSiblings.isEmpty())
                {
                    // use valueSets list to store valid non-siblings
                    valueSets.clear();
                    // The collected candidates are moved into valueSets so nonSiblings can be
                    // refilled with only those whose hierarchy matches.
                    valueSets.addAll(nonSiblings);
                    nonSiblings.clear();
                    
                    // - aggregateSet should have a valueSet forebear that has the same hier as me
                    IXQEQueryNode aggregationSet 
                        = getAggregationSet(aggregateSet, null);

                    // eliminate all valueSets that have a different hier
                    for (IXQEQueryNode currValueSet : valueSets)
                    {
                        // Only candidates of category 201122 or type 201116 are kept, and only
                        // when their hierarchy info equals the aggregation set's; the rest are
                        // dropped.
                        if (   (currValueSet.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
                            || (currValueSet.getChild(0).getType()
                                    == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER))
                        {
                            V5SimpleNode v5Set =  (V5SimpleNode) currValueSet.getChild(0);
                            if (v5Set.getHierarchyInfo().equals(
                                ((V5SimpleNode) aggregationSet).getHierarchyInfo()))
                                nonSiblings.add(currValueSet);
                        }
                    }
                }
            }
            
            return nonSiblings;
        }

        return nonSiblings;
    }
}

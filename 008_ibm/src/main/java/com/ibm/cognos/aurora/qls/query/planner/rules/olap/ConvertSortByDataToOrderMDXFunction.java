/*
 * Turns a SortByData action that sits directly under a set or axis specification into an MDX Order
 * node in pass 2. The inherited context-dependent check runs first, and then the parent's type is
 * tested. apply wraps the sets or selections in a new MDXOrder and adds a context tuple as its
 * sort key. It then sets the ordering type from an explicit sort key child when one exists, and
 * otherwise from the action's own direction and keep-hierarchy flag.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXOrder;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTuple;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByData;

/**
 * Converts a sort by data node used as a set or axis action
 * into an MDX order.
 *
 */
public class ConvertSortByDataToOrderMDXFunction extends ContextDependentRule
{

    public ConvertSortByDataToOrderMDXFunction()
    {
        this.mName = "Replace set or axis action SortByData with the MDX Order function.";
        this.mPassNumbers = new int[] { 2 };
        this.mTypes = new int[] { QueryNodeTypeEnum.SORT_BY_DATA };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment environment) 
    {
        // The base class condition must pass before the parent type is examined. When it fails,
        // this method returns false without adding a trace of its own.
        if (!super.passesNodeCondition(query, environment)){
            return false;
        }
        XQETrace trace = environment.getTrace();
        //SortByData needs to be used as a set/axis action to be converted.
        int parentNodeType = query.getParent().getType();
        // For example, a SortByData whose parent is neither a SETSPEC nor an AXISSPEC is rejected.
        if (parentNodeType != QueryNodeTypeEnum.SETSPEC &&
            parentNodeType != QueryNodeTypeEnum.AXISSPEC)
        {
            traceNodeCondition(false, "The SortByData node is not a set/axis action.", trace);
            return false;
        }
        traceNodeCondition(true, "The SortByData set/axis action needs to be converted to an MDX Order.", trace);
        return true;
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        // The SORTKEY child is optional, and null here selects the fallback path below.
        ISortKey sortKey = (ISortKey)query.getFirstChildByType(QueryNodeTypeEnum.SORTKEY); 
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The original node is handed to createNode as the source of the new order node.
        MDXOrder newNode = (MDXOrder)nodeFactory.createNode(QueryNodeTypeEnum.MDX_ORDER, query);
        wrapSetsOrSelections(query, newNode, nodeFactory);
        
        // The tuple built from the node's context becomes the value the order sorts by.
        MDXTuple tupleNode = constructContextTuple(query, nodeFactory);
        newNode.addChild(tupleNode);
        // The value -1 is only an initial value, and one of the two branches below always replaces
        // it.
        int sortingType = -1;
        // With no sort key, the ordering type comes from the action itself, and any direction
        // other than Ascending counts as descending.
        if (sortKey == null)
        {
            SortByData sortByDataAction = (SortByData)query;
            sortingType = MDXOrder.determineSortType(
                    sortByDataAction.getSortDirection() == ESortDirection.Ascending, 
                    sortByDataAction.isKeepHierarchy());
        }else 
        {
            // A sort key child takes precedence, and its own settings decide the ordering type.
            sortingType = MDXOrder.determineSortType(sortKey);            
        }
        
        newNode.setOrderingProperty(sortingType);
    }
}

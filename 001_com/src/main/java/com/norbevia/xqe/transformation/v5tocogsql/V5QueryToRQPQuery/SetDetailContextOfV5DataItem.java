/*
 * Sets the detail context of the V5 data items in a query that owns a selection, provided the
 * query lies under a query set that already contains an RQPQuery. Depending on two governors,
 * apply first gathers the original data items behind detail filters that are not
 * post-auto-aggregation and behind selection items whose aggregate is none. These items are forced
 * to compute a detail context even under autoSummary. Each processed data item then receives
 * either a data item reference to its own name or a copy of its detail expression with droppable
 * aggregates removed. Items that have an original data item are processed only when one of several
 * query-kind checks holds.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

public class SetDetailContextOfV5DataItem extends Transformation
{
    public SetDetailContextOfV5DataItem()
    {
        mName = "SetDetailContextOfV5DataItem";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { V5NodeTypeEnum.SELECTION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5Selection selection = (V5Selection)node;
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // Holds original data items, each at most once. A data item in this list gets a computed
        // detail context rather than a self reference, even when autoSummary is on.
        List<IXQEQueryNode> needDetailContext = new ArrayList<IXQEQueryNode>();
        if (node.getGovernors().getRemoveAggregateOpWhenFltPAAIsFalse())
        {
            // Only filters applied before auto aggregation contribute, and each of their data
            // items is mapped to the original it was derived from.
            IXQEQueryNode[] detailFilters = query.getV5DetailFilters();
            for (IXQEQueryNode f : detailFilters)
            {
                V5DetailFilter filter = (V5DetailFilter)f;
                if (!filter.getPostAutoAggregation())
                {
                    getOriginalV5DataItem(filter, needDetailContext);
                }
            }
        }

        // Check all dataItems in selection to find out which aggregate syntaciclly 
        // needs to be removed based on the @aggregate attribute of V5dataItem.
        if (node.getGovernors().getRemoveAggregateOpWhenDataItemAggIsNone())
        {
	        IXQEQueryNode[] dataItemsInSelection = selection.getChildren();
	        for (IXQEQueryNode di : dataItemsInSelection)
	        {
	            V5DataItem dataItem = (V5DataItem)di;
	            String aggregate = dataItem.getAggregateProperty();
	            if (aggregate != null && aggregate.equals("none"))
	            {
	                getOriginalV5DataItem(dataItem, needDetailContext);
	            }
	        }
        }
        
        // autoSummary of the selection; an absent value counts as true.
        Boolean autoSumAttribute = selection.getBooleanPropertyValue("autoSummary");
        boolean autoSummary = (autoSumAttribute == null || autoSumAttribute.booleanValue()) ? true : false;

        // Decide whether data items derived from an original data item also get a detail context.
        boolean generateDetailContextForDecomposedQuery = false;
        // Any single condition is enough. Without one, data items that have an original data item
        // are skipped in the loop below.
        if (querySet.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null
            || !query.isRelStyle()
            || query.isDMR()
            || query.isROLAP()
            || query.isDMRtoRQP()
            || query.getDynamicSQS() != null
            || query.getPropertyValue("queryForNonDSQSItems") != null
        )
        {
            generateDetailContextForDecomposedQuery = true;
        }

        
        // Every data item under the query is visited, not only those in this selection. An item
        // counts as needing a detail context when it is itself one of the collected originals.
        IXQEQueryNode[] allDataItems = query.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for (IXQEQueryNode di : allDataItems)
        {
        	V5DataItem dataItem = (V5DataItem)di;
        	V5DataItem originalV5DataItem = dataItem.getOriginalV5DataItem();
            if ((originalV5DataItem == null) || generateDetailContextForDecomposedQuery)
            {
                applyOnDataItem(environment, (V5DataItem)di, autoSummary, needDetailContext.contains(di));
            }
        }
    }

    /**
     * Every early return sets a reference to the item's own name; only when droppable aggregates
     * exist does the detail context become a modified expression. Example: with autoSummary false
     * and aggregate automatic, a detail expression total([Revenue]) whose total has no FOR clause
     * and is accepted by RQPUtilities ends up as [Revenue].
     */
    private void applyOnDataItem(PlanningEnvironment environment, V5DataItem dataItem, boolean autoSummary, boolean needDetailContextForDataItemOrFilter)
    {
        // With autoSummary and no explicit need for a detail context, the data item refers to itself.
        if (autoSummary && !needDetailContextForDataItemOrFilter)
        {
            IXQEQueryNode dataItemRef = environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItem.getNameProperty());
            dataItem.setDetailContext(dataItemRef);
            return;
        }

        // An aggregate other than automatic or calculated keeps the data item as its own detail context.
        String aggr = dataItem.getAggregateProperty();
        // A null aggregate property is treated like automatic and falls through; values such as
        // total or none return here with a self reference.
        if ((aggr != null) && !aggr.equals("automatic") && !aggr.equals("calculated"))
        {
            IXQEQueryNode dataItemRef = environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItem.getNameProperty());
            dataItem.setDetailContext(dataItemRef);
            return;
        }

        // This first search only decides whether a copy is needed at all, and it leaves the
        // original expression untouched.
        List<IXQEQueryNode> aggregatesToBeDropped = getAggregatesThatCanBeDropped(dataItem.getDetailExpression());
        if (aggregatesToBeDropped.size() == 0)
        {
            IXQEQueryNode dataItemRef = environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItem.getNameProperty());
            dataItem.setDetailContext(dataItemRef);
            return;
        }

        // Make a copy of the expression and modify that instead.
        IXQEQueryNode dataItemExpr = environment.getNodeFactory().deepCopyNode(dataItem.getDetailExpression());

        // Find the droppable aggregates again, now inside the copy.
        aggregatesToBeDropped = getAggregatesThatCanBeDropped(dataItemExpr);

        // The search must run on the copy, because extracting the nodes from the first list would
        // change the data item's own detail expression.
        for (IXQEQueryNode aggregate : aggregatesToBeDropped)
        {
            // When the copy's root is itself a dropped aggregate, its first child becomes the new
            // root before extraction. The detail context is then the aggregate's argument rather
            // than a detached node.
            if (aggregate == dataItemExpr)
            {
                dataItemExpr = aggregate.getChild(0);
            }
            aggregate.extract();
        }

        dataItem.setDetailContext(dataItemExpr);
    }

    /**
     * Appends, without duplicates, the original of each data item found under the given node; data
     * items with no original add nothing. The list serves as both input and output, so repeated
     * calls accumulate into one list.
     */
    private void getOriginalV5DataItem(IXQEQueryNode filterOrDataItemNode, List<IXQEQueryNode> originalV5DataItems)
    {
        IXQEQueryNode[] dataItemRefUnderFilter = filterOrDataItemNode.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for (IXQEQueryNode dir : dataItemRefUnderFilter)
        {
            V5DataItem dataItemref = (V5DataItem)dir;
            IXQEQueryNode originalV5DataItem = dataItemref.getOriginalV5DataItem();
            if (originalV5DataItem != null)
            {
                if (!originalV5DataItems.contains(originalV5DataItem))
                {
                    originalV5DataItems.add(originalV5DataItem);
                }
            }
        }
    }

    /**
     * Keeps the summary and analytic functions of the expression that have no FOR clause and pass
     * RQPUtilities.isAggregateToBeAdjustedForDetailContext, and whose summary-function ancestor is
     * absent or not a group aggregation. A null search result gives an empty list.
     */
    private List<IXQEQueryNode> getAggregatesThatCanBeDropped(IXQEQueryNode dataItemExpr)
    {
        IXQEQueryNode[] aggrFuncNodes = getAggregateFuncNodes(dataItemExpr);
        List<IXQEQueryNode> aggrThatCanBeDropped = new ArrayList<IXQEQueryNode>();
        if (aggrFuncNodes == null)
        {
            return aggrThatCanBeDropped;
        }
        
        for (IXQEQueryNode node : aggrFuncNodes)
        {
        	V5AggregateFunction aggregate = (V5AggregateFunction)node;
            if (
                (aggregate.getForClause() == null)
                && RQPUtilities.isAggregateToBeAdjustedForDetailContext(aggregate)
            )
            {
                V5AggregateFunction aggregateAncestor =
                	(V5AggregateFunction)aggregate.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
                if (aggregateAncestor == null || !isSummaryAggregate(aggregateAncestor))
                {
                    aggrThatCanBeDropped.add(aggregate);
                }
            }
        }
        return aggrThatCanBeDropped;
    }

    private IXQEQueryNode[] getAggregateFuncNodes(IXQEQueryNode expr)
    {
        int[] aggrFuncTypes  = new int[]
        {
            V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
            V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
        };

        // applyOnDataItem allows for the expression root itself being one of the returned nodes.
        return expr.getDescendantsOfTypes(aggrFuncTypes, true);
    }

    private boolean isSummaryAggregate(V5AggregateFunction aggregate)
    {
        int functionSubType = aggregate.getSubType();
        return RQPUtilities.isGroupAggrationFunction(functionSubType);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace xqeTrace = environment.getTrace();
        // Each rejection is traced with its reason. The node must lie within a V5 query scope,
        // that query must be attached to a query set, and the query set must already contain an
        // RQPQuery node.
        if (!node.isWithinScope(V5NodeTypeEnum.QUERY, OLAPNodeTypeEnum.MDX_QUERY))
        {
            traceNodeCondition(false, "The node is not a relational query.", xqeTrace);
            return false;
        }

        V5Query v5Query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);

        V5QuerySet querySet = (V5QuerySet)v5Query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet == null)
        {
            traceNodeCondition(false, "The query is out of the tree.", xqeTrace);
            return false;
        }
        if (!querySet.hasDescendantOfType(RQPNodeTypeEnum.RQPQUERY, false))
        {
            traceNodeCondition(false, "The query is not a relational query.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "Generate the detail context.", xqeTrace);
        return true;
    }
}

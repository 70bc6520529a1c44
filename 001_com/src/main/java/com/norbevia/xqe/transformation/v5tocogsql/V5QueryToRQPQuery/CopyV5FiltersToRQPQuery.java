/*
 * Copies the filters of the V5 query behind an RQP query node into that query's detail and summary
 * filter lists. passesNodeCondition accepts the node only when it has no filter list child yet and
 * at least one filter is not "prohibited" and is not a master-detail filter that gets skipped.
 * apply sends each detail filter either to the detail list, with its data items rewritten to their
 * detail context, or through convertToSummaryFilter when shouldBeConvertedToSummaryFilter says so.
 * It expands each summary filter and demotes it to a detail filter when it has no aggregate and
 * either names a grouping item or has no standard rollup; otherwise a copy goes to the summary
 * list. Conversions are reported as planning response messages.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transformation that fills an RQPQuery's filter lists from its referenced V5 query, converting
 * filters between detail and summary form where the rules in shouldBeConvertedToSummaryFilter and
 * the summary loop of apply require it.
 */
public class CopyV5FiltersToRQPQuery extends RQPTransformation
{
    public CopyV5FiltersToRQPQuery()
    {
        // Registers the transformation for pass 13, on RQPQUERY nodes only, in top-down fast mode.
        mName = "Copy V5 filters to RQPQuery.";
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        // The node is assumed to be an RQPQuery because mTypes limits this transformation to
        // RQPQUERY nodes.
        RQPQuery rootQuery = (RQPQuery) node;

        V5Query v5Query = rootQuery.getRefV5Query();
        IXQENodeFactory factory = environment.getNodeFactory();

        boolean isQueryRef = false;
        // A query with no RQPSQL ancestor is treated as a query reference. passesNodeCondition
        // uses the same test, and the two must stay in step or the guard and apply will disagree
        // on which filters count.
        RQPSql rqpSql = (RQPSql) node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        if (rqpSql == null)
        {
            isQueryRef = true;
        }

        //Detail filters
        IXQEQueryNode[] detailFilters = v5Query.getV5DetailFilters();

        for (int i = 0; i < detailFilters.length; i++)
        {
            // We don't copy any master detail filters that are at the top of the query.
            V5DetailFilter detailFilter = (V5DetailFilter) detailFilters[i];
            // A missing property yields null, which is not Boolean.TRUE, so the filter is then
            // treated as an ordinary detail filter.
            boolean isMasterDetailFilter = (detailFilter.getPropertyValue("masterDetailDFilter") == Boolean.TRUE);
            // Master-detail filters are dropped only for query references; inside an RQPSQL they
            // are copied like any other filter.
            if (isMasterDetailFilter && isQueryRef)
            {
                continue;
            }
            String filterUsage = detailFilter.getUseProperty();
            // getUseProperty must not return null here, because compareTo is called on it. Any
            // value other than "prohibited" (for example "required" or "optional") lets the filter
            // be copied.
            if (filterUsage.compareTo("prohibited") != 0)
            {
                IXQEQueryNode filterExpression = factory.deepCopyNode(detailFilters[i]);
                //Convert data items in detail filter to detail context
                boolean shouldBeConvertedToSummaryFilter = shouldBeConvertedToSummaryFilter(detailFilters[i],v5Query,environment);
                // The conversion gets the original V5 filter with duplicateFilterExpr true, so it
                // works on its own deep copy and the V5 query's filter is left untouched.
                if (shouldBeConvertedToSummaryFilter)
                    CopyV5FiltersToRQPQuery.convertToSummaryFilter(environment,rootQuery,(V5DetailFilter) detailFilters[i],true);
                else 
                {
                    IXQEQueryNode[] v5DataItems = filterExpression.getDescendantsOfType(
                                                                        V5NodeTypeEnum.DATAITEM, false);

                    // Each data item node in the copy is exchanged for its detail-context
                    // expression, so the filter no longer refers to the data item nodes.
                    for (IXQEQueryNode v5DataItem : v5DataItems)
                    {
                        // replace with detailed expression
                        v5DataItem.exchange(((V5DataItem) v5DataItem).getDetailContext(environment));
                    }
                    
                    // filterExpression is added by reference, so the property set on it just after
                    // this still reaches the filter held in the list.
                    rootQuery.addToDetailFilterList(environment, filterExpression);  
                    //save original V5 filter expression to be used in RQPFilter planning, detail filter code preparation.
                    IXQEQueryNode orgfilterExpression = factory.deepCopyNode(detailFilters[i].getChild(0));
                    // The saved expression is child 0 of the unmodified V5 filter, taken before
                    // any data item replacement, and the later detail filter planning reads it
                    // under the key "orgFltExpr".
                    filterExpression.setPropertyValue("orgFltExpr", orgfilterExpression);
                }
            }
        }

        //Summary filters aggregate expression.
        IXQEQueryNode[] summaryFilters = v5Query.getV5SummaryFilters();
        for (int i = 0; i < summaryFilters.length; i++)
        {
            // The same non-null rule on the use property applies as for detail filters.
            String filterUsage = ((V5SummaryFilter) summaryFilters[i]).getUseProperty();
            if (filterUsage.compareTo("prohibited") != 0)
            {
                IXQEQueryNode filterExpression = factory.deepCopyNode(summaryFilters[i]);
                // Expansion changes the deep copy in place: data items under a FOR clause and
                // non-aggregate data items become their detail context, and aggregate data items
                // become their aggregate expression.
                filterExpression = expandFilterExpression(filterExpression, environment);
                // The aggregate check runs on the expanded expression, so an aggregate that comes
                // only from a data item's aggregate expression also keeps the filter a summary
                // filter.
                boolean exprHasAggregate = RQPUtilities.hasAggregateInExpression(
                                                  filterExpression.getChild(0));
                boolean mustBeSummaryFilter = true;
                if (exprHasAggregate == false)
                {
                    boolean fltItemIsGroupingItem = false;
                    boolean fltRollupAsStdAggr = false;
                    // Data items are read from the original summary filter because expansion has
                    // already exchanged the data item nodes in the copy.
                    IXQEQueryNode[] v5DataItems = summaryFilters[i].getDescendantsOfType(
                            V5NodeTypeEnum.DATAITEM, false);

                    // Both flags are ORed over all data items: a single grouping item, or a single
                    // standard rollup aggregate, sets its flag.
                    for (IXQEQueryNode v5DataItem : v5DataItems)
                    {
                        String dataItemName = ((V5DataItem) v5DataItem).getNameProperty();
                        RQPDataItem projection = rootQuery.findProjection(dataItemName);
                        if (projection != null && projection.isGroupingItem())
                        {
                            //At this point we know the data item is a grouping item.
                            fltItemIsGroupingItem = true;
                        }

                        if (V5AggregateEnum.isStandardAggregate(((V5DataItem) v5DataItem).getRollupAggregateProperty()))
                        {
                            fltRollupAsStdAggr = true;
                        }
                    }

                    //Change to detail filter if a data item is a grouping item or no rollup aggregate is standard.
                    if (fltItemIsGroupingItem == true || fltRollupAsStdAggr == false)
                    {
                        // Example: a filter on a non-grouping item whose rollup is a standard
                        // aggregate stays a summary filter. A filter on a grouping item becomes a
                        // detail filter. A filter with no data items at all leaves
                        // fltRollupAsStdAggr false, so it also becomes a detail filter.
                        mustBeSummaryFilter = false;
                        //transform summary filter->detail filter and add to RQPQuery
                        V5DetailFilter v5DetailFilter = (V5DetailFilter) factory.createNode(
                                                                 V5NodeTypeEnum.DETAILFILTER);
                        // The new detail filter gets the expanded expression, not the original, so
                        // its data items are already replaced.
                        v5DetailFilter.addChild(factory.deepCopyNode(filterExpression.getChild(0)));
                        v5DetailFilter.setOriginalExpression(((V5SummaryFilter)summaryFilters[i]).getOriginalExpression());
                        v5DetailFilter.setPropertyValue("convertedFromSummary", Boolean.TRUE);
                        rootQuery.addToDetailFilterList(environment, v5DetailFilter);
                        // A filter marked by an earlier split at AND gets the "part of summary
                        // filter" message with the converted text and is reported without an
                        // owning node. A whole filter gets the plain message, tied to the V5
                        // summary filter.
                        if(summaryFilters[i].getPropertyValue("splitFilterAtAND") !=null)
                        {
                            StringBuilder sb = new StringBuilder();
                            v5DetailFilter.getChild(0).writeFormattedText(sb);
                            //issue a message about detail filter has partially transformed from summary filter,
                            ResponseMessage respMsg = new ResponseMessage(
                                    1,
                                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                    XQEMessageKeys.PLN_ConvertedPartOfSummaryFilterToDetailFilter,
                                    v5DetailFilter.getOriginalExpression(),
                                    rootQuery.getName(), sb.toString());
                            environment.getRequestEnvironment().getResponseMessageFolder().
                                appendPlanningResponseMessage(respMsg,null, 
                                environment.getRoot());
                        }else
                        {
                            //issue a message about detail filter has transformed from summary filter,
                            ResponseMessage respMsg = new ResponseMessage(
                                    1,
                                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                    XQEMessageKeys.PLN_ConvertedSummaryFilterToDetailFilter,
                                    rootQuery.getName(), v5DetailFilter.getOriginalExpression());
                            environment.getRequestEnvironment().getResponseMessageFolder().
                                appendPlanningResponseMessage(respMsg, summaryFilters[i], 
                                environment.getRoot());
                        }
                    }
                }

                if (mustBeSummaryFilter == true)
                {
                    // The list receives a fresh deep copy of the original, unexpanded V5 summary
                    // filter; the expanded filterExpression is used only to decide the filter's
                    // form.
                    rootQuery.addToSummaryFilterList(
                                  environment,
                                  environment.getNodeFactory().deepCopyNode(summaryFilters[i]));
                }
            }
        }
    }

    /**
     * Convert a detail filter to a summary filter.
     * @param duplicateFilterExpr if true, the filter expression is copied instead of being detached from the detail filter
     */
    public static void convertToSummaryFilter(PlanningEnvironment environment, RQPQuery rootQuery, V5DetailFilter detailFilter,
                                                                                        boolean duplicateFilterExpr)
    {
        // The new filter inherits the detail filter's original expression text and
        // post-auto-aggregation setting and is marked "convertedFromDetail".
        V5SummaryFilter summaryFilter = (V5SummaryFilter) environment.getNodeFactory().createNode(V5NodeTypeEnum.SUMMARYFILTER);
        summaryFilter.setPropertyValue("convertedFromDetail", Boolean.TRUE);
        summaryFilter.setOriginalExpression(detailFilter.getOriginalExpression());
        summaryFilter.setPostAutoAggregation(detailFilter.getPostAutoAggregation());
        IXQEQueryNode filterExpression = detailFilter;
        // Without duplication the expression is detached from the caller's detail filter, which is
        // left with no child 0.
        if (duplicateFilterExpr)
        {//deep copy so the original detail filter stays intact.
            filterExpression = environment.getNodeFactory().deepCopyNode(detailFilter);
        }
        // Only child 0, the filter's condition, is moved under the summary filter; the detail
        // filter node itself is not added.
        summaryFilter.addChild(filterExpression.getChild(0).detach());
        rootQuery.addToSummaryFilterList(environment, summaryFilter);
    }

    /**
     * Rewrites the data items of a filter copy in place and returns the same node it was given.
     * For example, in a filter "Revenue > 100" where Revenue is an aggregate data item, Revenue is
     * exchanged for its aggregate expression.
     */
    private IXQEQueryNode expandFilterExpression(IXQEQueryNode filterExpression, PlanningEnvironment environment)
    {
        IXQEQueryNode[] v5DataItems = filterExpression.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, 
                                                                                                    false);

        for (IXQEQueryNode v5DataItem : v5DataItems)
        {
            // The FOR clause test comes first, so a data item under a FOR clause always takes its
            // detail context, even when it is an aggregate.
            if (v5DataItem.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)
            {
                // replace with detailed expression
                v5DataItem.exchange(((V5DataItem) v5DataItem).getDetailContext(environment));
            }
            else if (((V5DataItem) v5DataItem).isAggregate() == false)
            {
                IXQEQueryNode detailExp = ((V5DataItem) v5DataItem).getDetailContext(environment);

                v5DataItem.exchange(detailExp);
            }
            else{
                IXQEQueryNode aggrExp = ((V5DataItem) v5DataItem).getAggregateExpression(environment);
                // replace with aggregate expression
                v5DataItem.exchange(aggrExp);
            }
        }
        return filterExpression;
    }

    /**
     * Detail filters should be transformed into summary filters when they contain aggregates, or when
     * they are applied after auto aggregation and refer to something other than plain detail references.
     * Filters inside a query dimension are never transformed.
     */
    private boolean shouldBeConvertedToSummaryFilter(IXQEQueryNode filter, V5Query v5Query, PlanningEnvironment environment)
    {
        // skip it if the detail filter is in a query dimension.
        if (filter.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null)
            return false;
        
        // Any aggregate in the filter forces a summary filter, whatever its post-auto-aggregation
        // setting.
        if (RQPUtilities.hasAggregateInExpression(filter))
        {
            return true;
        }
        // Only filters applied after auto aggregation may become summary filters.
        Boolean postAutoAggregation = ((V5DetailFilter)filter).getPostAutoAggregation();
        
        // A missing setting counts as false, so the filter stays a detail filter.
        if(postAutoAggregation == null || postAutoAggregation == Boolean.FALSE)
            return false;
        
        IXQEQueryNode[] detailExprNodes = RQPUtilities.getDetailExprNodes(filter);
        
        int detailExprNodesCount = detailExprNodes.length;
        if (detailExprNodesCount == 0)
        {
            // postAutoAggregation is already known to be TRUE here, so a filter with no detail
            // expression nodes always returns true.
            if (postAutoAggregation != null && postAutoAggregation == Boolean.TRUE)
            {
                return true;
            }
            return false;
        }
        // Returns true at the first node that is not a plain reference. Query item references
        // count only when they come from a data item that has an original V5 data item. A bound
        // data item reference also counts when it is a query reference item. Any other node type
        // returns true at once.
        for (IXQEQueryNode v5DIRef : detailExprNodes)
        {
            if (v5DIRef.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE || 
                    v5DIRef.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE)
            {
                if (isOriginallyDataItemRef(v5DIRef)||isPartOfExpressionOfDataItemRef(v5DIRef))
                    return true;
            }else if (v5DIRef.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
            {
                V5BoundDataItemReference v5BoundDataItemRef = (V5BoundDataItemReference)v5DIRef;
                if (v5BoundDataItemRef.isQueryRefItem()&&
                        (isOriginallyDataItemRef(v5BoundDataItemRef)||isPartOfExpressionOfDataItemRef(v5BoundDataItemRef)))
                    return true;
            }else
            {
                return true;
            }
        }
        // Reaching this point means every detail node is a plain reference, so the filter stays a
        // detail filter and a warning about its post-auto-aggregation setting is issued. Filters
        // split at AND get a variant that carries the filter text and no owning node.
        if (filter.getPropertyValue("splitFilterAtAND") == null)
        {
            ResponseMessage respMsg = new ResponseMessage(
                1,
                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.WRN_ConvertDetailFilterPAATrueToFalse,
                v5Query.getRootQueryName(),
                ((V5DetailFilter)filter).getOriginalExpression() );
            environment.getRequestEnvironment().getResponseMessageFolder().
                appendPlanningResponseMessage(respMsg, filter, environment.getRoot());
        }else
        {
            StringBuilder sb = new StringBuilder();
            filter.writeFormattedText(sb);
            ResponseMessage respMsg = new ResponseMessage(
                1,
                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.WRN_ConvertPartOfDetailFilterPAATrueToFalse,
                ((V5DetailFilter)filter).getOriginalExpression(),
                v5Query.getRootQueryName(),
                sb.toString() );
            environment.getRequestEnvironment().getResponseMessageFolder().
                appendPlanningResponseMessage(respMsg, null, environment.getRoot());
        }
        
        return false;

    }

    /**
     * True only when the identifier's direct parent is a DATAITEM that has an original V5 data
     * item. The identifier must have a parent.
     */
    public static boolean isOriginallyDataItemRef(IXQEQueryNode identifier)
    {
        IXQEQueryNode v5DI = identifier.getParent();
        if (v5DI.getType()==V5NodeTypeEnum.DATAITEM
                && ((V5DataItem)v5DI).getOriginalV5DataItem()!=null)
            return true;
        else
            return false;
    }

    /**
     * True when the identifier sits in a value expression directly under such a data item, or when
     * a DATAITEM ancestor found by walking up has an original V5 data item.
     */
    public static boolean isPartOfExpressionOfDataItemRef(IXQEQueryNode identifier)
    {
        IXQEQueryNode expr = identifier.getParent();
        IXQEQueryNode v5DI = expr.getParent();

        if ((V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP == expr.getType()) &&
             (V5NodeTypeEnum.DATAITEM == v5DI.getType()) &&
             (null != ((V5DataItem)v5DI).getOriginalV5DataItem()) )
            return true;

        IXQEQueryNode parent = identifier.getParent();
        // The walk stops at the first DATAITEM or DETAILFILTER and tests each ancestor only after
        // stepping to it, so an identifier whose direct parent is a DATAITEM returns false here.
        // The walk relies on one of those two types lying above the identifier.
        while (parent.getType() != V5NodeTypeEnum.DATAITEM && 
                parent.getType()!=V5NodeTypeEnum.DETAILFILTER)
        {
            parent=parent.getParent();
            if (parent.getType()==V5NodeTypeEnum.DATAITEM &&
                    ((V5DataItem)parent).getOriginalV5DataItem()!=null)
                return true;
        }
        return false;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        // already copied, don't do it again
        if (node.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST) != null ||
            node.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST) != null)
        {
            // Either list being present means apply has already run on this query; running it
            // again would add every filter a second time.
            traceNodeCondition(false, "The V5 filters are already copied in RQPQuery.", xqeTrace);
            return false;
        }
        V5Query v5Query = ((RQPQuery) node).getRefV5Query();
        IXQEQueryNode[] detailFilters = v5Query.getV5DetailFilters();
        IXQEQueryNode[] summaryFilters = v5Query.getV5SummaryFilters();
        if (detailFilters.length == 0 && summaryFilters.length == 0)
        {
            traceNodeCondition(false, "The V5 query does not have detail/summary filters.", xqeTrace);
            return false;
        }

        // We don't copy any master detail filters that are at the top of the query.
        boolean isQueryRef = false;
        RQPSql rqpSql = (RQPSql) node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        if (rqpSql == null)
        {
            isQueryRef = true;
        }

        // Returns at the first copyable detail filter, using the same skip rules as apply. A
        // filter that apply later converts to a summary filter still counts here.
        for (int i = 0; i < detailFilters.length; i++)
        {
            V5DetailFilter detailFilter = (V5DetailFilter) detailFilters[i];
            boolean isMasterDetailFilter = (detailFilter.getPropertyValue("masterDetailDFilter") == Boolean.TRUE);
            if (isMasterDetailFilter && isQueryRef)
            {
                continue;
            }
            String filterUsage = detailFilter.getUseProperty();
            if (filterUsage.compareTo("prohibited") != 0)
            {
                traceNodeCondition(true, "There is at least one detail filter needs to be copied into RQPQuery.", xqeTrace);
                return true;
            }
        }

        for (int i = 0; i < summaryFilters.length; i++)
        {
            String filterUsage = ((V5SummaryFilter) summaryFilters[i]).getUseProperty();
            if (filterUsage.compareTo("prohibited") != 0)
            {
                traceNodeCondition(true, "There is at least one summary filter needs to be copied into RQPQuery.", xqeTrace);
                return true;
            }
        }
        traceNodeCondition(false, "There are no filters need to be copied into RQPQuery.", xqeTrace);
        return false;
    }
}

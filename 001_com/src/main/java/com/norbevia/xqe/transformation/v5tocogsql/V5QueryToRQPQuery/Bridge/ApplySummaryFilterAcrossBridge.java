package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPBridgeTabularQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Processes V5SummaryFilter nodes for dimensions across a bridge
 * 
 * Footer and header filters are propagated to the bridge query to get filtered group by keys.
 * The number of fact records supporting a bridge row is later determined by the most detailed shore
 * shared with the filter. This shore allows the row number to be restored from bridge query to be
 * compared to the row number calculated for fact rows.
 * 
 * Aggregates in raw filters (or converted to raw filters) are always aggregated to its most detailed shore such that
 * all fact rows supporting a bridge row pass, or all fact rows supporting a bridge row fail.
 * The shore of the aggregate cannot be orthogonal to the shore determining the fact rows supporting a bridge row, otherwise
 * a single fact row may pass for one shore and then fail for another.
 */
public class ApplySummaryFilterAcrossBridge extends RQPTransformation {

    /**
     * Registered for pass 39 on nodes of type 101011, the type this transformation casts to
     * V5SummaryFilter, visited top-down.
     */
    public ApplySummaryFilterAcrossBridge() {
        mName = "Apply Summary Filter Across Bridge";
        mPassNumbers = new int[] { 39 };
        mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // The summary filter's query must have at least one subquery, and the first one is taken
        // as the filter query that owns the default bridge tabular query.
        V5SummaryFilter summaryFilter = (V5SummaryFilter) node;
        RQPQuery outerQuery = RQPNode.getRQPQuery(summaryFilter);
        RQPQuery filterQuery = (RQPQuery) outerQuery.getSubqueryList()
                                                    .getChild(0);
        RQPBridgeTabularQuery bridgeTabularQuery = filterQuery.getDefaultBridgeTabularQuery();
        
        // determine if the filter expression contains items from different shores
        if (ApplyAggregatesAcrossBridge.expressionUsesMultipleShores(bridgeTabularQuery, summaryFilter, true)) {
            // A filter whose items span more than one shore cannot be pushed across the bridge,
            // because one fact row could pass for one shore and fail for another, so planning
            // stops here.
            throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeMultiShoreSummaryFilter, 
                                          outerQuery.getName(), summaryFilter.getPropertyValue("originalExpression")
                                                                             .toString());
        }
        
        // determine the filter scope (the level of the dimensions in the filter expression)
        Set<String> scope = generateFilterScope(environment, summaryFilter, outerQuery);
        
        // determine if the filter should be applied to the report, or just each detail row of the fact query
        // (default to applying at the report)
        // The following conditions will split the filter to apply to each group by row
        // - the V5SummaryFilterLevel node was generated
        //   (these are used for promptedSet filters and from the MoveQueryItems transformation when 
        //    a dataItem cannot be evaluated)
        // - an aggregate break clause is found in the filter expression
        // - the V5SummaryFilter node was converted for a detail filter
        boolean forReportScope = (summaryFilter.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL) == null) &&
                                 (summaryFilter.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false) == null) &&
                                 (summaryFilter.getPropertyValue("convertedFromDetail") !=  Boolean.TRUE);

        // process all dataItemRefs in the filter
        List<IXQEQueryNode> refs = summaryFilter.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        // The refs list is captured before the loop, so detaching a break clause or replacing an
        // aggregate parent below does not disturb the iteration.
        for (IXQEQueryNode ref : refs) {
            
            // drop the break clause that holds the reference to the data item
            if (ref.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
                // A ref directly under a break clause only names scope, and the scope was already
                // read into the scope set above, so the whole clause is dropped instead of being
                // rewritten.
                ref.getParent().detach();
                continue;
            }
            
            RQPDataItemRef dataItemRef = (RQPDataItemRef) ref;
            // The item is looked up by name in the bridge tabular query; a name that is absent
            // there would fail on the null checks below.
            RQPDataItem referencedItem = bridgeTabularQuery.getRQPDataItemByName(dataItemRef.getName());
            
            // determine the subtype of the aggregate, defaulting to the subtype of the data item
            // (could appear as a projectionList item)
            int aggregateType = ApplyAggregatesAcrossBridge.getDataItemAggregateSubtype(referencedItem);
            
            // the dataItemRef may be already contained in a V5ValueSummaryFunction
            // (e.g. count(distinct ItemRef))
            if (dataItemRef.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
                // An existing aggregate around the ref overrides the default subtype, and it is
                // unwrapped so that a single aggregate is rebuilt later over the row number item.
                V5AggregateFunction aggregateFunction = 
                        (V5AggregateFunction) dataItemRef.getParent();
                aggregateType = aggregateFunction.getSubType();
                IXQEQueryNode parent = dataItemRef.getParent().getParent();
                parent.exchangeChildNode(dataItemRef.getParent(), dataItemRef, false);
            }
 
            // the referenced item may be a grouping item, so just use the grouping item name
            if (referencedItem.isGroupingItem()) {
                // A grouping item carries the same value on every supporting fact row, so it is
                // projected through the filter query as it is and needs no row number aggregate.
                RQPDataItemRef tabularItemRef = RQPDataItemRef.create(environment, bridgeTabularQuery.getName(), referencedItem.getName());                
                RQPDataItem item = filterQuery.getRQPDataItem(environment,
                                     tabularItemRef,
                                     referencedItem);                    
                dataItemRef.setName(item.getName());
                dataItemRef.setQueryName(filterQuery.getName());
                continue;
            }
            
            // otherwise the referenced item is not a grouping item, so a summary function must
            // be used to calculate the group row number in order to be compared in the detailFilter
            RQPDataItem item = processNonGroupingItem(environment, filterQuery, bridgeTabularQuery, referencedItem, scope, forReportScope, aggregateType);             
            // The ref is redirected to the filter query's generated item so that the moved
            // expression refers to that query's projection.
            dataItemRef.setName(item.getName());
            dataItemRef.setQueryName(filterQuery.getName());
        }

        // move the entire filter expression into a new detailFilter of the main query
        IXQEQueryNode detailFilter = environment.getNodeFactory()
                                                .createNode(V5NodeTypeEnum.DETAILFILTER);
        // The filter expression is assumed to be the summary filter's first child; it is moved
        // before the summary filter is detached so that it survives as a detail filter of the
        // outer query.
        IXQEQueryNode filterExpression = summaryFilter.getChild(0);
        filterExpression.move(detailFilter);
        outerQuery.addToDetailFilterList(environment, detailFilter);
        summaryFilter.detach();
    }

    /**
     * Determines the dimension scope of the filter
     * from its summary filter levels, its aggregate break clauses,
     * or the grouping items of the projection list
     */
    private Set<String> generateFilterScope(PlanningEnvironment environment,
                                            V5SummaryFilter summaryFilter, RQPQuery outerQuery) {
        // A LinkedHashSet keeps the first-seen order and drops duplicate names, so a dimension
        // named twice adds only one scope item.
        Set<String> scope = new LinkedHashSet<String>();
        // look for an explicitly generated level (e.g. for promptedSet)
        IXQEQueryNode[] levels = summaryFilter.getChildrenOfTypeOrdered(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
        // Explicit levels take precedence; break clauses are only read when no level exists, and
        // the projection's grouping items are used only when neither exists.
        if (levels.length > 0) {
            for (IXQEQueryNode level : levels) {
                V5SummaryFilterLevel filterLevel = (V5SummaryFilterLevel) level;
                scope.add(filterLevel.getRefDataItem());
            }
        }
        // otherwise look for a forClause in the filter expression
        // (filters converted from detail will have explictly generated forClauses)
        else {
            List<IXQEQueryNode> breakClauses = summaryFilter.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
            if (breakClauses.size() > 0) {
                for (IXQEQueryNode breakClause : breakClauses) {
                    // Each break clause is expected to hold a dataItemRef as its first child; only
                    // that first child contributes to the scope.
                    RQPDataItemRef itemRef = (RQPDataItemRef) breakClause.getChild(0);
                    scope.add(itemRef.getName());
                }
            }
            // otherwise the scope is every grouping item in the projection list
            else {
                for (IXQEQueryNode item : outerQuery.getProjectionList()
                                                    .getChildren()) {
                    RQPDataItem dataItem = (RQPDataItem) item;
                    if (dataItem.isGroupingItem()) {
                        IXQEQueryNode expression = dataItem.getExpression();
                        // A grouping item's expression is assumed to be a dataItemRef, and the
                        // referenced name, not the item's own name, becomes the scope entry.
                        scope.add(((RQPDataItemRef)expression).getName());
                    }
                }
            }
        }
        return scope;
    }
        

    /**
     * Generates the row number dataItem and appropriate aggregate to reference it
     * @param referencedItem
     *            the dataItem which was referenced in the raw filter expression
     * @param scope
     *            the names of the dataItems added to the aggregate's V5AggregateBreakClause
     *            when the filter is not applied at report scope
     */
    private RQPDataItem processNonGroupingItem(PlanningEnvironment environment, RQPQuery filterQuery, RQPBridgeTabularQuery bridgeTabularQuery, RQPDataItem referencedItem, Set<String> scope, 
                                               boolean forReportScope, int aggregateType) {

        // get the scope for the row number (shore and orthogonal scope)
        List<IXQEQueryNode> rowNumberScope = getRowNumberScope(environment, bridgeTabularQuery, scope, referencedItem);

        // create the row number dataItem
        RQPDataItem tabularItem = 
                bridgeTabularQuery.generateRowNumber(environment, referencedItem, rowNumberScope, false); // always false as we only do this for a single shore
       
        RQPDataItemRef tabularItemRef = RQPDataItemRef.create(environment, bridgeTabularQuery.getName(),
                                                  tabularItem.getName());
        
        // create the aggregate to reference the dataItem
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // A new summary aggregate over the row number item replaces the raw reference, keeping the
        // subtype taken from the original aggregate or data item.
        V5ValueSummaryFunction aggr = (V5ValueSummaryFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        aggr.setSubType(aggregateType);
        aggr.addChild(tabularItemRef);
        // override the aggregate scope if requested for a detail filter
        V5AggregateBreakClause breakClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        // The break clause is always added; it stays empty for report scope and receives copies of
        // the filter's scope items otherwise, so each group by row gets its own value.
        aggr.addChild(breakClause);
        if (!forReportScope) {
            List<IXQEQueryNode> aggregateScope = getScope(environment, filterQuery, scope);
            for (IXQEQueryNode scopeItem : aggregateScope) {
                breakClause.addChild(scopeItem);
            }
        }

        // The aggregate is registered in the filter query, which may return an item that already
        // exists there; the caller uses whatever name comes back.
        RQPDataItem item = filterQuery.getRQPDataItem(environment, aggr, referencedItem);
        return item;
    }

    /**
     * Determines the scope that should be used to create the raw row number column 
     * scopeRows holds the names of dataItems in RQPQuery dataItem for which new dataItems should be created
     * (without an expression)
     */
    private List<IXQEQueryNode> getRowNumberScope(PlanningEnvironment environment, RQPQuery query, Set<String> scopeNames, RQPDataItem item) {
        // ensure the most detailed shared shore is included
        // always start with grouping items listed in the detailScope
        Set<String> rowNumberScopeNames = new LinkedHashSet<String>(scopeNames);
        // The item's parent is treated as the projection list of the bridge tabular query, so
        // every sibling is examined as a possible bridge key.
        IXQEQueryNode projectionList = item.getParent();
        for (IXQEQueryNode projection : projectionList.getChildren()) {
            RQPDataItem dataItem = (RQPDataItem)projection;
            if (dataItem.isBridgeKey()) {
                // item only supports the rawAggregate item if the dataItem is on the same bridge stream
                if (item.getBridgeStream().equals(dataItem.getBridgeStream())) {
                    rowNumberScopeNames.add(dataItem.getName());
                }
            }
        }
        return getScope(environment, query, rowNumberScopeNames);
    }

    /**
     * Generates a list of RQPDataItems, one for each scope item name.
     */
    private List<IXQEQueryNode> getScope(PlanningEnvironment environment, RQPQuery query, Set<String> scopeNames) {
        List<IXQEQueryNode> newScope = new ArrayList<IXQEQueryNode>();
        for (String name : scopeNames) {
            // Every scope name must resolve in the query and have a dataItemRef expression; a
            // missing name or another kind of expression fails here.
            RQPDataItem scopeItem = query.getRQPDataItemByName(name);
            RQPDataItemRef expression = (RQPDataItemRef) scopeItem.getExpression();
            RQPDataItem newDataItem = RQPDataItem.create(environment, name);
            // The expression is deep-copied so that the new scope item shares no nodes with the
            // original data item.
            newDataItem.addChild(environment.getNodeFactory()
                                            .deepCopyNode(expression));
            newScope.add(newDataItem);
        }
        return newScope;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment))
            return false;

        XQETrace trace = environment.getTrace();
        RQPQuery query = RQPNode.getRQPQuery(node);
        // The transformation only applies where the summary filter sits in a bridge tabular query
        // (type 801051).
        if (query.getType() != RQPNodeTypeEnum.RQPBRIDGETABULARQUERY) {
            traceNodeCondition(false, "Filter not found on a bridge tabular query.", trace);
            return false;
        }
        
        traceNodeCondition(true, "Filter found on a bridge tabular query.", trace);
        return true;
    }
}

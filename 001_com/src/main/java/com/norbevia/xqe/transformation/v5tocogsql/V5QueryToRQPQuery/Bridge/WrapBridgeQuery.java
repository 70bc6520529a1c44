/*
 * Restructures a query that uses a bridge. Its stream subqueries, fact manager and join path move
 * under a new bridge tabular query, and the outer query gets a fresh fact manager and summary
 * query. Data item references projected by the outer query are renamed to read from items
 * projected through the bridge tabular query. If the query has summary filters, the filter list
 * moves onto the bridge tabular query, which is then wrapped again in filter mode. That wrap adds
 * a bridge summary filter query, projects the filter references and each stream's bridge keys
 * through it, and records on projected items which bridge stream feeds them. passesNodeCondition
 * limits the rule to bridged queries with auto-summarize enabled.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPBridgeTabularQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class WrapBridgeQuery extends RQPTransformation
{
    public WrapBridgeQuery()
    {
        mName = "Wrap Bridge Query";
        // Registers the rule for pass 38, initial iteration only, applied to RQPQuery nodes.
        mPassNumbers = new int[] { 38 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {	
        RQPQuery query = (RQPQuery) node;
        wrapQuery(environment, query, false);
        // The non-filter wrap leaves the summary filter list on the outer query, so it is still
        // found here.
        IXQEQueryNode summaryFilterList = query.getSummaryFilterList();
        if (summaryFilterList != null)
        {
            // move the summary filter list to the newly created default bridge tabular query
            RQPQuery bridgeTabularQuery = query.getDefaultBridgeTabularQuery();
            // The second wrapQuery reads the summary filter list from the bridge tabular query, so
            // this move has to happen before it.
            summaryFilterList.move(bridgeTabularQuery);
            // wrap the bridge tabular query again as a bridge summary filter query
            wrapQuery(environment, bridgeTabularQuery, true);
        }
    }

    private void wrapQuery(PlanningEnvironment environment, RQPQuery query, boolean isFilter)
    {
        // The existing default tabular and summary queries are detached and not reattached
        // anywhere in this method.
        RQPTabularQuery tabularQuery = query.getDefaultTabularQuery();
        if (tabularQuery != null)
        	tabularQuery.detach();
        RQPSummaryQuery summaryQuery = query.getDefaultSummaryQuery();
        if (summaryQuery != null)
        	summaryQuery.detach();
    
        // detach the subquery list before creating the bridge tabular query
        IXQEQueryNode subqueryList = query.getSubqueryList();
        subqueryList.detach();
        
        RQPBridgeTabularQuery bridgeTabularQuery = null;
        RQPQuery filterQuery = null;
        // In filter mode the bridge tabular query is created under a new bridge summary filter
        // subquery instead of directly under the query being wrapped.
        if (isFilter)
        {
            filterQuery = (RQPQuery)query.createQueryAndAddToSubqueryList(environment, RQPNodeTypeEnum.RQPQUERY, true);         
            filterQuery.setIsBridgeSummaryFilterQuery();
            bridgeTabularQuery = filterQuery.getOrCreateDefaultBridgeTabularQuery(environment);                 
        }
        else
        {
            bridgeTabularQuery = query.getOrCreateDefaultBridgeTabularQuery(environment);                        
        }
        
        // The stream subqueries detached above become children of the bridge tabular query.
        bridgeTabularQuery.addChild(subqueryList);
        
        IXQEQueryNode factManager =  query.getFactManager();
        factManager.move(bridgeTabularQuery);
        
        IXQEQueryNode joinPath =  query.getJoinPath();
        joinPath.move(bridgeTabularQuery);
        bridgeTabularQuery.setComputedJoinPlan(true);
        // Join planning now belongs to the bridge tabular query, which owns the moved join path;
        // the wrapped query's flag is cleared.
        query.setComputedJoinPlan(false);


        // create a new fact manager and default summary query
        if (!isFilter)
        {
            query.createFactManager(environment);
            query.getOrCreateDefaultSummaryQuery(environment);
        }
        
        
        IXQEQueryNode projectionList = query.getProjectionList();
        for (IXQEQueryNode projection : projectionList.getChildren())
        {
            RQPDataItem item = (RQPDataItem)projection;
            IXQEQueryNode[] references = item.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false).toArray(new IXQEQueryNode[0]);

            for (IXQEQueryNode reference : references)
            {
                RQPDataItemRef dataItemRef = (RQPDataItemRef)reference;
                // Every reference is renamed in place. The projection items stay in the outer
                // query but now read from the bridge tabular query, or from the filter query in
                // filter mode.
                projectItemInSubqueries(environment, dataItemRef, filterQuery, bridgeTabularQuery, isFilter);
            }
        }
        
        if (isFilter)
        {
            RQPSummaryFilterList summaryFilterList = query.getSummaryFilterList();
            for (IXQEQueryNode summaryFilter : summaryFilterList.getChildren())
            {
                IXQEQueryNode[] references = summaryFilter.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false).toArray(new IXQEQueryNode[0]);
                for (IXQEQueryNode reference : references)
                {
                	RQPDataItemRef dataItemRef = (RQPDataItemRef)reference;
                	projectItemInSubqueries(environment, dataItemRef, filterQuery, bridgeTabularQuery, isFilter);
                }
            }
            
            // project bridge keys (only on the bridge summary filter query)
            projectBridgeKeys(environment, bridgeTabularQuery, filterQuery);
        }
        
        
        
        // set the bridge stream on the projected data items
        setBridgeStreamOnDataItems(environment, bridgeTabularQuery);
        // This runs after the bridge tabular query's items already carry their streams, so filter
        // items that reference them can inherit those streams.
        if (isFilter)
        {
            setBridgeStreamOnDataItems(environment, filterQuery);
        }
    }
 
    /**
     * Resolves the subquery item the reference points at, and gets or adds a matching item in the
     * bridge tabular query's projection. In filter mode that item is projected once more into the
     * filter query. The reference is then renamed to the outermost item and query. Example: a
     * reference to a stream item, in filter mode, ends up naming the filter query's copy and the
     * filter query.
     */
    private void projectItemInSubqueries(PlanningEnvironment environment, RQPDataItemRef dataItemRef, RQPQuery filterQuery, RQPBridgeTabularQuery bridgeTabularQuery, boolean isFilter)
    {
        // project the data item into the tabular query projection list
        RQPDataItem referencedItem = bridgeTabularQuery.getDataItemInSubQuery(dataItemRef);
        RQPDataItem dataItem = bridgeTabularQuery.getRQPDataItem(environment, dataItemRef, referencedItem);                                    
        if (isFilter)
        {
            RQPDataItemRef filterItemRef = RQPDataItemRef.create(environment, dataItem);
            RQPDataItem filterItem = filterQuery.getRQPDataItem(environment, filterItemRef, dataItem);
            dataItemRef.setName(filterItem.getName());     
            dataItemRef.setQueryName(filterQuery.getName());
        }
        else
        {
            dataItemRef.setName(dataItem.getName());        
            dataItemRef.setQueryName(bridgeTabularQuery.getName());
        }
    }
    
    /**
     * Walks the items projected by the bridge tabular query to find the stream queries behind
     * them. For each distinct stream, every projected item flagged as a bridge key is added to the
     * bridge tabular query and then to the filter query.
     */
    private void projectBridgeKeys(PlanningEnvironment environment, RQPBridgeTabularQuery bridgeTabularQuery, RQPQuery filterQuery)
    {
        List<RQPQuery> processedStreamQueries = new ArrayList<RQPQuery>();
        // loop over the items projected by the bridge tabular query
        IXQEQueryNode projectionList = bridgeTabularQuery.getProjectionList();
        for (IXQEQueryNode projection : projectionList.getChildren())
        {
            RQPDataItem item = (RQPDataItem)projection;
            IXQEQueryNode[] references = item.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false).toArray(new IXQEQueryNode[0]);
            for (IXQEQueryNode reference : references)
            {
                RQPDataItemRef dataItemRef = (RQPDataItemRef)reference;
                RQPDataItem referencedItem = dataItemRef.getNextReferencedItem();
                
                RQPQuery streamQuery = RQPNode.getRQPQuery(referencedItem);
                // Several projected items can come from one stream; the list makes sure that
                // stream's bridge keys are projected only once.
                if (processedStreamQueries.contains(streamQuery))
                {
                    continue;
                }
                
                processedStreamQueries.add(streamQuery);
                
                // project bridge key(s) from the stream query into the bridge query and filter query           
                IXQEQueryNode streamProjectionList = streamQuery.getProjectionList();
                for (IXQEQueryNode streamProjection : streamProjectionList.getChildren())
                {
                    RQPDataItem streamItem = (RQPDataItem)streamProjection;
                    if (streamItem.isBridgeKey())
                    {
                        // project the data item into the tabular query projection list  
                        RQPDataItemRef streamItemRef = RQPDataItemRef.create(environment, streamItem);
                        RQPDataItem tabularItem = bridgeTabularQuery.getRQPDataItem(environment, streamItemRef, streamItem);
                        RQPDataItemRef tabularItemRef = RQPDataItemRef.create(environment, tabularItem);
                        filterQuery.getRQPDataItem(environment, tabularItemRef, tabularItem);
                    }
                }
            }    
        }
    }
    
    /**
     * Each projected item must be exactly a data item reference, or the method throws. It takes
     * the bridge stream already set on the referenced item, or else the name of the query the
     * reference reads from. Example: an item reading from stream query S1 gets S1, and a filter
     * item reading that item inherits S1.
     */
    private void setBridgeStreamOnDataItems(PlanningEnvironment environment, RQPQuery query)
    {
        for (IXQEQueryNode projection : query.getProjectionList().getChildren())
        {
            RQPDataItem dataItem = (RQPDataItem)projection;
            IXQEQueryNode expression = dataItem.getExpression();
            if (expression.getType() != RQPNodeTypeEnum.RQPDATAITEMREF)
            {
                throw new XQERuntimeException();
            }
            
            RQPDataItemRef dataItemRef = (RQPDataItemRef)expression;

            RQPDataItem referencedItem = dataItemRef.getNextReferencedItem();
            String streamName = referencedItem.getBridgeStream();
            if (streamName != null)
            {
                // the referenced item already carries a bridge stream
                dataItem.setBridgeStream(streamName);
            }
            else
            {                    
                // otherwise use the name of the referenced query
                dataItem.setBridgeStream(dataItemRef.getQueryName());
            }
        }
    }
    

    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The base condition (pass, node type, iteration) is checked before any bridge-specific
        // test.
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        XQETrace trace = environment.getTrace();
        RQPQuery query = (RQPQuery)node;

        if (!query.isUsingBridge())
        {
            traceNodeCondition(false, "This RQPQuery is not using a Bridge.", trace);
            return false;
        }
        
        // A bridged query with auto-summarize off is skipped, but if
        // isFooterHeaderInProjectionList also reports true, planning fails with an error naming
        // the query.
        if (query.isAutoSummaryFALSE())
        {
            if (query.isFooterHeaderInProjectionList())
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_AutoGroupSumFalseWithBridgeQuery, query.getName());
    
            }
            
            traceNodeCondition(false, "Autosummarize is disabled.", trace);
            return false;
        }
        
        traceNodeCondition(true, "This RQPQuery uses a bridge, need to wrap it as a RQPBridgeTabularQuery.", trace);
        return true;
    }
}

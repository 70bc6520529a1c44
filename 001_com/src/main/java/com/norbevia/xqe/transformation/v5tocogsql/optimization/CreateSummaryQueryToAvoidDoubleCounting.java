package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

/**
 * <b>CreateSummaryQueryToAvoidDoubleCounting</b>
 * <p>
 * Create a subquery to avoid double counting when there is detail and summary data in the
 * same level.
 * <p>
 * The transformation creates a subquery under the rqproot that is based on a copy of the rqproot's subquery list. 
 * The subquery gets a copy of the root query's detail filters and takes over its summary filters.
 * <br><br>
 * Next, any summary data items projected by the root are projected in the subquery and references
 * put in their place in the projection list.
 * <br><br>
 * Finally, the non-projected data items of the lowest level summary query are added to the subquery,
 * it is marked as the subquery to avoid double counting and the summary subqueries are removed from the root.
 * <li> NodeCondition: auto summary is disabled and the detail data of the query is joined to
 * summary data that would be double counted.
 */
public class CreateSummaryQueryToAvoidDoubleCounting extends RQPTransformation
{

    /**
     * Runs in pass 80 on 801017 query nodes.
     */
    public CreateSummaryQueryToAvoidDoubleCounting()
    {
        mName = "CreateSummaryQueryToAvoidDoubleCounting";
        
        mPassNumbers = new int[] { 80 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    /**
     * Order matters: the subquery list is copied before the summary subqueries are removed from
     * the root, and projections are moved before the lowest-level property is redirected.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQuery rqpQuery = (RQPQuery)node;
        
        // Create a new rqp query node which will eventually be the new subquery_to_avoid_double_count
        RQPQuery newRQPQuery = (RQPQuery)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERY);
        newRQPQuery.setName(rqpQuery.generateQueryName(newRQPQuery.getType()) );
        
        // Deep copy of the subquery list
        newRQPQuery.addChild(environment.getNodeFactory().deepCopyNode(rqpQuery.getSubqueryList()));
        
        // put the new query in the root query source list
        rqpQuery.addToSubqueryList(environment, newRQPQuery, false );
        
        // move the summary data items projected by this query into the new subquery
        moveSummaryQueryProjectionsToSubquery(environment, rqpQuery, newRQPQuery);
        
        // set the lowest level summary query of the new query
        // Find the correct lowest level summary query in the new subquery list
        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQueryProperty();
        if(null != lowestLevelSQ)
        {
            // The copy's lowest-level query is looked up by name, because the deep copy holds new
            // nodes and not the original one.
            RQPQuery newLowestLevelSQ = newRQPQuery.getSubquery(lowestLevelSQ.getName());
            newRQPQuery.setLowestLevelSummaryQueryProperty(newLowestLevelSQ);
        }
        
        // Set the root query lowest level summary query to be the newly created node rqp query
        rqpQuery.setLowestLevelSummaryQueryProperty(newRQPQuery);
        
        // add the detail filter list
        IXQEQueryNode detailFilters = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
        // Detail filters are copied, so they apply in both the root and the new subquery; summary
        // filters are moved and apply only in the subquery.
        if ( detailFilters != null )
            newRQPQuery.addChild(environment.getNodeFactory().deepCopyNode(detailFilters));
        
        // move summary filters from the main query
        IXQEQueryNode summaryFilters = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
        if ( summaryFilters != null )
        {
            summaryFilters.detach();
            newRQPQuery.addChild(summaryFilters);
        }
            
        newRQPQuery.addNonProjectedDataItemsFromLowestLevelSQ(environment);
        
        newRQPQuery.setIsSubqueryToAvoidDoubleCounting();
        
        // The root's summary subqueries go last, after every reference to them has been moved into
        // the new subquery, which has its own copies.
        removeSummarySubqueries(rqpQuery);
    }
    
    /**
     * Remove any summary type subqueries from the given query
     * @param rqpQuery  The query whose subqueries will be removed
     */
    private void removeSummarySubqueries(RQPQuery rqpQuery)
    {
        IXQEQueryNode subqueryList = rqpQuery.getSubqueryList();
        if(null == subqueryList) return;
        
        // Get all summary child queries of this query
        int [] sqTypes = new int [] { RQPNodeTypeEnum.RQPSUMMARYQUERY,
                                        RQPNodeTypeEnum.RQPFOOTERQUERY
                                    };
        
        // Only 801024 and 801012 children are detached; other subqueries, including the new one,
        // stay in the list.
        IXQEQueryNode [] summaryQueries = subqueryList.getChildrenOfTypes(sqTypes);

        // Detach the summary queries
        for(IXQEQueryNode query : summaryQueries)
        {
            query.detach();
        }
    }
    
    /**
     * Move all summaries from the input query's projection list to the target query
     * @param environment  PlanningEnvironment
     * @param inRQPQuery  input RQPQuery whose projectionlist will be scanned for summary items
     * @param targetRQPQuery  The rqp query that the summary query projections will be moved to
     */
    private void moveSummaryQueryProjectionsToSubquery(PlanningEnvironment environment, RQPQuery inRQPQuery, RQPQuery targetRQPQuery)
    {
        RQPProjectionList inProjList = inRQPQuery.getProjectionList();
        if ( inProjList == null ) return;
        
        // get all the data item references in the projection list
        List<IXQEQueryNode> diRefs = inProjList.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        
        // for each reference to a summarized query, create a data item in the target query that holds
        // the reference, and put a reference to that data item in its place
        for ( IXQEQueryNode ref : diRefs )
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)ref;
            
            RQPQuery refQuery = dataItemRef.getQuery();
            
            if ( refQuery.isSummarizedQuery() == false ) continue;
            
            // The new data item takes the reference's name and copies properties from the
            // enclosing 801008 data item.
            RQPDataItem rqpDataItemInSQ = targetRQPQuery.createRQPDataItem(environment, dataItemRef.getName());
            rqpDataItemInSQ.copyPropertiesFrom(dataItemRef.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM));
            
            RQPDataItemRef replacementRef = RQPDataItemRef.create(environment, rqpDataItemInSQ);
            // The original reference is swapped out for a reference to the new item and then
            // becomes that item's expression, so the root now reads the summary value through the
            // subquery.
            dataItemRef.exchange(replacementRef);
            
            rqpDataItemInSQ.addChild(dataItemRef);
        }
    }


    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();

    		RQPQuery rqpQuery = (RQPQuery)node;
        // Applies only when auto summary is off on the root and detail data would be joined to
        // nested summaries.
        if (!rqpQuery.getRootRQPQuery().isAutoSummaryTRUE() && willDoubleCountJoiningDetailAndSummary((RQPQuery)node) )
        {
            traceNodeCondition(true, "RQPQuery contains detail and footer data so a summary query to " 
                 + "avoid double counting will be created.", xqeTrace);
            return true;
        }

        traceNodeCondition(false, "No summary query to avoid double counting needs to be created.", xqeTrace);
        return false;
    }
    
    /**
     * 
     * This method checks if combining the detail and summary items in this report will
     * cause double counting of data. Double counting can occur if all of the following are true:
     * <ul>
     * <li> There is projected detail data from this query
     *  <li> Some of the header or footers put on this data are computed with nested aggregates over a summary query
     *  other than the lowest level summary query
     *  <li> Not all of the queries relate to report headers or footers
     * </ul>
     * <br><br>
     * If any one of these is not true, then the report can be run as normal. If all of these are true, then
     * anything referencing a summary value needs to be moved to a subquery
     * to avoid double counting over the same data.  
     * 
     * @param rqpQuery  The query to test
     *
     * @return  true/ false based on whether aggregates need to be moved or not
     */
    private boolean willDoubleCountJoiningDetailAndSummary(RQPQuery rqpQuery)
    {
        boolean hasDetailData = false;
        boolean willComputeFootersOverLowestLevelSQ = false;
        boolean allSummaryQueriesAreForReport = true;
        
        // get the lowest level summary query
        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();
        
        RQPProjectionList projList = rqpQuery.getProjectionList();
        if ( projList == null ) return false;
        
        // get the list of all data item references in the projection list
        IXQEQueryNode [] diRefs = projList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);

        // loop over all data item references in the projection list of this query
        for ( IXQEQueryNode ref : diRefs )
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)ref;
            RQPQuery refQuery = dataItemRef.getQuery();
            
            // Summary data projected from a summary query other than the lowest level summary query
            if ( refQuery != lowestLevelSQ && refQuery.isSummarizedQuery()
                    && hasNestedAggregates(dataItemRef.getNextReferencedItem().getExpression()) == true )
            {
                // Compute footers over the lowest level summary
                willComputeFootersOverLowestLevelSQ = true;
            }
            else if ( refQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY )
            {
                // The dataitem has been referenced from a detail query.
                // This means that we are projecting detail data in this report
                hasDetailData = true;
            }
            
            // Checked for every reference, including the ones counted as footers above.
            if ( refQuery.isSummarizedQuery() && !RQPSummaryQuery.isForReportSubquery(refQuery) )
                allSummaryQueriesAreForReport = false;
        }
                
        return willComputeFootersOverLowestLevelSQ && hasDetailData && !allSummaryQueriesAreForReport;
    }
    
    /**
     * A nested aggregate means that we have some aggregation that has a non-detail aggregate under the
     * operand of an aggregate.
     * 
     * @param expr  The expression to check
     * 
     * @return  true if this is proved to be a nested aggregate
     */
    static public boolean hasNestedAggregates(IXQEQueryNode expr)
    {
        // look for aggregates under this expr
        IXQEQueryNode [] aggregates = ExpressionAnalyzer.getAggregateNodes(expr);
        if ( aggregates == null || aggregates.length == 0) return false;
        
        for ( IXQEQueryNode aggr : aggregates )
        {
            if ( aggregateOperandIsFromDetail(aggr) == false )
            {
                // the operand does not come from a detail query, so the aggregate is nested
                return true;
            }
        }

        
        return false;
    }
    
    /**
     * 
     * 
     * @param aggr - an aggregate that we are going to check the operand for
     * 
     * @return  true if aggregate operand of this aggregate is from a dataitem coming from a detail query
     */
    static public boolean aggregateOperandIsFromDetail(IXQEQueryNode aggr)
    {
        // get all data item references of the aggregate
        IXQEQueryNode [] operands = aggr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for ( IXQEQueryNode aggrOperand : operands )
        {
            // is this aggregates operand not coming from a detail query
            RQPDataItemRef refOperand = (RQPDataItemRef)aggrOperand;
            if ( refOperand.getQuery().isTabularQuery() == false )
            {
                return false;
            }
       }
       
        return true;
    }

    
    /**
     * 
     * Look up the ancestor query nodes and see if one of them is a
     * subquery to avoid double counting.
     * 
     * @param queryOfAggregate   The aggregates query
     * 
     * @return  TRUE if this aggregate's query has an ancestor query that is a summary query to avoid double counting
     */
    public static boolean hasAncestorRQPQueryToAvoidDoubleCounting(RQPQuery queryOfAggregate)
    {
        RQPQuery parentRQPQuery = queryOfAggregate.getParentRQPQuery();
        while ( parentRQPQuery != null )
        {
            if ( parentRQPQuery.isSubqueryToAvoidDoubleCounting() )
                return true;
            
            parentRQPQuery = (RQPQuery)parentRQPQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            
        }
        return false;
    }

}

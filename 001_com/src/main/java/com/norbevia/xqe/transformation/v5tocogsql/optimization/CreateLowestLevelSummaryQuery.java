package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

/**
 * <b>CreateLowestLevelSummaryQuery</b>
 * <p>
 * Create the lowest level summary query.
 * <p>
 * Condition:
 * <ul>
 * <li> The root query is not a multi-fact query
 * <li> There is no lowest level summary query yet, or it has to be recreated
 * <li> At least one of the subqueries has a projection list
 * </ul>
 * Action:
 * <ul>
 * <li> Create a summary query with a projection list and a group by list
 * <li> traverse all the summary queries in the root query's subquery list
 * <li> for each grouping data item of the summary query, check whether there is an aggregate over a summary query
 * under its expression
 * <li> If it exists, then prevent that summary subquery from being rewritten in terms of the lowest level summary query
 * <li> Otherwise add it to the lowest level summary query's group by list if it is not already in the group by list.
 * </ul>
 * For major type 801017
 */
public class CreateLowestLevelSummaryQuery extends RQPTransformation
{
    /**
     * Runs in passes 59 and 70 on 801017 query nodes.
     */
    public CreateLowestLevelSummaryQuery()
    {
        mName = "Create the lowest level grouping summary query" ;
        mPassNumbers = new int[] {59, 70} ;
        mTypes = new int[] { 
                                RQPNodeTypeEnum.RQPQUERY
                           } ;
    }
       
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if ( !super.passesNodeCondition(node, environment) ) return false;
        
        XQETrace xqeTrace = environment.getTrace();
        RQPQuery rootQuery = (RQPQuery)node;
        
        // A nested 801017 below this query marks a multi-fact root; no lowest-level summary query
        // is built there.
        if ( rootQuery.hasDescendantOfType( RQPNodeTypeEnum.RQPQUERY, false) )
        {
            traceNodeCondition(false, "The root query is the root of multi-fact queries", xqeTrace);
            return false;
        }
        
        RQPQuery lowestLevelSummaryQuery = rootQuery.getLowestLevelSummaryQuery();
        
        // An existing lowest-level summary query is kept unless the root has been flagged to
        // recreate it.
        if ( lowestLevelSummaryQuery != null && rootQuery.getNeedToRecreateLLSQ() == false )
        {
            traceNodeCondition(false, "All summary queries' group-by list are a subset an existing summary query's group-by list.", xqeTrace);
            return false;
        }
    	
        
        IXQEQueryNode subqueryList = rootQuery.getSubqueryList();
        
        // Without any 801016 projection list among the subqueries there is nothing to group, so
        // the transformation is skipped.
        if ( subqueryList.hasDescendantOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST, false) == false )
        {
            traceNodeCondition(false, "None of the sub-queries contain a projection list, therefore we cannot create a lowest level " +
                                      "summary query.", xqeTrace);
            return false;
        }
        
        traceNodeCondition(true, "A lowest level summary query will be created there is no summary query whose group-by list is a"+
                                 " superset of all the other summary queries' group-by list.", xqeTrace);
        return true;
    }

    
    /**
     * The default summary query is fetched before the new one is created, and is passed on to the
     * grouping step.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQuery rootQuery = (RQPQuery)node;
        
        RQPSummaryQuery defaultSummaryQuery = rootQuery.getDefaultSummaryQuery();
        RQPSummaryQuery lowestLevelSummaryQuery = rootQuery.createSummaryQuery(environment);		
        // The projection list is created up front so the new summary query always has one, even if
        // it gets no grouping columns.
        lowestLevelSummaryQuery.getOrCreateProjectionList(environment);
        
        // add all missing grouping columns to the lowest level SQ
        addMissingGroupingColumns(environment, rootQuery, defaultSummaryQuery, lowestLevelSummaryQuery);
        
        // The flag is cleared only after the property is set, so passesNodeCondition refuses
        // another run until something sets it again.
        rootQuery.setLowestLevelSummaryQueryProperty(lowestLevelSummaryQuery);

        // reset the flag so the lowest level summary query is not recreated
        rootQuery.setNeedToRecreateLLSQ(false);
    }


    /**
     * 
     * @param environment  - planning env 
     * @param rootQuery  --- processing root query node
     * @param defaultSummaryQuery -- default summary query of the root query 
     * @param lowestLevelSummaryQuery -- lowest level summary query
     * 
     * Method name: addMissingGroupingColumns
     *
     * Add any missing grouping column from all the summary queries in the root query to the group by list of the lowest level summary query
     * except if a summary query contains an aggregate under the expression of one of its grouping columns. 
     * In this case, that summary query will not be rewritten in terms of the lowest level summary query.
     *
     */
    private void addMissingGroupingColumns(
        PlanningEnvironment environment, 
        RQPQuery rootQuery, 
        RQPSummaryQuery defaultSummaryQuery, 
        RQPSummaryQuery lowestLevelSummaryQuery)
    {
        // Grouping columns from every summarized subquery are merged into this one list, with each
        // expression kept only once.
        IXQEQueryNode lowestLevelSQGroupByList = (IXQEQueryNode)lowestLevelSummaryQuery.getOrCreateGroupbyList(environment);
        
        // for each rqpquery in root query's subquerylist
        IXQEQueryNode subqueryList = rootQuery.getSubqueryList();
        
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        for ( int i=0; i< subqueryList.getNumberChildren(); i++ )
        {
            RQPQuery subquery = (RQPQuery)subqueryList.getChild(i);
            
            // Only summarized subqueries add grouping columns; the others, and summary queries
            // with no 801013 group-by list, are skipped.
            if ( subquery.isSummarizedQuery() == false ) continue;
            
            IXQEQueryNode currentSQGroupByList = subquery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
            if ( currentSQGroupByList == null ) continue;
            
            for ( int j=0; j< currentSQGroupByList.getNumberChildren(); j++ )
            {
                RQPDataItemSelfRef currentSQGroupingItem= (RQPDataItemSelfRef)currentSQGroupByList.getChild(j);
                
                // if there is an aggregate in grouping columns' expression then do not create the missing 
                // grouping columns in the lowest level query as it would not create a valid lowest level
                // summary query
                boolean foundMatchingItem = false;
                // A grouping expression that nests an aggregate over a summary query cannot be
                // grouped at the lowest level. Its subquery is instead marked so it is not
                // rewritten in terms of the lowest-level summary query.
                if ( referencesAggregateInSummaryQuery(currentSQGroupingItem.getExpression()) == false )
                {
                    for ( int k=0; k< lowestLevelSQGroupByList.getNumberChildren() ; k++ )
                    {
                        // already in the lowest level group-by list
                        if ( currentSQGroupingItem.isSameExpression(lowestLevelSQGroupByList.getChild(k), false))
                        {
                            foundMatchingItem = true;
                            break;
                        }
                    } 

                    if ( foundMatchingItem == false )
                    {
                        // The expression is deep-copied so the source subquery keeps its own
                        // grouping item untouched.
                        lowestLevelSummaryQuery.createGroupingColumn(environment, 
                                nodeFactory.deepCopyNode(currentSQGroupingItem.getExpression()));
                     }
               }
               else
               {
                   subquery.setCanRewriteInTermsOfLLSQ(false);
               }
                   
         }     
        }
    }

    /**
     * Returns true only when the expression has a standard aggregate and some 801009 reference in
     * it points to a summarized query that is itself fed by a summarized query, i.e. an aggregate
     * nested in an aggregate.
     */
    private boolean referencesAggregateInSummaryQuery(IXQEQueryNode expression)
    {
        if ( ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(expression) == true )
        { 
            // Check for an aggregate under the expression
            List<IXQEQueryNode> refs = expression.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, true);
            for ( IXQEQueryNode ref : refs )
            {
                RQPDataItemRef dataItemRef = (RQPDataItemRef)ref;
                
                RQPQuery refQuery = dataItemRef.getQuery();
                
                // look to see if the data item ref references a summary query
                if ( refQuery.isSummarizedQuery() == false ) continue;
                
                // At this point, this data item references a summary query so we check if that summary query
                // references another summary query.  If so, an aggregate is nested 
                // under an aggregate.
                List<RQPQuery> refSubqueries = refQuery.getSubquerySources();
                for ( RQPQuery refSubquery : refSubqueries )
                {
                    if ( refSubquery.isSummarizedQuery() == true )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}

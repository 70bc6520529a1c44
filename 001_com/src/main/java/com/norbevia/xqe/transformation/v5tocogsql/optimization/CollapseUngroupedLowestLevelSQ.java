package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5SummaryFunction;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

/**
 * <b>CollapseUngroupedLowestLevelSQ </b>
 * <p>
 * collapse the LowestLevelSummaryQuery, which is ungrouped, to main querie.
 * <p>
 * NodeCondition: 
 * <li> The lowest-level SQ is for a report subquery, has a ProjectionList and auto summary is not enabled
 * on the root query; distinct aggregates without a for clause must be supported by the data source.
 * Action:  add a for clause to each aggregate without one, replace every reference to the projected item
 * by its expression, and detach the lowestLevelSQ
 */
public class CollapseUngroupedLowestLevelSQ extends RQPTransformation
{
    public CollapseUngroupedLowestLevelSQ()
    {
        mName = "Collapse Ungrouped Lowest Level Summary Query" ;
        mPassNumbers = new int[] {88} ;
        mTypes = new int[] {  RQPNodeTypeEnum.RQPSUMMARYQUERY, 
                              RQPNodeTypeEnum.RQPFOOTERQUERY
                         } ;
    
    }
    
    /**
     * Rewrites the lowest-level summary query away: each aggregate that lacks a for clause gets an
     * empty one, references to its projected item are replaced by the item's expression, and the
     * query node is detached at the end.
     */
    public void apply ( IXQEQueryNode lowestLevelSQNode, PlanningEnvironment environment )
    {
    	RQPSummaryQuery lowestLevelSQ = (RQPSummaryQuery) lowestLevelSQNode ;
    	RQPProjectionList projectionList = lowestLevelSQ.getProjectionList(); 
    	
    	for ( int i = 0; i < projectionList.getNumberChildren(); i++ )
        {
            RQPDataItem projection = (RQPDataItem)projectionList.getChild ( i );
            IXQEQueryNode projExpr = projection.getExpression();
            
            IXQEQueryNode[] aggregateNodes = ExpressionAnalyzer.getAggregateNodes ( projExpr );
            boolean forClauseAdded = false;
            
            for ( IXQEQueryNode aggregate : aggregateNodes )
            {
            	V5AggregateFunction aggregateNode = (V5AggregateFunction) aggregate;
            	
            	// Only aggregates with neither a for clause nor a 301042 child are rewritten; this
            	// must match the test in passesNodeCondition so no distinct aggregate gets through
            	// that was not checked there.
            	if ( aggregateNode.getForClause() == null &&
            	     aggregateNode.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION) == null )
	        	{
            		// ungrouped lowest-level SQ: add a for clause to the aggregate function
	            	IXQEQueryNode forClause = environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
	            	aggregateNode.addChild(forClause);
	            	forClauseAdded = true;
	        	} // if:  aggregate has no for clause
	        } // for : item's aggregates
	
	        // the references are replaced once every aggregate of the item has its for clause
	        if ( forClauseAdded )
	        {
	            	// References are collected before any exchange, so the array still holds every
	            	// consumer of this projected item.
	            	IXQEQueryNode[] refsToProjection = projection.getAllReferencesToMe();
	    
	            	// replace the references by the expression itself
	            	if ( refsToProjection != null && refsToProjection.length != 0 )
	            	{
	            		// With a single reference the original expression is moved rather than
	            		// copied; it is detached first so it has no parent when exchanged in.
	            		if ( refsToProjection.length == 1 )
	            		  {
	            		    	projExpr.detach();
	            				refsToProjection[0].exchange(projExpr);
	            		  }
	            		  else
	            		  {
	            			  for ( IXQEQueryNode r : refsToProjection )
	            			  {
	            				  // Each reference needs its own tree, because one node can sit in
	            				  // only one place. Each copy is taken from the copy placed before
	            				  // it, so all copies carry the added for clauses.
	            				  projExpr = environment.getNodeFactory().deepCopyNode(projExpr);
	            				  r.exchange( projExpr );
	            			  }
	            		  }
	            	 }
	        } // if: a for clause was added
        } // for : projectionlist items
    	// The lowest-level property is cleared before the node is detached, so nothing keeps
    	// pointing at a query that is no longer in the tree.
    	lowestLevelSQ.setLowestLevelSummaryQueryProperty(null);
    	lowestLevelSQNode.detach();
    }

    
    
    /**
     * Returns false only when a relational data source reports capabilities and its
     * olap.<name>.distinct[any] entry is empty. With no metadata connection, no relational source,
     * or no capabilities found, it returns true.
     */
    static public boolean isDistinctAggrSupported( IXQEQueryNode aggregate, PlanningEnvironment environment )
    {
    	ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
        MetadataConnection mdConnection = environment.getMetadataConnection();
            IDataSourceCapabilities capabilities = null;
            if (mdConnection != null)
            {
                List<IModelDataSource> modelDataSources = mdConnection.getModelDataSources();
                // With several data sources (or none) the first relational one that yields
                // capabilities is used. Exceptions are swallowed so one failing source does not
                // stop the search.
                if (modelDataSources.size() != 1)
                {
                    // use the capabilities of the first relational data source that provides them
                    for (IModelDataSource modelDS: modelDataSources)
                    {
                        if (modelDS.isRelational())
                        {
                            try
                            {
                                IDataSource ds = execEnv.getOrAddDataSource(modelDS);
                                capabilities = ds.getCapabilities();
                                if (capabilities != null)
                                    break;
                            }
                            catch(Exception e) {}
                        }
                    }
                }
                else
                {
                    // With exactly one source, exceptions from getOrAddDataSource are not caught
                    // and reach the caller.
                    IModelDataSource modelDS = modelDataSources.get(0);
                    if (modelDS.isRelational())
                    {
                        IDataSource ds = execEnv.getOrAddDataSource(modelDS);
                        capabilities = ds.getCapabilities();
                    }
                }
                
            }
            
            // The subtype is mapped to its SQL aggregate name so it can be used in the capability
            // key, e.g. a name of count gives "olap.count.distinct[any]".
            SQLAggregate.SubType sqlAggregateSubtype = 
            	ReplaceV5SummaryFunction.convertV5AggregateFunctionSubTypeToSqlAggregateSubtype(ReplaceV5SummaryFunction.getV5AggregateFunctionSubType(aggregate), true);
            
            if (capabilities != null)
            {
                if ( capabilities.getStringValue("olap." + 
                		SQLAggregate.getAggregateFunctionName(sqlAggregateSubtype) + ".distinct[any]", "")
                	.isEmpty() )
                {
                    return false;
                }
            }
        
        return true;
    
    }

    /**
     * Rejects the rewrite unless this is a report subquery with a projection list, is the
     * lowest-level summary query, and auto summary is off on the root. It is also rejected if any
     * unscoped distinct aggregate is unsupported by the data source.
     */
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment)
    {
    	if ( ! super.passesNodeCondition(node, environment) ) return false;
    	
		RQPSummaryQuery summaryQuery = (RQPSummaryQuery)node;
		// block it for non-report subquery?
		  if (!RQPSummaryQuery.isForReportSubquery(summaryQuery)) return false;
		  
		  if (summaryQuery.getProjectionList() == null) return false;
		  
		  // should be lowest-level summary-query
		  if (!summaryQuery.isLowestLevelSummaryQuery()) return false;
		 
		  // auto summary enabled
		  if (summaryQuery.getParentRQPQuery().getRootRQPQuery().isAutoSummaryTRUE())
		  {
				return false;
		  }
		  

    	
    	RQPSummaryQuery lowestLevelSQ = (RQPSummaryQuery) node;
    	RQPProjectionList projectionList = lowestLevelSQ.getProjectionList(); 
    	
    	for ( int i = 0; i < projectionList.getNumberChildren(); i++ )
        {
            RQPDataItem projection = (RQPDataItem)projectionList.getChild ( i );
            IXQEQueryNode projExpr = projection.getExpression();
            
            IXQEQueryNode[] aggregateNodes = ExpressionAnalyzer.getAggregateNodes ( projExpr );
            
            for ( IXQEQueryNode aggregate : aggregateNodes )
            {
            	V5AggregateFunction aggregateNode = (V5AggregateFunction) aggregate;

            	// Same selection as apply: only aggregates that would get a for clause need their
            	// distinct support checked.
            	if ( aggregateNode.getForClause() == null &&
            	     aggregateNode.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION) == null )
            	{
               		if (aggregateNode.getDistinct())
            		{
               			if ( ! isDistinctAggrSupported(aggregateNode, environment) )
               				return false;
            		}
            	}
             }
        }
    	return true;
    }
             
}

/*
 * Pass-28 transformation that, on a query set node, finds the RQP query nodes beneath it and
 * stores each one's referenced V5 query on it as the "v5ref" property. apply runs
 * linkRQPtoV5Query, which gathers candidates through getRQPQueries. A query set with no candidates
 * is instead marked with "link" = "done".
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;

public class LinkRQPQueryToV5Query extends RQPTransformation
{
    public LinkRQPQueryToV5Query()
    {
        mName           = "Link RQPQuery to V5Query";
        mPassNumbers    = new int[] { 28 };
        mTypes          = new int[] { V5NodeTypeEnum.QUERYSET };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        mMode           = QTEAbstractTransformation.Mode.INDEXED;
    }
    
    @Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    	linkRQPtoV5Query( node, environment );    	
    }
    
    /**
     * This links each RQPQuery to its referenced V5Query.
     * @param node
     * @param environment
     */
    private void linkRQPtoV5Query( IXQEQueryNode node, PlanningEnvironment environment )
    {
        if( node.getType() == V5NodeTypeEnum.QUERYSET )
        {
        	List<RQPQuery> rqpQueries = getRQPQueries( node );
        	
        	// An empty list means no top-level RQP query and none inside any data set, so the
        	// query set is flagged as done and nothing is linked.
        	if( rqpQueries.size() <= 0 )
        	{
        		node.setPropertyValue("link", "done");
        		return;
        	}
        	
        	for( RQPQuery rqpQuery :  rqpQueries )
        	{
	            V5Query v5Query = rqpQuery.getRefV5Query();
	            
	            // Queries with no referenced V5 query get no "v5ref" property, so later readers
	            // must handle its absence.
	            if( v5Query != null )
	            {
	            	rqpQuery.setPropertyValue( "v5ref", v5Query );
	            }
        	}
        }
    }
    
    /**
     * Gets all of the RQPQueries from under the V5QuerySet.  They can be at either the top QuerySet level
     * or inside the DataSet nodes.
     * 
     * @param querySet
     */
    private static List<RQPQuery> getRQPQueries( IXQEQueryNode querySet )
    {
        List<RQPQuery> queries = new ArrayList<RQPQuery>();
        
        // Top-level children are tried in a fixed priority: plain, tabular, summary, then footer.
        // The first match wins, e.g. a query set holding both a summary and a footer query yields
        // only the summary one.
        IXQEQueryNode rqpQuery = querySet.getFirstChildByType( RQPNodeTypeEnum.RQPQUERY );
        
        if( rqpQuery == null )
        {
        	rqpQuery = querySet.getFirstChildByType( RQPNodeTypeEnum.RQPTABULARQUERY );
        	
        	if( rqpQuery == null )
        	{
        		rqpQuery = querySet.getFirstChildByType( RQPNodeTypeEnum.RQPSUMMARYQUERY );
        	}
        	
        	if( rqpQuery == null )
        	{
        		rqpQuery = querySet.getFirstChildByType( RQPNodeTypeEnum.RQPFOOTERQUERY );
        	}
        }

	    // A top-level match returns a one-element list without looking into data sets.
	    if( rqpQuery != null )
        {
            queries.add( (RQPQuery)rqpQuery );        	    
        	return queries;
        }
        
        IXQEQueryNode[] allDataSets = querySet.getChildrenOfType( RSAPINodeTypeEnum.DATASET );
        	
        // At most one query is taken per data set, and only the plain RQPQUERY type is sought
        // here, not the tabular, summary or footer kinds.
        for( IXQEQueryNode current : allDataSets )
        {
        	rqpQuery = current.getFirstDescendantOfTypeOrdered( RQPNodeTypeEnum.RQPQUERY, false );        	
        	if( rqpQuery != null )
        	{
        		queries.add( (RQPQuery)rqpQuery );
        	}
        }
        
        return queries;
    }
    
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Returns true without calling the inherited check, so every node of the registered
        // QUERYSET type is processed.
        return true;            
    }
}

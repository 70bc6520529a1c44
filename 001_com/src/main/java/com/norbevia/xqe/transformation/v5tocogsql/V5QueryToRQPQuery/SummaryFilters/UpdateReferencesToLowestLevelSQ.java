/*
 * Runs in pass 85 on the query that is the subquery for summary filters and has a lowest-level
 * summary query. It rewrites data item refs in the parent query's projection list and in its other
 * non-fact subqueries, so that they reach their targets through items projected by this subquery.
 * Which refs are rewritten depends on the root query's autoSummary and on whether the parent is
 * the root. Afterwards the lowest-level summary query is detached from the parent unless it must
 * stay.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteAggregateInTermsOfLowestScope;

/*
 * Update all references to lowest-level SQ to go to RQ0
 * Also remove the lowest-level SQ.
 */
public class UpdateReferencesToLowestLevelSQ extends RQPTransformation
{
    public UpdateReferencesToLowestLevelSQ()
    {
        mName = "UpdateReferencesToLowestLevelSQ";
        mPassNumbers = new int[] { 85 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment oEnv)
    {
    	RQPQuery subquery = (RQPQuery) node;
        RQPQuery lowestLevelSQ = subquery.getLowestLevelSummaryQuery();
    	RQPQuery parentRQPQuery = (RQPQuery) subquery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
    	// Both autoSummary and the root are taken from the parent query's root, and they decide
    	// below which references get redirected.
    	boolean autoSummary = parentRQPQuery.getRootRQPQuery().isAutoSummaryTRUE();
    	RQPQuery rootRQPQuery = parentRQPQuery.getRootRQPQuery();

    	// Only these two lists of the parent query are scanned for references.
    	int[] listsToCheck = { RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPSUBQUERYLIST };
    	for ( int listType: listsToCheck )
    	{
	    	IXQEQueryNode list = parentRQPQuery.getFirstChildByType( listType );
	    	if ( list == null )
	    		continue;
	    	for ( int i=0; i<list.getNumberChildren(); i++)
	    	{
	    		IXQEQueryNode childNode = list.getChild(i);
	    		// Within the subquery list, this subquery and any fact query are not rewritten.
	    		if ( listType == RQPNodeTypeEnum.RQPSUBQUERYLIST && 
	    				( childNode == subquery || ((RQPQuery) childNode).isFactQuery() ) )
	    			continue;

	            IXQEQueryNode refsToSubqueries[] = childNode.getDescendantsOfType( RQPNodeTypeEnum.RQPDATAITEMREF, false );
	            for ( IXQEQueryNode r : refsToSubqueries )
	            {
	            	RQPDataItemRef ref = (RQPDataItemRef)r;
	    			// With autoSummary true, only refs whose query name equals the lowest-level
	    			// summary query's name are redirected.
	    			if ( autoSummary )
	    			{
	    	            if ( ref.getQueryName().equals( lowestLevelSQ.getName() ) )
	    	            {
	    	            	replaceOuterProjsWithReferencesToRQ0( subquery, ref, oEnv );
	    	            }
	    			}
	    			else 
	    			{
	    				// In a nested parent the same name test is used even when autoSummary is
	    				// false.
	    				if ( parentRQPQuery != rootRQPQuery )
	    				{
		    	            if ( ref.getQueryName().equals( lowestLevelSQ.getName() ) )
		    	            {
		    	            	replaceOuterProjsWithReferencesToRQ0( subquery, ref, oEnv );
		    	            }
	    				}
	    				else
	    				{
	    					// parent is the root RQPQuery, and autoSummary is false
	    					RQPDataItem rqpDI = ref.getNextReferencedItem();
	    					RQPQuery rqpQueryOfDI = RQPNode.getRQPQuery( rqpDI );
	    					if ( rqpQueryOfDI.getType() == RQPNodeTypeEnum.RQPTABULARQUERY &&
	    						 rqpQueryOfDI.getParent() == subquery.getParent() )
	    					{
		    	            	replaceOuterProjsWithReferencesToRQ0( subquery, ref, oEnv );
		    				}
	    				}
	    			}
	            }
	    	}
    	}

    	// at this point, we dont need the subquery anymore
        if ( autoSummary || parentRQPQuery != rootRQPQuery ||
             ! RewriteAggregateInTermsOfLowestScope.isReferencedInParentRQPQuery( lowestLevelSQ ))
        {
               // The query is kept only when autoSummary is false, the parent is the root, and the
               // query is still referenced in the parent query; in all other cases it is looked up
               // by name and detached.
               parentRQPQuery.getSubquery( lowestLevelSQ.getName() ).detach();
        }
   }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment oEnv)
    {
        if (!super.passesNodeCondition(node, oEnv))
            return false;

        XQETrace xqeTrace = oEnv.getTrace();
        RQPQuery rqpQuery = (RQPQuery)node;

        // Any query other than the summary filter subquery is rejected.
        if (!rqpQuery.isSubqueryForSummaryFilters())
        {
            traceNodeCondition(true, "Subquery is not the subQuery for summary filter.", xqeTrace);
            return false;
        }
        
        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();

        // Without a lowest-level summary query there is nothing to redirect or remove.
        if (lowestLevelSQ == null)
        {
            traceNodeCondition(false, "SubQuery doesn't have lowest level summary query.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "Subqueries will  be copied to the outer query.", xqeTrace);

        return true;
    }

    /**
     * Obtains from the target's query an item for the referenced expression and name, then has
     * this subquery provide an item that refers to it under the ref's name. The original ref is
     * then exchanged for a new ref to the subquery's item.
     */
    private void replaceOuterProjsWithReferencesToRQ0( RQPQuery subquery, RQPDataItemRef diRef, PlanningEnvironment environment )
    {
		// get rqpDataItem referenced by this rqpDataItemRef
		RQPDataItem rqpDI = diRef.getNextReferencedItem();
		RQPQuery rqpQueryOfDI = RQPNode.getRQPQuery( rqpDI );
		RQPDataItem rqpDataItem = rqpQueryOfDI.getRQPDataItem( environment, rqpDI.getExpression(), rqpDI.getName() );
		RQPDataItemRef diRef2 = RQPDataItemRef.create( environment, rqpDataItem );
		rqpDataItem = subquery.getRQPDataItem( environment, diRef2, diRef.getName() );
		diRef.exchange( RQPDataItemRef.create( environment, rqpDataItem ) );
    }
}

/*
 * Removes, during pass 3, static grouping columns that duplicate a dynamic grouping column in a
 * dynamic SQS query, and carries each removal into the other dynamic SQS queries that reference
 * it. Only queries carrying the potentialDuplicateColumn property pass the condition. apply splits
 * the unaggregated selection items into flagged candidates and the rest, and matches each
 * candidate against the rest by expression. It detaches the first match, then follows the removal
 * by column name through the referencing queries. Finally it clears the property so the query no
 * longer qualifies.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RemoveRedundantProjectionsInDynamicSQS extends Transformation
{
	public RemoveRedundantProjectionsInDynamicSQS()
	{
		mName = "RemoveRedundantProjectionsInDynamicSQS";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The grouping items are the projected columns without aggregation
		List<V5DataItem> gpItems = getSQSGroupingItems((V5Query)node);

		// Handle the duplicate grouping columns
		// Look for dynamic columns, find the corresponding static columns, and remove the static ones.
        List<V5DataItem> duplicateCols = new ArrayList<V5DataItem>();
        // Items not flagged as potential duplicates form the pool of static columns that a flagged
        // item may duplicate; the pool shrinks as columns are removed, so a later flagged item
        // cannot match a column that is already detached.
        List<V5DataItem> staticGpColumns = new ArrayList<V5DataItem>();
        for (V5DataItem di : gpItems)
        {
        	if (di.getPropertyValue("potentialDuplicateColumn") != null)
        		duplicateCols.add(di);
        	else
        		staticGpColumns.add(di);
        }
        
        for (V5DataItem dynDi : duplicateCols)
        {
        	V5DataItem duplicateDi = null;
    		for (V5DataItem staticDi : staticGpColumns)
    		{
    			// Each flagged column removes at most one static column, the first one with the
    			// same expression; a second identical static column stays in place.
    			if (dynDi.getExpression(true).isSameExpression(staticDi.getExpression(true),false))
    			{
    				duplicateDi = staticDi;
    				break;
    			}
        	}
    		if (duplicateDi != null)
    			removeDuplicateColumns(staticGpColumns, duplicateDi, (V5Query)node);
        }

        // Clearing the flag makes passesNodeCondition reject this query afterwards.
        node.removeProperty("potentialDuplicateColumn");
	}
	
	private void removeDuplicateColumns(List<V5DataItem> staticGpColumns, V5DataItem duplicateStaticColumn, V5Query dynamicSQSQuery)
	{
		String duplicateColumnName = duplicateStaticColumn.getNameProperty();
		V5Selection selection = dynamicSQSQuery.getV5Selection();
		selection.detachChild(duplicateStaticColumn);
    	staticGpColumns.remove(duplicateStaticColumn);
		
		// The same static column is also removed from queries that reference this dynamic SQS,
		// found there by the removed column's name rather than by expression. Each removal
		// recurses in turn, so it cascades along chains of referencing queries.
		IQuerySubject currentSQS = dynamicSQSQuery.getDynamicSQS();
    	List<V5Query> queries = getDynamicSQSQueriesReferenceMe(currentSQS, dynamicSQSQuery);
    	for (V5Query query : queries)
    	{
    		List<V5DataItem> gpItems = getStaticGroupingItems(query.getV5Selection());
    		for (V5DataItem di : gpItems)
    		{
    			if (di.getNameProperty().equals(duplicateColumnName))
    			{
    				removeDuplicateColumns(gpItems, di, query);
    				break;
    			}
        	}
    	}
	}

	private List<V5Query> getDynamicSQSQueriesReferenceMe(IQuerySubject me, V5Query myQuery)
	{
		V5QuerySet querySet = V5QuerySet.getRootQuerySet(myQuery);
    	List<V5Query> queries = new ArrayList<V5Query>();
    	for (IXQEQueryNode child : querySet.getChildren())
    	{
    		if (child.getType() == V5NodeTypeEnum.QUERY)
    		{
    			V5Query query = (V5Query)child;
    			Set<IQuerySubject> referencedSQS = query.getReferencedDynamicSQS();
    			// A query qualifies only when it references this subject and is itself a dynamic
    			// SQS query; only direct children of the root query set are searched.
    			if (referencedSQS != null && referencedSQS.contains(me) && query.getDynamicSQS() != null)
    			{
    				queries.add(query);
    			}
    		}
    	}
    	return queries;
	}

	private List<V5DataItem> getStaticGroupingItems(V5Selection selection)
	{
		IXQEQueryNode[] dataItems = selection.getChildren();
		List<V5DataItem> gpItems = new ArrayList<V5DataItem>();

		for (IXQEQueryNode di : dataItems)
		{
			if (CreateV5QueryForDynamicSQS.isStaticGroupingColumn((V5DataItem)di))
				gpItems.add((V5DataItem)di);
		}
		
		return gpItems;
	}
	
	/**
	 * Get the grouping columns that come from dynamic SQS query due to summary 
	 * aggregation of the dynamic SQS
	 */
	private List<V5DataItem> getSQSGroupingItems(V5Query query)
	{
		IXQEQueryNode[] dataItems = query.getV5Selection().getChildren();
		List<V5DataItem> gpItems = new ArrayList<V5DataItem>();

		for (IXQEQueryNode di : dataItems)
		{
			if ("none".equals(((V5DataItem)di).getAggregateProperty()))
				gpItems.add((V5DataItem)di);
		}

		return gpItems;
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();

		if (node.getPropertyValue("potentialDuplicateColumn") == null)
		{
			traceNodeCondition(false, "This query does not have duplicate grouping columns.", xqeTrace);
			return false;
		}

		return true;
	}

}

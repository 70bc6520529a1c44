package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class will remove unreferenced projections in sub-query for summary filter
 */
public class RemoveUnreferencedProjectionsInSubqueryForSummaryFilter extends RQPTransformation
{

    /**
     * Bottom-up order trims inner summary-filter subqueries before their enclosing queries are
     * visited.
     */
    public RemoveUnreferencedProjectionsInSubqueryForSummaryFilter()
    {
        mName = "Remove unreferened projections in sub-query for summary filter";
        mPassNumbers = new int[]{124};
        mTypes = new int[]{RQPNodeTypeEnum.RQPQUERY};
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        
        List<RQPDataItem> unreferencedProjections = getUnreferencedProjections(node, environment);
        
        if (unreferencedProjections.size() == 0)
            return;

        removeUnreferencedProjections(unreferencedProjections);
    }

    /**
     * Will search all the data items (refs projections in list) from an node
     * and return unreferenced projections
     */
    private List<RQPDataItem> getUnreferencedProjections(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQuery rqpQuery = (RQPQuery) node;
        RQPProjectionList projectionList = rqpQuery.getProjectionList();
        // References are collected across the nearest enclosing 801017 query, so a use anywhere in
        // it keeps a projection; that ancestor is assumed to exist.
        RQPQuery parentRQPQuery = (RQPQuery) rqpQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY); 
        
        List< IXQEQueryNode > refs = parentRQPQuery.getDataItemRefs();
        
        List<RQPDataItem> unreferencedProjections = new ArrayList<RQPDataItem>();
        
        for (int i = 0; i < projectionList.getNumberChildren(); i++)
        {
            RQPDataItem projection = (RQPDataItem)projectionList.getChild(i);

            // Projections flagged do-not-remove are never removed, whether or not they are
            // referenced.
            if (projection.getDoNotRemove())
                continue;
            boolean found = false;
            for (IXQEQueryNode ref : refs)
            {
                RQPDataItemRef rqpRef = (RQPDataItemRef) ref;
                if (rqpRef.isReferenceTo(projection))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // unreferenced projection found
                unreferencedProjections.add(projection);
            }
        }
        
        // Removal of unreferenced projections is not valid after group by reduction or set-based reduction. 
        // As the projection list contains only the group by items/grouping operation items after the reduction 
        // and this projection item might not be referenced.
        if (unreferencedProjections.size() != 0) {
	        // A candidate whose name matches a grouping item is kept, because after group by or
	        // set-based reduction it may be needed although nothing refers to it.
	        IXQEQueryNode[] groupingItems = rqpQuery.getGroupingItems();
	        if(groupingItems != null){   
	            Iterator<RQPDataItem> it = unreferencedProjections.iterator();
	            while(it.hasNext()) {
	                RQPDataItem item = it.next();
	                RQPDataItemSelfRef groupingItemsSelfRef = getGroupingItem(item, groupingItems);
	                // Removal through the iterator avoids a ConcurrentModificationException on the
	                // list being walked.
	                if(groupingItemsSelfRef != null) // found a grouping-item for the current item
	                    it.remove();
	            }
	        }
        }
        return unreferencedProjections;
    }
    
    /**
     * For searching if any reference to the given projection item is present in 
     * projection-list that contains group-by list items.
     * @param projection
     * @param groupingItems
     * @return  groupingItemProjection of type RQPDataItemSelfRef 
     */
    private RQPDataItemSelfRef getGroupingItem (RQPDataItem projection , IXQEQueryNode[] groupingItems ) {
        RQPDataItemSelfRef groupingItemProjection = null;
        for(IXQEQueryNode item : groupingItems) {
            // Every grouping item is assumed to be an RQPDataItemSelfRef, and matching is by name
            // only.
            RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) item;
            if(selfRef.getName().equals(projection.getName())) {
                groupingItemProjection = selfRef;
                break;
            }
        }
        return groupingItemProjection;
    }

    private void removeUnreferencedProjections(List<RQPDataItem> unreferencedProjections)
    {
        for (RQPDataItem unreferencedProjection : unreferencedProjections)
        {
            unreferencedProjection.detach();
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        RQPQuery rqpQuery = (RQPQuery) node;
        
        if (rqpQuery.isSubqueryForSummaryFilters()) {
            // The same search runs again in apply, so both calls must see the same tree to agree.
            List<RQPDataItem> unreferencedProjections = getUnreferencedProjections(node, environment);
            if (unreferencedProjections.size() != 0) {
                traceNodeCondition(true, "Sub-query has unreferenced projections.", xqeTrace);
                return true;
            }
        }
        traceNodeCondition(false, "Sub-query does not have unreferenced projections.", xqeTrace);
        return false;
    }
}

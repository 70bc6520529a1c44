/*
 * Removes footer-query rollup items whose expressions hold only references to other items, pushing
 * each expression out to the places that referenced the item. passesNodeCondition finds these
 * rollups and stores the list on the footer query as a property. apply reads that stored list
 * instead of searching again, so it relies on the condition having run first on the same node.
 * Once its projection list is empty, the footer query itself is detached.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPFooterQuery;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Moves footer rollup items having only references to other items
 * to the outermost query.
 */
public class MoveRollupExprsHavingOnlyRefItems extends RQPTransformation {

	public MoveRollupExprsHavingOnlyRefItems() {
		super();
		
		mName = "Move rollup expressions having only references to tabular or summary query.";
		mPassNumbers = new int[] { 68 };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;	
		mTypes = new int[] {RQPNodeTypeEnum.RQPFOOTERQUERY};
		
	}
	
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		
        RQPFooterQuery footerQuery = (RQPFooterQuery) node;
        
        
        // need to move the items into the outer query
        List <IXQEQueryNode> footerItems = footerQuery.getRollupsHavingOnlyRefItemsProperty();
        for (IXQEQueryNode f : footerItems)
        {
            RQPDataItem footerItem = (RQPDataItem) f;
            // Every reference to this footer item is rewritten to carry its expression before the
            // item is detached, so no reference is left pointing at a removed item.
            footerItem.updateReferencesWithExpression(environment, footerItem.getExpression());
            
            footerItem.detach();
        }
                
        // if the footer query's projection list has no items left,
        // remove the footer query node
        RQPProjectionList projectionList = (RQPProjectionList)footerQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        
        // Rollups not in the stored list stay behind, so the footer query is dropped only when
        // nothing at all remains in its projection list.
        if(projectionList.getNumberChildren() == 0)
        {
        	footerQuery.detach();
        }       			
		
	}
	
	
	

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace xqeTrace = environment.getTrace();
        
        RQPFooterQuery footerQuery = (RQPFooterQuery) node;
        
        List<IXQEQueryNode> refItems = footerQuery.getRollupsHavingOnlyRefItems();
        
        if (refItems.size() == 0 )
        {
            traceNodeCondition(false, "The footer query does not have any rollup expressions to be moved to the outermost query.", xqeTrace);
            return false;
        }
        
        // The list found here is cached on the node for apply to use.
        footerQuery.setRollupsHavingOnlyRefItemsProperty(refItems);
        
        traceNodeCondition(true, "The footer query has rollup expressions to be moved to the outermost query.", xqeTrace);
        return true;
	}

}

package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Strips every child of a count(*) aggregate except the 301041 children, which the comments treat
 * as parameter values.
 */
public class DetachCountStarChildren extends RQPTransformation {

    public DetachCountStarChildren() {
        mPassNumbers = new int[] { 49 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        //remove all children of this count(*) that are not param values
        for (IXQEQueryNode child : node.getChildren()) {
            // Detaching while iterating assumes getChildren returns a collection that detach does
            // not change.
            if(child.getType() != SQLNodeTypeEnum.SQLWINDOW)
            {
                child.detach();  
            }                
        }
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
    	    SQLAggregate aggr = (SQLAggregate)node;
    	    // Passing only when a non-301041 child exists keeps the pass from running when nothing
    	    // would change.
    	    if(aggr.getSubType() != SQLAggregate.SubType.COUNT_STAR)
    	    {   // not a count star, nothing to do
    	        return false;
    	    }
    	    if(aggr.getNumberChildren() ==0)
    	    {   // no children to detach
    	        return false;
    	    }
    	    for (IXQEQueryNode child : aggr.getChildren()) {
    	        if(child.getType() != SQLNodeTypeEnum.SQLWINDOW)
    	        {   //we have a child that is not a param value, so we have some to detach.
    	            return true;
    	        }                
    	    }           
    	    return false;
    }
}

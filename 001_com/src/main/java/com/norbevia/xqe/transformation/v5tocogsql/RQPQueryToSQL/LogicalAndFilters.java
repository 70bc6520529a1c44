/*
 * Pass-31 transformation for detail and summary filter lists that passes a list to
 * RQPUtilities.logicalAndChildNodes to AND its children together. It runs only when the inherited
 * condition passes and the list has two or more children, tracing each decision.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

public class LogicalAndFilters extends RQPTransformation
{
    public LogicalAndFilters()
    {
        mName           = "AND the Filters";
        mPassNumbers    = new int[] { 31 };
        mTypes          = new int[] { RQPNodeTypeEnum.RQPDETAILFILTERLIST, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };
    }
    
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        RQPUtilities.logicalAndChildNodes( node, environment );
    }
    
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Inherited checks come first; a failure there returns false without adding any trace
        // entry.
        if( !super.passesNodeCondition( node, environment ) )
        {
            return false;
        }
        
        XQETrace xqeTrace = environment.getTrace();             
        
        // A single filter, or none, needs no combining, e.g. a list with 1 child is rejected while
        // one with 2 children is ANDed.
        if( node.getNumberChildren() > 1)
        {
            traceNodeCondition( true, "NumFilters > 1, so a logical AND will be done.", xqeTrace );
            return true;
        }
        else                        
        {
            traceNodeCondition( false, "NumFilters <= 1, so a logical AND will NOT be done.", xqeTrace );            
            return false;
        }          
    }
}

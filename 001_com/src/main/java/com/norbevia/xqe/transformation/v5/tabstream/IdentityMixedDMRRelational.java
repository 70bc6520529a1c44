/*
 * Flags a query result definition as mixing DMR and relational content, in planning pass 14.
 * passesNodeCondition picks result definitions whose query is DMR, whose flag is not yet TRUE, and
 * that contain relational items or, for a list, need value summary functions wrapped. apply then
 * sets the flag to TRUE, so a later visit fails the condition and the rule fires at most once per
 * node.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class IdentityMixedDMRRelational extends Transformation
{
    public IdentityMixedDMRRelational()
    {
        mName        = "Identify mixed DMR and relational.";
        mPassNumbers = new int[] { 14  } ;     //passes 14
        mTypes       = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION } ;  //qrd
    }

    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        ((V5QueryResultDefinition) node).setMixedDMRRelational(Boolean.TRUE);
    }

    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace  = environment.getTrace();
        boolean status = false;
        
        V5QueryResultDefinition qrd   = (V5QueryResultDefinition) node;
        V5Query                 query = qrd.getV5Query();
        
        if ( query.isDMR() )
        {
            Boolean b = qrd.isMixedDMRRelational();
            // Null and FALSE both mean the node is not yet flagged; only TRUE stops the check
            // here.
            status = ( b == null || (b != Boolean.TRUE) );
            
            if ( status)
            {
                status = MixedDMRRelUtil.containRelationals(query,null);
                // For a list either test is enough, and needWrapValueSummaryFunctions is called
                // even when containRelationals already returned true.
                if (qrd.isList()) status = MixedDMRRelUtil.needWrapValueSummaryFunctions(query) || status;  
            }
            
        }
        
        if ( status ) 
        {
            traceNodeCondition(status,"Mixed DMR and relational.",trace);
        }
        else
        { 
            traceNodeCondition(status,"not a mixed DMR and relational.",trace);
        }
        return status;
    }
}

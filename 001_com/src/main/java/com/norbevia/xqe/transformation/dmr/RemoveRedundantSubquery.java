/*
 * Removes a nested query set from the source of a non-tabular V5 query. passesQueryCondition
 * accepts the query when its source has a query set containing an MDX FROM cube and no other child
 * holds a bound data item reference. passesNodeCondition rejects tabular queries. apply then moves
 * that cube up to the source if the source has none, and detaches the query set.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
* Remove redundant subquery.
*/
public class RemoveRedundantSubquery extends Transformation
{
    public RemoveRedundantSubquery()
    {
        mName = "Remove redundant subquery.";
        // Runs in pass 6 on V5 query nodes.
        mPassNumbers = new int[] {6};
        mTypes = new int[] {V5NodeTypeEnum.QUERY};
    }

    @Override
    public void apply(IXQEQueryNode p, PlanningEnvironment environment)
    {
        V5Query query = (V5Query)p;
        V5Source src = query.getV5Source();
        IXQEQueryNode qs = src.getFirstChildByType(V5NodeTypeEnum.QUERYSET);
        
        // A source without a query set is left unchanged.
        if (qs != null)
        {
            // Move the cube of the sub query up to the source when the source has none yet.
            if (src.getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE)  == null)
            {
                // The first cube found by the ordered descendant search of the query set is moved;
                // passesQueryCondition requires such a cube to exist.
                IXQEQueryNode cube = qs.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_FROM_CUBE, false);
                src.addChild(cube.detach());
            }  
            
            // The query set is detached only after the cube has been moved out, so the cube
            // survives the removal.
            src.detachChild(qs);
        }    
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        V5Query query = (V5Query) iXQEQueryNode;
        if (query.isTabular())
        {
            traceNodeCondition(false, "Tabular query is not processed.", trace);
            return false;
        }      

        traceQueryCondition(true, "OLAP query node meet condition.", trace);
        return true;
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        V5Query query = (V5Query)iXQEQueryNode;
        
        // Every child is checked. The source must hold a query set with a cube, and any other
        // child containing a bound data item reference rejects the query. A query with no SOURCE
        // child passes.
        for (IXQEQueryNode current : query.getChildren())
        {
            if (current.getType() == V5NodeTypeEnum.SOURCE)
            {
                IXQEQueryNode qs = current.getFirstChildByType(V5NodeTypeEnum.QUERYSET);  
                if (qs == null)
                {
                    traceNodeCondition(false, "There is no sub query.", trace);
                    return false;
                }
                else if (qs.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_FROM_CUBE, false) == null)
                {
                    traceNodeCondition(false, "There is no cube as source.", trace);
                    return false;    
                }
            }
            else if (current.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE , false) != null)
            {
                // There is DI in the outer query
                
                traceQueryCondition(false, "Data item reference exists.", trace);
                return false;
            }
        }
        traceQueryCondition(true, "Sub query should be removed.", trace);
        return true;
    }
      
}

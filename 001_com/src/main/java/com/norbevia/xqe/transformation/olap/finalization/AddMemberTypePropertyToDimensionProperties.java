/*
 * For an MDX query flagged as needing the MEMBER_TYPE member property, adds that property to each
 * edge of the query and then clears the flag. passesNodeCondition accepts only queries whose flag
 * is set. apply finds all MDX_EDGE descendants, asks each one to add the property, and resets the
 * flag, so a later check of the same query fails and the property is not requested again.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * If the query needs MEMBER_TYPE property, add it to the dimension property
 * node of the query's edges.
 */
public class AddMemberTypePropertyToDimensionProperties extends Transformation
{
    /**
     * Default constructor.
     */
    public AddMemberTypePropertyToDimensionProperties()
    {
        mName = "Apply MEMBER_TYPE property to DIMENSION PROPERTIES";
        // Registered for pass 46 on MDX_QUERY nodes, which is what both methods rely on when they
        // cast the target to MDXQuery.
        mPassNumbers = new int[]{46};
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY};
    }
    
    /**
     * Apply the transformation
     * 
     * @param target the query to transform
     * @param planEnv the planning environment
     */
    @Override
    public void apply(final IXQEQueryNode target,
            final PlanningEnvironment planEnv)
    {
        MDXQuery query = (MDXQuery) target;
        IXQEQueryNode[] edges = query.getDescendantsOfType(
                OLAPNodeTypeEnum.MDX_EDGE, false);
        // A query with no edges gets nothing added, but its flag is still cleared below.
        for (int i = 0; i < edges.length; i++)
        {
            ((MDXEdge) edges[i]).addMemberProperty("MEMBER_TYPE");
        }
        // Clearing the flag makes passesNodeCondition return false for this query from now on.
        query.resetMemberTypeRequested();
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target,
            PlanningEnvironment planEnv) 
    {
        XQETrace trace = planEnv.getTrace();
        MDXQuery query = (MDXQuery) target;
        // The flag alone decides the condition; nothing else about the query is checked.
        boolean memberTypeRequested = query.isMemberTypeRequested();
        if (memberTypeRequested)
        {
            traceNodeCondition(true,
                "The query needs MEMBER_TYPE in DIMENSION PROPERTIES.", 
                trace);
        }
        else
        {
            traceQueryCondition(false,
                "The query does not need MEMBER_TYPE in DIMENSION PROPERTIES.", 
                trace);
            return false;
        }
        return true;
    }
}

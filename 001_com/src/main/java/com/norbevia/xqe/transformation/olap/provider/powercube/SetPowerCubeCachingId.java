package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a transformation that is used for creating the caching id. The set or aggregate
 * will get the same caching id, if they are the same.
 */
public final class SetPowerCubeCachingId extends PowerCubeTransformation
{   
    /**
     * The property name which stores the caching id value.
     */
    public static final String PROPERTY_CACHING_ID = "cachingId";

    /**
     * This is the constructor of the SetPowerCubeCachingId class.
     */
    public SetPowerCubeCachingId()
    {
        mName = "Add caching id for some set and aggregate functions.";
        mPassNumbers = new int[] {52};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_RANGE_SET, OLAPNodeTypeEnum.MDX_DISTINCT, OLAPNodeTypeEnum.MDX_INTERSECT, OLAPNodeTypeEnum.MDX_GENERATE,
            OLAPNodeTypeEnum.MDX_EXCEPT, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.MDX_COUNT, OLAPNodeTypeEnum.MDX_RANK};
    }

    /**
     * This method looks for expressions of the same type in the MDX query and assigns
     * the same caching id number to expressions that are the same.
     * @param node The node to be transformed.
     * @param env The planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // The cast assumes an MDXQuery ancestor exists; passesNodeCondition rejects nodes without
        // one, so apply relies on that check having run first.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Every node of this node's type in the query is numbered in one call, so the first
        // qualifying node assigns ids to all its peers and they are then skipped by the "already
        // applied" check.
        IXQEQueryNode[] nodesWithSameType = mdxQuery.getDescendantsOfType(node.getType(), true);
        // Holds one representative per distinct expression; matching is a linear scan, so the cost
        // grows with the square of the number of same-typed nodes.
        List<IXQEQueryNode> nodesWithCachingId = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode child : nodesWithSameType)
        {
            int cachingId = 0;
            boolean found = false;
            for (IXQEQueryNode cachingIdNode : nodesWithCachingId) 
            {
                // Only representatives are compared, so each new node gets the id of the first
                // earlier node it matches, and equal expressions always share one id.
                if (child.isSameExpression(cachingIdNode, false))
                {
                    cachingId = ( (Integer) cachingIdNode.getPropertyValue(PROPERTY_CACHING_ID)).
                                                                                intValue();
                    child.setPropertyValue(PROPERTY_CACHING_ID, 
                                                XQEIntegerPool.getInteger(cachingId));
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // A new id is drawn only for an expression with no match, e.g. three nodes A, B, A
                // get ids n, n+1, n.
                cachingId = mdxQuery.getNextCachingId();
                child.setPropertyValue(PROPERTY_CACHING_ID, XQEIntegerPool.getInteger(cachingId));
                nodesWithCachingId.add(child);
            }
        }
    }

    /**
     * This method checks to see if the node is allowed to pass (be transformed by) this 
     * transformation.
     * @param node The node to be checked.
     * @param env The planning environment.
     * @return true if passes the condition, false if it does not pass.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    { 
        XQETrace trace = env.getTrace();
        
        if (!super.passesNodeCondition(node, env))
        {
            traceQueryCondition(false, "Caching Id is only needed for PC and TM1.", trace);
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null)
        {
            traceNodeCondition(false, "The mdxQuery is null", trace);
            return false;
        }
        
        // A node already numbered, by itself or as a peer in an earlier apply call, is left as it
        // is so its id stays stable.
        if (node.getPropertyValue(PROPERTY_CACHING_ID) != null)
        {
            traceNodeCondition(false, "The caching id has already been applied", trace);
            return false;
        }
        traceNodeCondition(true, 
                           "The node is a set or aggregate that should apply the caching id.", 
                           trace);
        return true;
    }
}

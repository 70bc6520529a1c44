/*
 * Moves detail filters of a query whose source carries a CubeWrapper under "needTabularStream"
 * into the tabular list query that the cube names, in planning pass 10. passesNodeCondition
 * accepts such a filter only when it has no "wrapTo" property. apply marks an OLAP-construct
 * filter with "wrapTo" set to "none" and leaves it in place; any other filter is moved by adding a
 * deep copy to the list query and detaching the original.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class PushDetailFilterToListQuery extends Transformation
{
    public PushDetailFilterToListQuery()
    {
        mName        = "Push detail filter from crosstab query to list query.";
        mPassNumbers = new int[] { 10  } ;
        mTypes       = new int[] { V5NodeTypeEnum.DETAILFILTER } ;
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        V5DetailFilter filter =  (V5DetailFilter)node;
        
        // Marking the filter keeps passesNodeCondition from selecting it again, since any wrapTo
        // value fails the condition.
        if (filter.isOLAPConstruct())
        {
            filter.setPropertyValue("wrapTo", "none");
            return;
        }
        
        IXQENodeFactory factory = environment.getNodeFactory();
        
        V5Query v5Query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5Source src = v5Query.getV5Source();
        CubeWrapper cube = (CubeWrapper)src.getPropertyValue("needTabularStream");
        
        // get the list query
        V5QuerySet querySet = (V5QuerySet)v5Query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        
        // The list query is looked up in the enclosing query set by the cube's tabular result set
        // name.
        String subName  = cube.getTabularResultSetName();
        V5Query subQuery = querySet.getV5Query(subName);
        subQuery.addChild(factory.deepCopyNode(node));
        // The copy is added before the original is detached, and because it is a separate node,
        // detaching the original leaves it in the list query.
        node.detach();
        
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace  = environment.getTrace();
        
        boolean status  = false;
        Object flag = node.getPropertyValue("wrapTo");
        if (flag == null)
        {
            V5Query v5Query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            V5Source src = v5Query.getV5Source();
            Object cube = src.getPropertyValue("needTabularStream");
            status = cube instanceof CubeWrapper;
        }
        
        if ( status )
        {
            traceNodeCondition(status,"need to push the detail filter to list query.",trace);
        }
        else
        {
            traceNodeCondition(status,"can't push the detail filter to list query.",trace);
        }
        return status;
    }

    
}

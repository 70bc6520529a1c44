/*
 * Pass 5 transformation on query result definitions whose referenced query carries the
 * pushed-detail-filter flag as Boolean.TRUE; it turns that query into relational form. apply
 * clears isDMR, marks the query tabular or relational-style by the edge count, removes the flag
 * from the query and from each of its detail filters, and detaches the MDX cube sources. Because
 * the flag is removed from the query, the node condition fails for any later result definition
 * that refers to the same query.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import java.util.List;

public class FinalizeDMRtoRelationalQuery extends Transformation 
{
    public FinalizeDMRtoRelationalQuery() 
    {
        mName = "FinalizeDMRtoRelationalQuery";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node;
        String qName = qrd.getRefQueryProperty();
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);
        V5Source source = query.getV5Source();
        query.setPropertyValue("isDMR", Boolean.FALSE);    // Clear the flag
        // Example: zero or one edge marks the query isTabular; two edges instead ask the source
        // for a tabular stream and set isRelStyle.
        if ( qrd.getNumberChildrenOfType(V5NodeTypeEnum.EDGE) <= 1 ) 
        {
            query.setPropertyValue("isTabular", true);
        }
        else 
        {
            source.setNeedTabularStream();
            query.setPropertyValue("isRelStyle", true);
        }
        query.removeProperty(DMRToRelUtil.DMR_CONTAINSONLY_PUSHED_DETIALFILTER);
        
        // Cubes are collected into a list first and then detached one by one from the source.
        List<IXQEQueryNode> cubes = source.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_FROM_CUBE, false);
        for ( IXQEQueryNode cube: cubes )
        {
            source.detachChild(cube);
        }

        IXQEQueryNode[] detailFilters = query.getV5DetailFilters();
        for( IXQEQueryNode filter: detailFilters )
        {
            filter.removeProperty(DMRToRelUtil.DMR_CONTAINSONLY_PUSHED_DETIALFILTER);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        String qName = qrd.getRefQueryProperty();
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);
        // Identity comparison with Boolean.TRUE: a missing property or any other value fails the
        // condition.
        if (Boolean.TRUE == query.getPropertyValue(DMRToRelUtil.DMR_CONTAINSONLY_PUSHED_DETIALFILTER )) 
        {
            traceNodeCondition(true, "Query is flagged as DMR to relational.", environment.getTrace());
            return true;
        }
        traceNodeCondition(false, "Query is not as DMR to relational.", environment.getTrace());
        return false;
    }
}

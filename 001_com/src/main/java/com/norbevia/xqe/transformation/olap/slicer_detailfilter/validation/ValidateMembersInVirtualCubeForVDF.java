package com.norbevia.xqe.transformation.olap.slicer_detailfilter.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * Validates an MDXQuery that holds a detail or slicer filter. If a value set or tuple set on any of the query's
 * edges projects a single hierarchy from a level lower than the lowest level the query projects on that same
 * hierarchy, the query is rejected with an error.
 * The transformation itself never applies; its node condition always fails.
 */
public final class ValidateMembersInVirtualCubeForVDF extends Transformation
{
    /**
     * CTOR
     */
    public ValidateMembersInVirtualCubeForVDF()
    {
        mName = "Validate Members in the Virtual Cube for VDF.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS };
    }

    /**
     * No method written, as transformation always fails.
     * 
     * @param qNode  {@inheritDoc}
     * @param aEnv {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode qNode,
                      final PlanningEnvironment  aEnv)
                throws XQEOlapUnsupportedQueryException
    {
        // No method required as transformation always fails
    }

    /**
     * Checks the value and tuple sets on the edges of the enclosing MDXQuery and throws if one of them references
     * members from a level lower than the levels projected by the query. Always returns false.
     * 
     * @param qNode {@inheritDoc}
     * @param aEnv {@inheritDoc}
     * 
     * @return {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode qNode,
                                       final PlanningEnvironment  aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        
        // disallow any child node categories that are not expected here
        qNode.throwOnInvalidChildCategories();
        
        // get query node as detail filter and the corresponding mdxQuery node
        MDXQuery mdxQuery = (MDXQuery)qNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null)
        {
            traceNodeCondition(false, "Unable to find the ancestor MDXQuery node.", trace);
            return false;
        }
        
        // The cast assumes only detail-filter nodes reach this method; any other node type among
        // the registered types would fail here with a ClassCastException.
        String timing = ((TNodeAbstractDetailFilter)qNode).getPostAutoAggregationTiming(mdxQuery);       
        // no validation when the auto aggregation timing is reportDetails
        if (timing.equals("reportDetails"))
        {
            traceNodeCondition(false, "The Detail Filter timing is set to 'reportDetails'", trace);
            return false;
        }
        
        // value set and tuple set categories
        int [] categories = { 
                OLAPNodeTypeEnum.MDX_BASE_LEVEL,
                OLAPNodeTypeEnum.MDX_BASE_MEMBER };
        
        MDXEdge[] edges = mdxQuery.getEdges();
        //Get the levels referenced by the projected data items
        MDXLevelInfo queryLevelInfo = mdxQuery.getLevelInfo();        
        
        for (MDXEdge edge : edges)
        {
            // Collects every value set and tuple set under the edge, so sets nested inside other
            // expressions are checked as well as top-level ones.
            List<AbstractMDXNode> references = edge.getDescendantsOfCategories(categories, true, true, 
                    true, false, false);
            for (Iterator<AbstractMDXNode> ite = references.iterator(); ite.hasNext();)
            {
                AbstractMDXNode baseNode = ite.next();
                MDXLevelInfo baseLevelInfo = baseNode.getLevelInfo();
                // we're interested in only the cases where there is a single hier project by the expression
                if (baseLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
                {
                    continue;
                }
                IHierarchy hierarchy = baseLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
                if (baseLevelInfo.getNumProjectedLevels(hierarchy) == 0)
                {
                    continue;
                }
                
                // Only the first projected level of the set is compared; any further levels it
                // projects on the same hierarchy are not checked.
                ILevel baseLevel = baseLevelInfo.getProjectedLevel(hierarchy, 0);
                                
                // The comparison is made only when the query projects this hierarchy with at least
                // one non-calculated level, so getLowestProjectedLevel has a real level to return.
                if (queryLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy) && queryLevelInfo.getProjectedLevelsSkipCalculation(hierarchy).size() != 0)
                {
                    ILevel lowestProjectedLevel = queryLevelInfo.getLowestProjectedLevel(hierarchy);
                    // A higher index means a deeper level, so a set at index 3 against a lowest
                    // projected level at index 2 is rejected.
                    if (baseLevel.getIndex() > lowestProjectedLevel.getIndex())
                    {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_VDFAndMembersFromLowerLevelThanProjMembers, 
                                hierarchy.getName());                    
                    }
                }                                
            }
        }
        // Reaching here means nothing was rejected; returning false keeps apply from ever running,
        // so this check runs each time the node is visited.
        traceNodeCondition(false, "The MDXQuery does not reference members from a level lower than "
            + "the projected levels.", trace);
        return false;
    }
}
//eof

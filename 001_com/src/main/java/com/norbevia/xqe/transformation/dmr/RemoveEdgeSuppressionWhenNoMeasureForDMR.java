/*
 * Turns off NON EMPTY and zero suppression on the MDX edges of a DMR query that projects no
 * measures. passesQueryCondition requires a CubeWrapper cube in the query's FROM, no
 * suppress-nulls query hint equal to "nulls" in any case, and a dataset whose projectsMeasures()
 * is false. passesNodeCondition then skips edges whose non-empty flag is already false, and apply
 * clears both flags.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

/**
* Transformation to remove edge suppression for DMR when a query
* does not contain any non default measure
* 
*/

public class RemoveEdgeSuppressionWhenNoMeasureForDMR extends Transformation
{
    /**
     * Trace text shared by both condition methods when they pass.
     */
    private static final String APPLY_MESSAGE = "Suppress nulls is false on the edge because the query contains no measures.";    
    
    public RemoveEdgeSuppressionWhenNoMeasureForDMR()
    {
        mName = "Remove Edge Null Suppression (NON_EMPTY) for DMR when there is not measure in the query.";
        // Registered for pass 50 on MDX edge nodes.
        mPassNumbers = new int[] {50};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_EDGE};
    }

    @Override
    public void apply(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        MDXEdge mdxEdge = (MDXEdge) iXQEQueryNode;       
        // Remove edge suppression on the edge.
        // No measure is queried and the suppression causes the query to return empty result.
        mdxEdge.setMDXNonEmptyProperty(false);
        // The zero-suppress flag is cleared together with NON EMPTY, although passesNodeCondition
        // checks only the NON EMPTY flag.
        mdxEdge.setPowerCubeZeroSuppress(false);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXEdge mdxEdge = (MDXEdge) iXQEQueryNode;   
        
        // An edge that already lacks NON EMPTY is skipped, which also keeps the rule from applying
        // twice to it.
        if (mdxEdge != null && !mdxEdge.getMDXNonEmptyProperty())
        {
            traceQueryCondition(false,"The edge has null suppression property is already set to false.", trace);
            return false;
        }    
                
        traceNodeCondition(true, APPLY_MESSAGE, trace);
        return true;
    }   
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) iXQEQueryNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        ICube cube = mdxQuery.getMDXFrom().getCube();
        if (!(cube instanceof CubeWrapper))
        {
            traceNodeCondition(false, "Query is not DMR", trace);
            return false;    
        }         
        
        String suppressQueryHint = mdxQuery.getSuppressNullsQueryHint();
        // An explicit query hint asking to suppress nulls keeps the suppression in place.
        if ((suppressQueryHint != null) && (suppressQueryHint.equalsIgnoreCase("nulls")))
        {
            traceQueryCondition(false,"V5 queryhint specifies null suppression.", trace);
            return false;
        }
        
        RSAPIDataset dataset = (RSAPIDataset) mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        
        // When the enclosing dataset reports projected measures, the edge suppression is left as
        // it is.
        if (dataset.projectsMeasures())
        {
            traceNodeCondition(false, "DMR Cube contains non default measures.", trace);
            return false;    
        }  
        
        traceNodeCondition(true, APPLY_MESSAGE, trace);
        return true;   
    }
}

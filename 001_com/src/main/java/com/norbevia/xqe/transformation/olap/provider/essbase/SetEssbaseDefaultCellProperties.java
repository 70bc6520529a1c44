package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCellProperties;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A single query node transformation that clears the 
 * cell properties of a query for Essbase.
 */
public class SetEssbaseDefaultCellProperties extends EssbaseTransformation
{
    /**
     * Construct a SetEssbaseDefaultCellProperties transformation.
     * This transformation removes cell properties from the query,
     * since Essbase does not support them.
     */
    public SetEssbaseDefaultCellProperties()
    {
        // This runs in passes 2 and 41 on nodes of type 1002. apply casts those nodes to MDXQuery.
        mName        = "Set Essbase default cell properties on axis";
        mPassNumbers = new int[] { 2, 41 }; 
        mTypes       = new int [] { OLAPNodeTypeEnum.MDX_QUERY };
    }
    
    /**
     * If the current query node is of right node type and it 
     * has cell properties set, then return true.
     */
    public boolean passesNodeCondition(IXQEQueryNode queryNode, 
                                       PlanningEnvironment pe)
    {
        XQETrace t = pe.getTrace();
    
        if (!super.passesNodeCondition(queryNode,pe))
        {
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery)queryNode;
        
        // Make sure we have no cell properties defined for the query.
        // Since Essbase does not support cellProperties at this time.
        MDXCellProperties props = mdxQuery.getCellProperties();
        // The condition passes only while cell properties exist. After apply clears them, the same
        // node fails on later passes.
        if (props.getCellPropertyCount() > 0)
        {
            traceNodeCondition(true, 
                "Cell properties are set but Essbase does not support this.", 
                t);
            return true;
        }
        else
        {
            // The trace reports true here, but the method returns false.
            traceNodeCondition(true, 
                "Cell properties are empty this is fine for Essbase.", 
                t);
            return false;
        }
    }

    public void apply(IXQEQueryNode queryNode, PlanningEnvironment pe)
    {
        MDXQuery mdxQuery = (MDXQuery)queryNode;
        
        // clear existing cell properties since Essbase does not support them.
        mdxQuery.clearCellProperties();
    }
}

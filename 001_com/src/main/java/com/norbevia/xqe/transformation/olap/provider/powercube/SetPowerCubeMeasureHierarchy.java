/*
 * Sets the "externalName" property of a measure-dimension base hierarchy node to the unique name
 * of its dimension followed by ".[]". This happens only for queries that do not use local query
 * processing. passesNodeCondition filters out other dimensions and any node that already has an
 * external name. apply then builds and stores the name. The property check lets the same node come
 * up in all three passes while it is set only once.
 */
package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class translates the measure hierarchy of powerCube.
 *
 */
public class SetPowerCubeMeasureHierarchy extends PowerCubeTransformation
{
    /**
     * The constructor of SetPowerCubeMeasureHierarchy class.
     */
    public SetPowerCubeMeasureHierarchy()
    {
        mName = "Set PowerCube measure hierarchy name " +
                "which should be [<MeasureDimExternalName>].[]";
        // Later passes skip a node because apply has already set its "externalName" property.
        mPassNumbers = new int[] {2, 46, 52};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_BASE_HIERARCHY};
    }
    
    /**
     * Checks whether the measure hierarchy external name should be set.
     * 
     * @param node the node which to be applied.
     * 
     * @param env the current planning environment.
     * 
     * @return true if it passes the transformation else return false.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        if (!super.passesNodeCondition(node, env))
        {
            return false;            
        }
         
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.getUseLocalQueryProcessing())
        {
            traceNodeCondition(false, "Using LOLAP to process this query.", trace);
            return false;
        }
        
        BaseHierarchy bh = (BaseHierarchy) node;
        IHierarchy hierarchy = bh.getHierarchy();
        IDimension dimension = hierarchy.getDimension();
        
        // Hierarchies of other dimensions keep whatever external name they have, since this
        // translation is only for measures.
        if (!dimension.isMeasuresDimension())
        {
            traceNodeCondition(false, 
                    "PowerCube hierarchy is not a measure hierarchy.", trace);
            
            return false;
        }
        
        // A non-null value means apply has already run for this node, or the name was set by other
        // code; either way it is not overwritten.
        String externalName = (String) bh.getPropertyValue("externalName");
        if (externalName != null)
        {
            traceNodeCondition(false, 
                    "PowerCube hierarchy already has an ExternalName.", trace);
            
            return false;
        }
        
        traceNodeCondition(true, 
                "PowerCube hierarchy ExternalName will be set.", trace);
        
        return true;
    }

    /** The method translates the measure hierarchy member name.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        BaseHierarchy bh = (BaseHierarchy) node;
        IHierarchy hierarchy = bh.getHierarchy();
        IDimension dimension = hierarchy.getDimension();
        
        String dimensionName = dimension.getUniqueName();
        // For a dimension unique name "[Measures]" this gives "[Measures].[]", an empty hierarchy
        // segment after the dimension.
        String hierarchyName = dimensionName + "." + "[" + "]";
        
        bh.setPropertyValue("externalName", hierarchyName);
    }
}

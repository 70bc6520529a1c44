/*
 * Creates the TM1 runtime hierarchies for a dimension from its model dimension. A measures
 * dimension with no model hierarchies gets one hierarchy named Measures with no model hierarchy
 * behind it. Otherwise each model hierarchy, in index order, gets one TM1 hierarchy that is
 * initialized from it straight away.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1;

import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPDimension;

public class LOLAPTM1Dimension extends LOLAPDimension
{

    public LOLAPTM1Dimension(String name, LOLAPCube cube, IDimension dim)
    {
        super(name, cube, dim);
    }

    @Override
    protected void initialiseHierarchies()
    {

        LOLAPTM1Hierarchy hierarchy = null;
        // A measures dimension without model hierarchies gets a single "Measures" hierarchy

        if (modelDimension.getType() == DimensionTypeEnum.MEASURE && modelDimension.getHierarchyCount() == 0)
        {
            hierarchy = new LOLAPTM1Hierarchy("Measures", this, null);
            hierarchy.initializeHierarchy(null);

        }
        else
        {
            int hierarchyCount = modelDimension.getHierarchyCount();
            for (int i = 0; i < hierarchyCount; i++)
            {
                IHierarchy modelHierarchy = modelDimension.getHierarchy(i);
								
								// The default flag is only worked out when the model has no
								// default hierarchy of its own, by testing which model hierarchy
								// equals the dimension's default; otherwise every hierarchy is
								// built with false.
								boolean setDefaultHierarchy = false;
								if (! isDefaultHierarchyExistInModel()) {
										IHierarchy hier = modelDimension.getDefaultHierarchy();
										setDefaultHierarchy = hier.equals(modelHierarchy);
								}
								
								
                hierarchy = new LOLAPTM1Hierarchy(modelHierarchy.getName(), this, modelHierarchy, setDefaultHierarchy);
                hierarchy.initializeHierarchy(modelHierarchy);
            }
        }
    }

}

/*
 * Builds the SAP hierarchy wrappers for one model dimension, each created and initialised against
 * its model hierarchy. A measure-type model dimension with no hierarchies gets a single hierarchy
 * named "Measures" with no model hierarchy. Any other dimension gets one hierarchy per model
 * hierarchy, in model order, plus one more for the model's default hierarchy when the dimension
 * reports that it is not already in the model.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw;

import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPDimension;

public class LOLAPSAPDimension extends LOLAPDimension
{

   public LOLAPSAPDimension(String name, LOLAPCube cube, IDimension dim) 
   {
      super(name, cube, dim);
   }

   @Override
   protected void initialiseHierarchies()
   {
      IDimension modelDimension = getModelDimension();
      LOLAPSAPHierarchy hierarchy = null;
      // Both tests are needed: a measure dimension that has model hierarchies goes through the
      // per-hierarchy loop like any other dimension.
      if (modelDimension.getType() == DimensionTypeEnum.MEASURE && modelDimension.getHierarchyCount() == 0)
      {
         hierarchy = new LOLAPSAPHierarchy("Measures", this, null);
         hierarchy.initializeHierarchy(null);
      }
      else
      {
         int hierarchyCount = modelDimension.getHierarchyCount();
      
         for (int i = 0; i < hierarchyCount; i++)
         {
            IHierarchy modelHierarchy = modelDimension.getHierarchy(i);
         
            hierarchy = new LOLAPSAPHierarchy(modelHierarchy.getName(), this, modelHierarchy);
            hierarchy.initializeHierarchy(modelHierarchy);
         }
         // Without this extra step, the default hierarchy would get no wrapper whenever it is
         // absent from the model's hierarchy list.
         if (!isDefaultHierarchyExistInModel())
         {
            IHierarchy hier = modelDimension.getDefaultHierarchy();
         
            hierarchy = new LOLAPSAPHierarchy(hier.getName(), this, hier);
            hierarchy.initializeHierarchy(hier);
         }
      }
   }
}

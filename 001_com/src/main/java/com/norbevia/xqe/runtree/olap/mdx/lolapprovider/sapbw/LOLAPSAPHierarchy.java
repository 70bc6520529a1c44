/*
 * Wraps each level of a hierarchy's model hierarchy in a SAP level, keeping the model order. The
 * superclass is always given a false flag.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPHierarchy;

public class LOLAPSAPHierarchy extends LOLAPHierarchy
{
   public LOLAPSAPHierarchy(String name, LOLAPDimension dimension, IHierarchy theModelHierarchy) 
   {
      super(name, dimension, theModelHierarchy, false);
   }
   
   public void initializeLevels()
   {
      LOLAPDimension  dim = (LOLAPDimension)getDimension();
      // The model levels are fetched first when the default hierarchy isn't in the model.
      if (!dim.isDefaultHierarchyExistInModel())
      {
         modelHierarchy.getLevels();
      }
      // The count and levels are read after any fetch above, so one SAP level is made per model
      // level.
      int levelCount = modelHierarchy.getLevelCount();
      
      for (int i = 0; i < levelCount; i++)
      {
         ILevel level = modelHierarchy.getLevel(i);
         
         new LOLAPSAPLevel(level.getName(), this, level);
      }
   }
   
}

package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPLevel;

public class LOLAPSAPLevel extends LOLAPLevel
{

   public LOLAPSAPLevel(String name, LOLAPSAPHierarchy hierarchy, ILevel theModelLevel)
   {
      super(name, hierarchy, theModelLevel);
   }
   
   /*
    * Measures are always loaded on demand for levels of the measures dimension.
    */
   public boolean loadMeasuresOnDemanding()
   {
      // Levels of other dimensions never load on demand.
      return getDimension().isMeasuresDimension();
   }

}

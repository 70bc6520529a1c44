/*
 * Registers one optimize cube task per started cube in the inherited cube-to-task map, skipping
 * cubes with autonomic optimization disabled or a configured maximum aggregate cache size of 0.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.trace.LogLevel;

/**
 * The autonomic aggregate server task that optimizes the aggregates of
 * autonomic cubes on the server.
 */
public class AutonomicAggregateOptimizeServerTask extends AutonomicAggregateServerTask
{

   @Override
   public void handleCubeStart(ROLAPBaseCube cube)
   {
      if (!cube.isAutonomicAggregateOptimizationEnabled())
      {
         LOGGER.log(LogLevel.TRACE, "Skipping the autonomic optimization of the aggregates of the cube because autonomic optimization is not enabled");
         return;
      }
      else if (cube.getConfigMaxAggregateCacheSize() == 0)
      {   
         LOGGER.log(LogLevel.WARN, "Skipping the autonomic optimization of the aggregates of the cube because the maximum aggregate cache size is 0");
         return;
      }
      // This method only constructs and records the task; nothing here runs it.
      AutonomicAggregateOptimizeCubeTask cubeTask = new AutonomicAggregateOptimizeCubeTask(cube);
      cubeToCubeTaskMap.put(cube, cubeTask);
      LOGGER.log(String.format("Added the %s to the %s", cubeTask, this));
   }

   @Override
   public String toString()
   {
      return "autonomic server task that optimizes the aggregates of autonomic cubes on the server";
   }

}

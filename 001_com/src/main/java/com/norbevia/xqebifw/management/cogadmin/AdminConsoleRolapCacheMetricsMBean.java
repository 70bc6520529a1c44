/*
 * Management interface of AdminConsoleRolapCacheMetrics under the JMX standard MBean naming rule.
 * Each void method is published as an operation taking an array of cube names, and getCubeState is
 * published as the read-only attribute CubeState.
 */
package com.norbevia.xqebifw.management.cogadmin;

import javax.management.openmbean.CompositeData;

public interface AdminConsoleRolapCacheMetricsMBean
{
  public void startCubes(String[] cubeNames);

  public void forceStartCubes(String[] cubeNames);

  public void stopCubes(String[] cubeNames);

  public void forceStopCubes(String[] cubeNames);

  public void restartCubes(String[] cubeNames);

  public void refreshCubeMemberCache(String[] cubeNames);

  public void refreshCubeDataCache(String[] cubeNames);

  public void clearCubeWorkloadLog(String[] cubeNames);

  public void pauseCubes(String[] cubeNames);

  /**
   * tid comes after the cube names, and the implementation's signature lists the two types in this
   * order.
   */
  public void incrementallyLoadCubes(String[] cubeNames, String tid);

  public void enableResultSetCache(String[] cubeNames);

  public void disableResultSetCache(String[] cubeNames);

  public void refreshCubeSecurity(String[] cubeNames);

  public void addCubes(String[] cubeNames);

  public void deleteCubes(String[] cubeNames);

  public void setCubeProperty(String propertyName, String propertyValue, String[] cubeNames);

  public CompositeData getCubeState();
}

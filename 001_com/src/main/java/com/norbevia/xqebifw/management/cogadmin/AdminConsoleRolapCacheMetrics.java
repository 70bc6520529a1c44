/*
 * Forwards cube administration commands to a proxied MBean. Each void method calls the inherited
 * invokeMethod with an operation name equal to its own name, its arguments, and a matching
 * signature of type names. getCubeState reads the composite CubeState attribute. No state is kept
 * here; the server and proxy name go to the base class through the constructor.
 */
package com.norbevia.xqebifw.management.cogadmin;

import javax.management.MBeanServer;
import javax.management.openmbean.CompositeData;

public class AdminConsoleRolapCacheMetrics extends AbstractAdminConsoleMBeanProxy implements AdminConsoleRolapCacheMetricsMBean
{
  public AdminConsoleRolapCacheMetrics(MBeanServer server, String proxy)
  {
    super(server, proxy);
  }

  @Override
  public void startCubes(String[] cubeNames)
  {
    // The array is wrapped in a one-element Object[] so it travels as a single argument.
    // "[Ljava.lang.String;" is the JVM binary name of String[], and JMX uses it to pick the target
    // operation. The signature must therefore list one type name per argument, in the same order.
    invokeMethod("startCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void forceStartCubes(String[] cubeNames)
  {
    invokeMethod("forceStartCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void stopCubes(String[] cubeNames)
  {
    invokeMethod("stopCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void forceStopCubes(String[] cubeNames)
  {
    invokeMethod("forceStopCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void restartCubes(String[] cubeNames)
  {
    invokeMethod("restartCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void refreshCubeMemberCache(String[] cubeNames)
  {
    invokeMethod("refreshCubeMemberCache", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void refreshCubeDataCache(String[] cubeNames)
  {
    invokeMethod("refreshCubeDataCache", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void clearCubeWorkloadLog(String[] cubeNames)
  {
    invokeMethod("clearCubeWorkloadLog", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void pauseCubes(String[] cubeNames)
  {
    invokeMethod("pauseCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void incrementallyLoadCubes(String[] cubeNames, String tid)
  {
    // Two arguments need two signature entries: the cube array first, then tid as
    // java.lang.String. Reordering one array without the other would name a different signature.
    invokeMethod("incrementallyLoadCubes", new Object[] { cubeNames, tid }, new String[] { "[Ljava.lang.String;", "java.lang.String" });
  }

  @Override
  public void enableResultSetCache(String[] cubeNames)
  {
    invokeMethod("enableResultSetCache", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void disableResultSetCache(String[] cubeNames)
  {
    invokeMethod("disableResultSetCache", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void refreshCubeSecurity(String[] cubeNames)
  {
    invokeMethod("refreshCubeSecurity", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void addCubes(String[] cubeNames)
  {
    invokeMethod("addCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void deleteCubes(String[] cubeNames)
  {
    invokeMethod("deleteCubes", new Object[] { cubeNames }, new String[] { "[Ljava.lang.String;" });
  }

  @Override
  public void setCubeProperty(String propertyName, String propertyValue, String[] cubeNames)
  {
    // The signature follows the argument order: property name, property value, then the cube
    // array. The three entries must stay aligned with the three values.
    invokeMethod("setCubeProperty", new Object[] { propertyName, propertyValue, cubeNames }, new String[] { "java.lang.String", "java.lang.String", "[Ljava.lang.String;" });
  }

  @Override
  public CompositeData getCubeState()
  {
    // Reads the CubeState attribute through the inherited getCompositeAttribute helper and returns
    // it as the open-type CompositeData the interface declares.
    return getCompositeAttribute("CubeState");
  }

}

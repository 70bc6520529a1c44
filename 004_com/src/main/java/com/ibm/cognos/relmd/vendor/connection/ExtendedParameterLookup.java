package com.ibm.cognos.relmd.vendor.connection;

/**
* This class handles parameters passed to the driver other then the standard DriverManager parameters
*/
public interface ExtendedParameterLookup
{
  /**
   * Function returns the value of the named connection property.
   * @param key the name of the property
   * @return the value of it.
   */
  public Object parameter(String key);
}

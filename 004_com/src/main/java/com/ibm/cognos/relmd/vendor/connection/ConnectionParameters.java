package com.ibm.cognos.relmd.vendor.connection;

/**
 *
 * Facade interface for source/connection parameters required to establish vendor connections with JDBC.
 */
public interface ConnectionParameters extends ConnectionStringParameters, ConnnectionSignonParameters, ConnectionProxySignonParameters, ConnectionCommandBlockParameters
{
  /**
   * The user's locale, e.g. en-US
   */
  String language();
}

package com.ibm.cognos.relmd.vendor.connection;

/**
 *
 * Facade interface for username and password parameter(s) required to establish proxy connections with JDBC.
 *
 */
public interface ConnectionProxySignonParameters
{

  /**
   * User name for the proxy connection, kept apart from the primary sign-on user name.
   */
  String proxyUserName();

  String proxyPassword();
}

package com.ibm.cognos.relmd.vendor.connection;

import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;

/**
 * Facade interface for username and password parameter(s) required to establish connections with JDBC.
 */
public interface ConnnectionSignonParameters
{

  /**
   * The user name - used for locating driver/source or show in user interfaces.
   */
  String userName();

  /**
   * The password - used with user name to log into datasource.
   */
  String password();
  
  /**
   * Credential of the user the connection is delegated to, for impersonated sign-on.
   */
  JCAMImpersonator.DelegatedCredential getDelegatedCredential();
  
  /**
   * Kerberos, integrated security, OIDC and API token are separate sign-on modes, each reported by
   * its own member.
   */
  boolean isKerberos();
  
  boolean isIntegratedSecurity();
  /**
   * Handle used to decrypt the sign-on information.
   */
  public String getCryptoHandle();
  public String getContentLocale();
  OIDCCredentialsSignon getOIDCCredentialsSignon();
  ApiTokenSignon getApiTokenSignon();
}

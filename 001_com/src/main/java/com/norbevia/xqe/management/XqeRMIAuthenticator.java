/*
 * Holds two process-wide static values set from outside, a dispatcher JMX URL and the local
 * credentials, and authenticate uses the latter. authenticate is the hook a JMX connector server
 * calls for each connecting client. A client is accepted only when a token derived from its
 * credentials verifies against the local credentials, and it then gets a read-only Subject with
 * one fixed JMXPrincipal.
 */
package com.norbevia.xqe.management;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Authenticates RMI clients by verifying the credentials they supply against the local
 * server credentials.
 */
@SuppressWarnings({ "javadoc", "nls" })
public class XqeRMIAuthenticator implements JMXAuthenticator {
  
  private static final String PRINCIPAL = "Norbevia8";
  
  private static String dispatcherJmxUrl = null;
  
  public static String getDispatcherJmxUrl() {
    return dispatcherJmxUrl;
  }

  public static void setDispatcherJmxUrl(String name) {
    XqeRMIAuthenticator.dispatcherJmxUrl = name;
  }

  private static String localCredentials = null;
  
  public static String getLocalCredentials() {
    return localCredentials;
  }

  public static void setLocalCredentials(String lCredentials) {
    XqeRMIAuthenticator.localCredentials = lCredentials;
  }

  @Override
  public Subject authenticate(Object credentials) {
    try {
      // Credentials must be a non-null String and local credentials must be set. Otherwise the
      // resulting exception is wrapped as XQERuntimeException, while a failed check ends in
      // SecurityException.
      String shared = (String)credentials;
      byte [] token = CryptoProvider.getToken(shared.getBytes());
      if(CryptoProvider.verifyToken(XqeRMIAuthenticator.localCredentials.getBytes(), token)) {
        Set<JMXPrincipal> principals = new HashSet<JMXPrincipal>();
        principals.add(new JMXPrincipal(PRINCIPAL));
        // true makes the Subject read-only; it carries no public or private credentials.
        return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
      }
    } catch(Exception e) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    }
    throw new SecurityException();
  }
}

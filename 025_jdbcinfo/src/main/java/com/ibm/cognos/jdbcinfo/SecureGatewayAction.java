/*
 * Adds secure gateway settings to the Properties from app.getCredentials(). These are the gateway
 * destination, a local JDBC destination, a trust flag, and a secureKey cut from the certificate
 * file.
 */
package com.ibm.cognos.jdbcinfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class SecureGatewayAction extends Action {

  public SecureGatewayAction() {
    numParameters = 3;
    usage = "< file name> <gateway host:port> <local host:port>";
    priority = 20;
  }

  @Override
  public void go(App app) throws Exception {
      System.out.println("loading certificate file from: " + parameters[0]);
      Properties properties = app.getCredentials();
      properties.setProperty("IBMCOGNOS_SG_DEST", parameters[1]);
      
      StringBuilder sb = new StringBuilder();
      try (InputStream fin = new FileInputStream(parameters[0])) 
      {
        String cert = IOUtils.toString(fin);
        
        String rt = cert;
        // strip all spaces
        rt = rt.replaceAll("\\s", "");
        // process it to extract the secure key
        String startString = "\"secureKey\":\"";
        // With all whitespace removed, the key is the text between "secureKey":" and "}]}". For
        // example, ..."secureKey":"k1"}]} yields k1. If the file can't be read or "}]}" is absent,
        // an exception is swallowed and secureKey stays unset.
        cert =  rt.substring(rt.indexOf(startString) + startString.length(),
                rt.indexOf("\"}]}"));
        
        sb.append(cert);
      } 
      catch (Exception e)
      {
        
      }
      
      if (sb.length() > 0)
        properties.setProperty("secureKey", sb.toString());
      
      properties.setProperty("SecuregatewayTrust", "true");
      // When the third parameter is the literal IBMCOGNOS_SG_JDBC_OVERRIDE, that property is also
      // set to an empty string.
      if (parameters[2].equals("IBMCOGNOS_SG_JDBC_OVERRIDE"))
      {
        properties.setProperty("IBMCOGNOS_SG_JDBC_OVERRIDE", "");
      }
      
      properties.setProperty("IBMCOGNOS_SG_JDBC_DEST", parameters[2]);
  }

}

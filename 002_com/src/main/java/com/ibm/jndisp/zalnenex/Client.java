/*
 * Forwards ClientInfo calls to a ClientInfo instance that setClient picks out of an environment
 * map, so setClient must run first. Until an instance is found, isRunning reports false. In that
 * state a connection request fails with a JNDINamingException built from message id -982 in the
 * default locale.
 */
package com.ibm.jndisp.zalnenex;

import com.ibm.jndisp.exception.JNDINamingException;
import com.ibm.jndisp.message.JNDIMessageHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

public class Client implements ClientInfo {
    private ClientInfo clientInfo   = null;
    
    /**
     * Uses the first ClientInfo found among the environment values.
     */
    public void setClient(Map env) {
        // With several ClientInfo values, the map's iteration order decides which one is taken. If
        // none is found, any earlier choice is kept.
        Iterator iter = env.values().iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof ClientInfo) {
                clientInfo = (ClientInfo) obj;
                return;          
            }
        }
    }
    
    /**
     * @see ClientInfo    
     */    
    public boolean isRunning() {
        if (clientInfo != null) {
            return clientInfo.isRunning();
        } else {
            return false;
        }
    }
    
    public Connection getWASAdapterJDBCConnection(String dataSourceUrl, Properties properties) throws SQLException, NamingException {
        if (clientInfo != null) {
            return clientInfo.getWASAdapterJDBCConnection(dataSourceUrl, properties);
        } else {
            // The message comes from a handler for the default locale, so it is not negotiated
            // against any client locales.
            JNDIMessageHandler messageHandler = new JNDIMessageHandler(Locale.getDefault());
            throw new JNDINamingException(-982,messageHandler);
        }
    }  
}

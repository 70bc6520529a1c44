/*
 * Standalone check that a JAAS Kerberos login succeeds under the entry name
 * JAAS_CONFIGURATION_ENTRY. main turns on vendor-specific Kerberos and JGSS debug properties and
 * first builds a LoginContext from the installed JAAS configuration. If that constructor throws
 * LoginException, it builds one from JCAMImpersonator.LocalSSOConfiguration instead. It then logs
 * in, prints the outcome and ends the JVM with System.exit.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class KerberosSSOLoginHelper 
{
	public static final String JAAS_CONFIGURATION_ENTRY = "com.norbevia.biserver.security.xqe"; //$NON-NLS-1$
	

	public static void main(String[] args) {
		if(System.getProperty("java.vendor").toUpperCase().contains("IBM")) //$NON-NLS-1$
		{
			System.setProperty("com.ibm.security.krb5.Krb5Debug", "all"); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty("com.ibm.security.jgss.debug", "all"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			System.setProperty("sun.security.krb5.debug", "true");        //$NON-NLS-1$ //$NON-NLS-2$
            System.setProperty("sun.security.jgss.debug", "true");        //$NON-NLS-1$ //$NON-NLS-2$
		}
		
            LoginContext lc = null;
            

            try
            {
                try
                {
                	lc = new LoginContext(JAAS_CONFIGURATION_ENTRY);
                }
                catch(LoginException ex)
                {
                    try
                    {
                        // If the trace logging throws and its text mentions
                        // ClassNotFoundException, the process exits with status 1 at once; other
                        // logging failures are ignored and the fallback still runs.
                        XQELog.getLogger(ServiceEnumeration.XQE,"XQE","SecBridge", LogLevel.TRACE).log("Got exception " +ex.getMessage() + ", will create default configuration.");
                    }
                    catch(Exception e)
                    {
                    	if(e.toString().contains("ClassNotFoundException"))
                    	{
                    		System.exit(1);
                    	}
                    }
                }
        		// lc is null only when the first constructor threw.
        		if(lc == null)
        		{
        			lc = new LoginContext(JAAS_CONFIGURATION_ENTRY, null, null, new JCAMImpersonator.LocalSSOConfiguration());
        			System.out.println("Creating login context using Norbevia configuration entry."); //$NON-NLS-1$
        		}
        		else
        		{
        			System.out.println("Creating login context using login configuration file."); //$NON-NLS-1$
        		}
        	
            	lc.login();
            	System.out.println("Helper login succeeded.");             //$NON-NLS-1$
            }
            
            catch (Exception ex)
            {
               	
				System.out.println("Helper login failed."+ex.getMessage());             //$NON-NLS-1$
				// Exit status 1 means only that the exception text names ClassNotFoundException.
				// Any other failure, such as a rejected login, exits 0 just as success does, so
				// the printed lines are what tell the outcome apart.
				if(ex.toString().contains("ClassNotFoundException"))
                	{
                		System.exit(1);
                	}
                	else
                	{
                		System.exit(0);
                	}
            }
             System.exit(0);
            

		
	}

}

/*
 * Command-line diagnostic that gets a Kerberos ticket-granting ticket for a user through JAAS and
 * then opens a JDBC connection while running as that subject. main requires exactly four arguments
 * and hands them to go, which runs in a fixed order. It turns on Kerberos and JGSS debug
 * properties, loads the driver, and logs in with LocalConfiguration and a callback handler holding
 * the principal and password. It then calls Driver.connect inside Subject.doAs. Each stage prints
 * its failure, with the cause chain, and returns without going on. On success it prints the
 * product and user from the connection metadata.
 */
package com.norbevia.xqe.util;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

public class KerberosConnectionHelper {

	/**
	 * Positional arguments: 0 is the driver class, 1 the JDBC URL, 2 the principal and 3 the
	 * password. go indexes them directly.
	 */
	private String[] parameters;
	private static final String usage = " java -cp <driver jars>;xqeService.jar KerberosConnectionHelper" + 
                                        "<driver class name> <jdbc url> <principal> <password>\n jdbc-url should include the necessary kerberos-related properties for connecting using pre-authorized subject.\n" + 
		                                " principal is the client user account, not the database service.\n The tool creates a JAAS Subject from the credentials and places it in the authorization context (Subject.doAs()).\n The Kerberos implementation should retrieve it from there when the JGSS-API creates credentials.";
	
	public KerberosConnectionHelper(String[] theParameters){
		parameters= theParameters;
	}
	
	public static void main(String[] args){
		// Any other argument count prints the usage text and stops before any login.
		if (args.length != 4){
			System.out.println(usage);
			return;
		}
		KerberosConnectionHelper helper = new KerberosConnectionHelper(args);
		helper.go();
	}
	
	// define a LoginConfiguration to be used to login to KDC
	public static class LocalConfiguration extends Configuration {

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {

			String loginModuleClass=null;
			Map<String,String> map= new HashMap<String,String>();
			// Picks the login module class that matches the running JVM's vendor. Each branch
			// turns off that module's own credential-cache option, so the login authenticates with
			// the name and password from the callback handler.
			if(System.getProperty("java.vendor").toUpperCase().contains("IBM")) //$NON-NLS-1$
			{
				loginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule"; //$NON-NLS-1$
                        
				map.put("useDefaultCcache", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				loginModuleClass = "com.sun.security.auth.module.Krb5LoginModule"; //$NON-NLS-1$
				map.put("useTicketCache", "false"); //$NON-NLS-1$ //$NON-NLS-2$

			}

			AppConfigurationEntry entry = new AppConfigurationEntry(loginModuleClass, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,map);

			return new AppConfigurationEntry[] {entry};
		}
	}
	
	public void go(){
		System.out.println("Parameters:");
		System.out.println("<driver class name>:" + parameters[0]);
		System.out.println("<jdbc url>:" + parameters[1]);
		System.out.println("<principal>:" + parameters[2]);
		
		// Set before the driver loads and before login, so Kerberos and JGSS tracing covers both
		// steps; the property names differ by vendor.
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


		Driver driver = null;
		try {
			     // Catching Throwable means a missing class, a class that is not a Driver, or a
			     // failing constructor all end the run with a printed message.
			     driver = (Driver)Class.forName(parameters[0]).newInstance();
			}
		catch(Throwable t){
			System.out.println("Can't load driver by name. " + t.getMessage());
			while(t.getCause() != null) { 
				t = t.getCause(); 
				System.out.println("Caused by:" + t.getMessage() ); 
			}	
			return;
		}
		
		Subject authorization = null;
		try{
			// Pre-acquire TGT for the user 
			System.out.println("----------Acquiring TGT from KDC --------------------");
			// Answers name and password callbacks from the command-line arguments; any other
			// callback type makes the login fail with UnsupportedCallbackException.
			class SimpleCallbackHandler implements CallbackHandler {

				String userId, password;
				SimpleCallbackHandler(String theUserId, String thePassword){
					userId = theUserId;
					password = thePassword;
				}
				public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
					for (int i = 0; i < callbacks.length; i++) {
                        if (callbacks[i] instanceof NameCallback) {
                            NameCallback nc = (NameCallback) callbacks[i];
                            nc.setName(userId);
                        } else if (callbacks[i] instanceof PasswordCallback) {
                            PasswordCallback pc = (PasswordCallback) callbacks[i];
                            pc.setPassword(password.toCharArray());
                        } else {
                            throw new UnsupportedCallbackException(callbacks[i], "Internal error - unrecognized Callback type"); //$NON-NLS-1$
                        }
					}
				}
			}

			// With a null subject, LoginContext creates a fresh Subject; after login it holds the
			// principal and the Kerberos credentials used by doAs below.
			LoginContext lc = new LoginContext("other" , null,
				new SimpleCallbackHandler(parameters[2], parameters[3]), new LocalConfiguration() );
			lc.login();
			authorization = lc.getSubject();

			// The subject is later passed to Subject.doAs so that the kerberos
			// implementation has access to it from the AccessControlContext.
			System.out.println("----------Acquired TGT for principal"+ authorization.getPrincipals().toArray()[0].toString() + " --------------------");
		}
		catch(Throwable t)
		{
			System.out.println("Can't connect to KDC. " + t.getMessage());
			while(t.getCause() != null) { 
				t = t.getCause(); 
				System.out.println("Caused by:" + t.getMessage() ); 
			}	
			return;
		}

		// Keeps the connection and any exception in fields because go ignores the value returned
		// by doAs and reads them through the getters afterwards.
		class ConnectTask implements PrivilegedAction<Exception> {
			Exception ex = null;
			String url;
			Driver driver;
			Connection connection;
			ConnectTask(Driver theDriver, String theUrl){
				url=theUrl; 
				driver= theDriver;
			}
			public Exception run() {
				System.out.println("\n ------------ calling driver.connect()--------------------"); 
				try{
					// Empty Properties, so every Kerberos connection setting must come from the
					// URL itself.
					connection = driver.connect(url, new Properties());
				}
				catch(Exception e){
					ex = e;
				}
				return ex;
			}
			public Exception getException() {return ex;}
			public Connection getConnection() {return connection;}
		}

		ConnectTask t = new ConnectTask(driver, parameters[1]);
		Subject.doAs(authorization, t);
		Connection c = t.getConnection();
		// Under the JDBC contract a driver returns null without throwing when the URL is not its
		// own. A null result with no exception is reported as an unrecognised URL, and a null
		// result with an exception prints that exception's cause chain.
		if(c == null){
			Throwable e = t.getException();
			if(e != null) {
				System.out.println("---------------------- Can't connect to " + parameters[1] +". " + e.getMessage());
				while(e.getCause() != null){
					e = e.getCause();
					System.out.println("Caused by: "  +  e.getMessage());
				}
			}
			else
				System.out.println("Driver does not recognize this url." );
			return;
		}
		
		System.out.println("---------------------- Connection successful." );

		// A metadata failure is only printed; success has already been reported by this point.
		try{
			System.out.println("Connected to: " + c.getMetaData().getDatabaseProductName() +  " " + c.getMetaData().getDatabaseProductVersion() );
			System.out.println("As user: " + c.getMetaData().getUserName());
		} 
		catch(SQLException e) { 
			System.out.println("Caught exception while displaying database metadata."); 
			System.out.println(e.getMessage());
		}
	}
}

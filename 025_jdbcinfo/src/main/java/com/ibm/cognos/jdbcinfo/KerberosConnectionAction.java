/*
 * Tests a Kerberos JDBC login in three steps, each run only if the one before it worked. It loads
 * the driver class, logs the principal in through JAAS with the given password to get a Subject,
 * then calls driver.connect inside Subject.doAs so the driver's Kerberos code can use that
 * Subject's credentials. Any failure prints the exception and its cause chain, then returns. On
 * success it prints the product, version and user from the connection's metadata.
 */
package com.ibm.cognos.jdbcinfo;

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

public class KerberosConnectionAction extends Action {

    /**
     * Four positional parameters are expected, and go reads parameters[0] to [3] in this order:
     * driver class, URL, principal, password.
     */
    public KerberosConnectionAction() {
        numParameters = 4;
        usage = "<driver class name> <jdbc url> <principal> <password>\n jdbc-url should include the necessary kerberos-related "
                + "properties for connecting using pre-authorized subject.\n principal is the client user account, not the "
                + "database service.\n The tool creates a JAAS Subject from the credentials and places it in the authorization "
                + "context (Subject.doAs()).\n The Kerberos implementation should retrieve it from there when the JGSS-API "
                + "creates credentials.";

    }

    /**
     * Builds the JAAS login configuration in code. For any application name it returns one
     * REQUIRED Kerberos login module entry, which is why the name "other" given to LoginContext
     * resolves. The module class and its cache option depend on whether java.vendor contains IBM.
     * Both cache options are false, so the module uses the callback's name and password rather
     * than a cached ticket.
     */
    static class LocalConfiguration extends Configuration {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            String loginModuleClass = null;
            Map<String,String> map = new HashMap<String,String>();
            if (System.getProperty("java.vendor").toUpperCase().contains("IBM")) {
                loginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule";
                map.put("useDefaultCcache", "false");
            } else {
                loginModuleClass = "com.sun.security.auth.module.Krb5LoginModule";
                map.put("useTicketCache", "false");
            }
            AppConfigurationEntry   entry = new AppConfigurationEntry(loginModuleClass, 
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, 
                map);
            return new AppConfigurationEntry[] {entry};
        }
    }
    
    @Override
    public void go(App app) throws Exception {
        System.out.println("Parameters:");
        System.out.println("<driver class name>:" + parameters[0]);
        System.out.println("<jdbc url>:" + parameters[1]);
        System.out.println("<principal>:" + parameters[2]);
        // Tracing is turned on before the driver loads and before the login runs, so the debug
        // output covers both steps. The property names differ by vendor.
        if (System.getProperty("java.vendor").toUpperCase().contains("IBM")) {
            // IBM implementation
            System.setProperty("com.ibm.security.krb5.Krb5Debug", "all");
            System.setProperty("com.ibm.security.jgss.debug", "all");
        } else {
            // Sun implementation
            System.setProperty("sun.security.krb5.debug", "true");
            System.setProperty("sun.security.jgss.debug", "true");
        }
        Driver driver = null;
        Subject subject = null;
        try {
            // Catches Throwable rather than Exception so that class loading errors, such as a
            // missing class or a failing static initializer, are also reported.
            driver = (Driver)Class.forName(parameters[0]).newInstance();
        } catch (Throwable e1) {
            Throwable e = e1;
            System.out.println("Can't load driver by name. " + e.getMessage());
            while (e.getCause() != null) {
                e = e.getCause();
                System.out.println("Caused by:" + e.getMessage());
            }
            return;
        }
        try {
            // get a TGT for the service using the known credentials. 
            System.out.println("----------Acquiring TGT from KDC --------------------");
            // fills the LoginContext's callbacks with the userid and password
            class SimpleCallbackHandler implements CallbackHandler {
                String userId;
                String password;
                SimpleCallbackHandler(String theUserId, String thePassword) {
                    userId = theUserId;
                    password = thePassword;
                }

                @Override
                public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    for (int i = 0; i < callbacks.length; i++) {
                        if (callbacks[i] instanceof NameCallback) {
                            NameCallback nc = (NameCallback)callbacks[i];
                            nc.setName(userId);
                        }
                        else if (callbacks[i] instanceof PasswordCallback) {
                            PasswordCallback pc = (PasswordCallback)callbacks[i];
                            pc.setPassword(password.toCharArray());
                        }
                        else {
                          throw new UnsupportedCallbackException(callbacks[i], "Internal error - unrecognized Callback type");
                        }
                    }
                }
            }
  
            // Passing a null Subject lets the LoginContext create one, which login then fills with
            // the principal and its credentials.
            LoginContext lc = new LoginContext("other", null, new SimpleCallbackHandler(parameters[2], parameters[3]), new LocalConfiguration());
            lc.login();
            subject = lc.getSubject();
            // Prints only the first principal. If the Subject had none, toArray()[0] would throw,
            // and the catch below would report it as a KDC failure.
            System.out.println("----------Acquired TGT for principal" 
                + subject.getPrincipals().toArray()[0].toString() + " --------------------");
        } catch (Throwable e1) {
            Throwable e = e1;
            System.out.println("Can't connect to KDC. " + e.getMessage());
            while (e.getCause() != null) {
                e = e.getCause();
                System.out.println("Caused by:" + e.getMessage());
            }
            return;
        }
        // Keeps the connection and any exception in fields, because the caller ignores the value
        // doAs returns and reads these fields afterwards.
        class ConnectTask implements PrivilegedAction<Exception> {
            Exception ex  = null;
            String url;
            Driver driver;
            Connection connection;
            ConnectTask(Driver theDriver, String theUrl) {
                url = theUrl;
                driver = theDriver;
            }

            @Override
            public Exception run() {
                try {
                    System.out.println ("\n ------------ calling driver.connect()--------------------");
                    
                    // The Properties object is empty, so every Kerberos setting must come from the
                    // URL. Under the JDBC contract, connect returns null instead of throwing when
                    // the driver does not accept the URL.
                    connection = driver.connect(url, new Properties());
                }catch (Exception e) {ex = e; }
                return ex;
            }
            
            public Exception getException() {
                return ex;
            }
            
            public Connection getConnection() {
                return connection;
            }
        }
        ConnectTask t = new ConnectTask(driver, parameters[1]);
        Subject.doAs(subject, t);
        Connection c = t.getConnection();
        // A null connection has two causes: a captured exception, whose chain is printed, or none,
        // meaning the driver rejected the URL.
        if (c == null) {
            Throwable e = t.getException();
            if (e != null) {
                System.out.println("---------------------- Can't connect to " + parameters[1] +". " + e.getMessage());
                while (e.getCause() != null) {
                    e = e.getCause();
                    System.out.println("Caused by: " + e.getMessage());
                }
            }
            else {
                System.out.println("Driver does not recognize this url.");
            }
            return;
        }
        System.out.println("-------------------Connection successful.----------------");
        try {
            System.out.println("Connected to: " + c.getMetaData().getDatabaseProductName() + " "
                + c.getMetaData().getDatabaseProductVersion());
            System.out.println("As user: " + c.getMetaData().getUserName());
        } catch (SQLException e) {
            System.out.println("Caught exception while displaying database metadata.");
            System.out.println(e.getMessage());
        }
    }
}

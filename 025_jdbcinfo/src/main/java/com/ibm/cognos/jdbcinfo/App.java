/*
 * Loads a JDBC driver by class name, connects with it and runs a chosen sequence of Action objects
 * against the driver, connection and metadata. main first instantiates every Action class in this
 * package into a shared static list. parseArgs then reads option flags and action names, moving
 * each matched action into a per-run list ordered by priority. go runs each action with this App
 * and closes the connection at the end. Driver, credentials, connection and metadata are created
 * on first request and cached, so a run whose actions never ask for a connection opens none.
 */
package com.ibm.cognos.jdbcinfo;

import com.ibm.cognos.jdbc.adaptor.BaseConnectionAdaptor;
import com.ibm.cognos.jdbc.adaptor.ConnectionFactory;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class App {
    /**
     * Set by -junit; an exception from an action is then rethrown out of go after being printed.
     */
    private boolean junit = false;
    private String driverClass = "com.ibm.db2.jcc.DB2Driver";
    private String URL = "jdbc:db2://host:port/database";
    private String user = "user";
    private String password = "password";
    /**
     * Caches filled on first call by getDriver, getCredentials, getConnection and
     * getDatabaseMetadata, and reused by every later action.
     */
    private Driver driver;
    private Properties credentials;
    private Connection connection;
    private DatabaseMetaData databaseMetadata;
    /**
     * Shared by all instances; parseArgs removes an action once it is selected, so each action
     * name can match only once per run.
     */
    private static List<Action> knownActions = new ArrayList<Action>();
    private List<Action> actions = new ArrayList<Action>();

    /**
     * Lists the classes of a package, either by reading the package
     * directory as a resource or by iterating the entries of the jar
     * that contains it.  Subpackages are not included.
     * @param pkgName the package to be inspected
     * @return all class names in the package pkgName
     */
    private static ArrayList<String> getClassNamesInPackage(String pkgName)
            throws IOException {
        ArrayList<String> classNames = new ArrayList<String>();
        String dirName = pkgName.replace('.', '/');
        URL url = App.class.getResource("/" + dirName);
        // A package loaded from a directory gives a plain URL and one inside a jar gives a 'jar:'
        // URL, and each needs its own listing code.
        if (!url.toString().startsWith("jar:")) {
            // Java does not allow you to inspect a directory, so instead iterate over the resource.
            // This code loads the contents of the directory as a URL according to
            // how they appear on disk.
            String inputStreamString = new Scanner(url.openStream(),"UTF-8").useDelimiter("\\A").next();
            // The \\A delimiter makes Scanner return the whole directory listing as one token,
            // which is then split on whitespace into entry names.
            for (String name: inputStreamString.split("\\s")) {
                if (name.endsWith(".class")) {
                    classNames.add(pkgName+"."+name.substring(0,name.length()-6));
                }
            }
        } else {
            // the package lives in a jar, so walk the jar's entries
            JarURLConnection  conn = (JarURLConnection)url.openConnection();
            JarFile jf = (conn).getJarFile();
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements())
            {
                String name = entries.nextElement().getName();
                // we are looking for classes that aren't in subfolders
                if (name.startsWith(dirName) && name.endsWith(".class"))
                {
                    // Cuts off dirName, its slash and the six-character '.class'; an entry such as
                    // dirName + '/sub/X.class' leaves 'sub/X', which contains a slash and is
                    // skipped as a subfolder class.
                    String simpleName  = name.substring(dirName.length()+1,name.length()-6);
                    if (!simpleName.contains("/"))
                    {
                        classNames.add(pkgName + "." + simpleName);
                    }
                }
            }
        }
        return classNames;
    }

    // Create an instance of every known action.  Action names are the class name, minus the
    // "Action" suffix.  The entire list is used to populate usage messages, as well as use
    // as the "available commands" list.  Use Java reflection to look up all classes in this package.

    private static void registerActions() throws IOException {
        String pkgName = App.class.getPackage().getName();
        for (String className: getClassNamesInPackage(pkgName)) {
            try {
                // Instantiates through the no-argument constructor; classes that cannot be created
                // this way, such as the abstract Action, throw and are ignored by the empty catch.
                Object o = Class.forName(className).newInstance();
                if (o instanceof Action) {
                    Action a = (Action)o;
                    knownActions.add(a);
                }
            } catch (Exception e) {
            }
        }
        Collections.sort(knownActions);
        for (Action a: knownActions) {
            System.out.printf("Found action: %s %s%n",a.getName(),a.getUsage());
        }
    }

    /**
     * Each flag takes the next argument as its value; anything else must match a known action
     * name, ignoring case. A flag given as the last argument makes args[++i] throw
     * ArrayIndexOutOfBoundsException, which go reports with the usage text.
     */
    private void parseArgs(String[] args) throws Exception {
        int i = 0;
        while (i < args.length) {
            if (args[i].equals("-u")) {
                user = args[++i];
                i++;
            } else if (args[i].equals("-p")) {
                password = args[++i];
                i++;
            } else if (args[i].equals("-d")) {
                driverClass = args[++i];
                i++;
            } else if (args[i].equals("-U")) {
                URL = args[++i];
                i++;
            } else if (args[i].equals("-junit")) {
                junit = true;
                i++;
            } else {
                boolean ok = false;
                for (Action action: knownActions) {
                    if (action.isMatch(args[i])) {
                        // Called with the index just past the action name, it returns the index
                        // after that action's parameters: 'Columns a b c d' at i=0 passes 1 and
                        // gets back 5.
                        i = action.consumeArguments(++i, args);
                        // Removing from knownActions while iterating it works only because the
                        // loop breaks right after; a repeated action name then finds no match and
                        // is rejected as invalid.
                        knownActions.remove(action);
                        // insert the current action in priority order.
                        int index = 0;
                        // Counts the leading actions whose priority is at least the new one's:
                        // with priorities [20, 0], a new 0 goes to index 2 and a new 20 to index
                        // 1, so higher priorities run first and ties keep command-line order.
                        for (Action a: actions) {
                            if (action.getPriority() <= a.getPriority()) {
                                index++;
                            } else {
                                break;
                            }
                        }
                        actions.add(index, action);
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    throw new Exception ("Invalid command line option: " + args[i]);
                }
            }
        }
        if (actions.isEmpty()) {
            throw new Exception("You must specify an action.");
        }
    }

    private static boolean isWindows() {
        return (System.getProperty("os.name").startsWith("Windows"));
    }

    public Driver getDriver() throws Exception {
        if (driver == null) {
            System.out.println("* attempting to load driver... ");
            // Instantiated directly by reflection; the code then calls this instance itself rather
            // than looking a driver up through DriverManager.
            driver = (Driver)Class.forName(driverClass).newInstance();
            if (driver == null) {
                throw new Exception ("* Driver is null");
            }
            System.out.println("* Driver loaded.");
        }
        return driver;
    }

    /**
     * Built once from user and password, so setUser or setPassword called afterwards no longer
     * changes the returned Properties.
     */
    public Properties getCredentials() {
        if (credentials == null) {
            credentials = new Properties();
            credentials.setProperty("user",user);
            credentials.setProperty("password",password);
        }
        return credentials;
    }

    public Connection getConnection() throws Exception {
        if (connection == null) {
            // acceptsURL is checked first so that an unsupported URL fails with a clear message
            // before any connect attempt.
            if (! getDriver().acceptsURL(URL))
                throw new Exception(String.format("Driver %s does not support the URL: %s",driverClass, URL));
            System.out.println("* attempting to connect...");
            try
            {
                // The adaptor factory is tried first; any Throwable, including class-loading
                // errors when its library is absent, is printed and the driver's own connect is
                // used instead.
                connection = ConnectionFactory.createAndWrapConnection( getDriver(), URL, getCredentials() ) ;
            }
            catch ( Throwable T )
            {
                System.out.println( T );
                connection = getDriver().connect(URL, getCredentials());
            }
            if (connection == null) {
                throw new Exception("* connection is null");
            }
            try
            {
                if ( connection instanceof BaseConnectionAdaptor )
                {
                    System.out.println( "* connected via " + connection.getClass().getSimpleName() );
                }
            }
            catch ( Throwable T )
            {
                // Do not display any text in case of error. This might happen on a non IBM platform which
                // is not necessarily a problem.
            }
            System.out.println("* connected.");
        }
        return connection;
    }

    public DatabaseMetaData getDatabaseMetadata() throws Exception {
        if (databaseMetadata == null) {
            System.out.println("* attempting to get metadata from connection ...");
            // Calling this opens the connection if needed, so every metadata-based action triggers
            // the connect.
            databaseMetadata = getConnection().getMetaData();
            if (databaseMetadata == null) {
                throw new Exception("* metadata object is null");
            }
            System.out.println("* successfully created metadata object.");
        }
        return databaseMetadata;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }



    /**
     * Only affects a connection not yet created; once one is cached, a new URL is returned by
     * getURL but does not cause a reconnect.
     */
    public void setURL(String uRL) {
        URL = uRL;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getURL()
    {
        return URL;
    }

    public String getDriverClass()
    {
        return driverClass;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    private void go(String[] args) throws Throwable {
        try {
            // On a parse error the message and usage text are printed and go returns without
            // running any action.
            parseArgs(args);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println("USAGE:");
            System.out.println("You must specify the class path and actions as follows,");
            if (isWindows()) {
                System.out.println("java -cp '<JDBCDRIVERDIR>\\*;.\\jdbcinfo.jar' com.ibm.cognos.jdbcinfo.App [args] [action [parameters]]");
            } else {
                System.out.println("java -cp '<JDBCDRIVERDIR>/*:./jdbcinfo.jar' com.ibm.cognos.jdbcinfo.App [args] [action [parameters]]");
            }
            System.out.println("    where args are:");
            System.out.println("          -u user ID");
            System.out.println("          -p password");
            System.out.println("          -d driver class");
            System.out.println("          -U JDBC connection url");
            System.out.println("    and [action [parameters]] is one or more actions listed above.");
            return;
        }
        System.out.println("configuration:");
        System.out.println("Java version: " + System.getProperty("java.version"));
        System.out.println("Java vendor: " + System.getProperty("java.vendor"));
        System.out.println("Java vm name: " + System.getProperty("java.vm.name"));
        System.out.printf("Using classpath %s%n",System.getProperty("java.class.path"));
        System.out.println();
        try {
            // The first action that throws ends the loop, so later actions do not run.
            for (Action action: actions) {
                System.out.printf("Action %s:%n",action.getName());
                action.go(this);
                System.out.println();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            if (junit) {
                throw e;
            }
        }
        // close the connection if one was created.
        if (connection != null) {
            System.out.println("closing connection ...");
            try {
                connection.close();
            } catch (SQLException e) {
                System.out.println (e.getMessage());
            }
        }
    }

    /**
     * registerActions must come first, because parseArgs matches names only against knownActions;
     * an IOException while scanning is printed and the run continues with whatever was registered.
     */
    public static void main(String[] args) throws Throwable {
        try {
            registerActions();
        } catch (IOException e) {
            e.printStackTrace();
        }
        App app = new App();
        app.go(args);
    }
}

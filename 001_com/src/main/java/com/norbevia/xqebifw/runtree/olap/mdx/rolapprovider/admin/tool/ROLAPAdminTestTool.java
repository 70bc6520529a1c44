/*
 * Runs a command-line admin tool for ROLAP cubes. It reads options, one command name and a list of
 * cube names, then sends the command to the cubes through an ICommandPlugin. The plugin is a
 * JMX-based one or a BiBus-based one, chosen by the connection mode. All settings live in static
 * fields that parseArguments writes and that main and waitForState then read, so parsing must come
 * first. Unless -o is given, main prints a snapshot of cube states before and after the command.
 * Every failure goes through error(), which either ends the process or throws, depending on
 * exitOnError.
 */
package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeStateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All state is static and nothing resets it; cubes only grows and commandIdx is only ever set. A
 * second run inside the same JVM therefore starts from whatever the first run left behind.
 */
public final class ROLAPAdminTestTool {

    /**
     * NL and DS exist only to build the usage text; DS is a two-space indent for the list entries.
     */
    private static final String NL = "\n";
    private static final String DS = "  ";
    private static final String COMMA = ",";
    private static final String COMMA_SPACE = ", ";
    /**
     * This is the exact number of comma-separated parts that the -l value must split into.
     */
    private static final long CREDENTIAL_NO = 3;

    /**
     * These strings are matched against the command-line token and then passed as-is to
     * executeCommand. CMD_GET_CUBE_MESSAGES is absent from COMMANDS, so parseArguments rejects it
     * as an unknown command.
     */
    public static final String CMD_GET_CUBE_STATE = "getCubeState";
    public static final String CMD_GET_CUBE_METRICS = "getCubeMetrics";
    public static final String CMD_GET_CUBE_MESSAGES = "getCubeMessages";

    public static final String CMD_START_CUBES = "startCubes";
    public static final String CMD_STOP_CUBES = "stopCubes";
    public static final String CMD_FORCE_START_CUBES = "forceStartCubes";
    public static final String CMD_FORCE_STOP_CUBES = "forceStopCubes";
    public static final String CMD_RESTART_CUBES = "restartCubes";
    public static final String CMD_REFRESH_CUBE_MEMBER_CACHE = "refreshCubeMemberCache";
    public static final String CMD_REFRESH_CUBE_DATA_CACHE = "refreshCubeDataCache";
    public static final String CMD_REFRESH_CUBE_SECURITY = "refreshCubeSecurity";
    public static final String CMD_CLEAR_CUBE_WORKLOAD_LOG = "clearCubeWorkloadLog";
    public static final String CMD_PAUSE_CUBES = "pauseCubes";
    public static final String CMD_INCREMENTALLY_LOAD_CUBES = "incrementallyLoadCubes";
    public static final String CMD_ENABLE_RESULT_SET_CACHE = "enableResultSetCache";
    public static final String CMD_DISABLE_RESULT_SET_CACHE = "disableResultSetCache";

    /**
     * addCubes and deleteCubes reach the plugin through executeCommand like the public commands
     * do. set and waitForState are handled inside main and never go to executeCommand.
     */
    private static final String CMD_ADD_CUBES = "addCubes";
    private static final String CMD_DELETE_CUBES = "deleteCubes";
    private static final String CMD_SET = "set";
    private static final String CMD_WAIT_STATE = "waitForState";
    /**
     * This is the number of one-second polls waitForState makes when -w is not given.
     */
    private static final int DEFAULT_COUNTDOWN = 10;

    /**
     * Each value of -1 or null means the option was not given. The port, server, wait and
     * capability values go to the plugins unchanged, and waitOverride of -1 also selects
     * DEFAULT_COUNTDOWN.
     */
    private static int portOverride = -1;
    private static String serverOverride = null;
    private static MODE mode = MODE.JMX;
    private static int waitOverride = -1;
    private static String expectedState = null;
    private static String[] capabilitiesRemoveOverride = null;
    private static String[] capabilitiesAddOverride = null;

    private static boolean executeCommandOnly = false;
    private static boolean verboseOverride = false;
    private static String configurationPropertyName = null;
    private static String configurationPropertyValue = null;

    /**
     * This is an index into COMMANDS, and it stays at -1 until a command token matches.
     */
    private static int commandIdx = -1;
    /**
     * These are the credentials used when -l is absent; an -l value replaces the whole array with
     * its split result.
     */
    private static String[] biLoginCredentials = { "", null, null };
    private static ArrayList<String> cubes = new ArrayList<String>();
    /**
     * These are the only names accepted after -arg; any other name is reported through error
     * before its value is read.
     */
    private static final HashSet<String> ALLOWED_ARGS = new HashSet<String>(
        Arrays.asList(new String[] { "transactionID" }));
    
    /**
     * These arguments are handed to every executeCommand call. Because put replaces the value, a
     * later -arg with the same name overrides an earlier one.
     */
    private static HashMap<String, String> arguments = new HashMap<String, String>();
    
    /**
     * When this is false, error throws a RuntimeException instead of calling System.exit.
     */
    private static boolean exitOnError = true;

    /**
     * Order matters here, because main treats index 0 as the read-only state listing, so
     * getCubeState must stay first. Lookup is linear and stops at the first equal string.
     */
    private static final String[] COMMANDS = new String[] {
    	CMD_GET_CUBE_STATE,
        CMD_GET_CUBE_METRICS,

        CMD_START_CUBES,
        CMD_FORCE_START_CUBES,
        CMD_STOP_CUBES,
        CMD_FORCE_STOP_CUBES,
        CMD_RESTART_CUBES,
        CMD_REFRESH_CUBE_MEMBER_CACHE,
        CMD_REFRESH_CUBE_DATA_CACHE,
        CMD_REFRESH_CUBE_SECURITY,
        CMD_CLEAR_CUBE_WORKLOAD_LOG,
        CMD_PAUSE_CUBES,
        CMD_INCREMENTALLY_LOAD_CUBES,
        CMD_ENABLE_RESULT_SET_CACHE,
        CMD_DISABLE_RESULT_SET_CACHE,
        CMD_ADD_CUBES,
        CMD_DELETE_CUBES,
        CMD_SET,
        CMD_WAIT_STATE
    };

    /**
     * Whichever of -j, -a or -b appears last wins. JMX and PROXY both build a JMXCommandPlugin and
     * pass the mode along.
     */
    enum MODE {
        JMX,
        PROXY,
        BIBUS
    };

    /**
     * These names are used only to validate -e and to list the choices in usage; waitForState
     * compares plain strings, not these enum values.
     */
    private enum States {
        DISABLED,
        STOPPED,
        STARTING,
        RUNNING,
        STOPPING,
        PAUSING,
        PAUSED
    };

    /**
     * main and waitForState use only these three calls. main passes returnOutput false and
     * waitForState passes true, while main always passes waitForCompletion false.
     */
    public interface ICommandPlugin {
        ROLAPCubeStateResult getCubeStates(List<String> cubes, boolean returnOutput) throws Exception;
        IROLAPCommandResult executeCommand(String command, List<String> cubes, HashMap<String, String> arguments, boolean waitForCompletion) throws Exception;
        void setProperty(String propertyName, String propertyValue, List<String> cubes) throws Exception;
    }

    /**
     * This prints the help text and always exits with status 1, whatever exitOnError says.
     */
    private static void usage() {

        println("Usage:" + NL + NL  +
            ROLAPAdminTestTool.class.getSimpleName() + " [-j|-a|-b] [-p port] [-s server] [-w wait] [-l \"namespace,userid,password\"] [-e state] [-c[a|r] capability1[,capability2]* | all] [-o] [-arg argName argValue] [-v] command [cube0 cube1 ...]" + NL + NL +
            " -j - (default) Connect to DQ via internal JMX API" + NL +
            " -a - Connect to DQ via JMX proxy (emulating Admin UI). This requires \"External" + NL +
            "      JMX port\" in cogconfig to be set to a specific port (9999 by default)." + NL +
            "      Specify port using -p. Another way to achieve the same effect is to" + NL +
            "      uncomment property \"rmiregistryport\" in" + NL +
            "      webapps/p2pd/WEB-INF/p2pd_deploy_defaults.properties and restart Tomcat" + NL +
            " -b - Connect to DQ via BiBus" + NL +
            " -p port - Specify the port to use; overrides the default used for a particular" + NL +
            "      operation (only applies to JMX proxy commands - parameter -a and BiBus" + NL +
            "      commands - parameter -b)" + NL +
            " -s server - Specify the server name to use; overrides the default used for a" + NL +
            "      particular operation (only applies to BiBus commands - parameter -b)" + NL +
            " -w wait - Specify the maximum amount of time (seconds) the server can use to" + NL +
            "      process the request before sending a response to the client; overrides" + NL +
            "      the default used for a particular operation (only applies to BiBus" + NL +
            "      commands - parameter -b, and '" + CMD_WAIT_STATE + "' command)" + NL +
            " -ca capability1[,capability2]* - Specify the capabilities to add to the" + NL +
            "      BiBusHeader before sending the request containing the command to the" + NL +
            "      server " + NL +
            "      For example: -ca \"" + "canUseDataSourcesTool" + "," + "canUseServerAdministrationTool" + "\"" + NL +
            "      (only applies to BiBus commands - parameter -b)" + NL +
            " -cr capability1[,capability2]* | all - Specify the capabilities to remove from" + NL +
            "      the BiBusHeader before sending the request containing the command to the" + NL +
            "      server" + NL +
            "      For example: -cr  \"" + "canUseDataSourcesTool" + "," + "canUseServerAdministrationTool" + "\" " + NL +
            "      (only applies to BiBus commands - parameter -b) " + NL +
            " -l \"namespace,userid,password\" - Specify the BI login parameters" + NL +
            "      For example: -l \"LDAP,ckent,super\"" + NL +
            "      (only applies to BiBus commands - parameter -b)  " + NL +
            " -o - Execute the specified command only; do not get cube states before/after" + NL +
            "      the command" + NL +
            " -e state - Wait for the cube to reach specified state. State is one of the" + NL +
            "      following: " + States.DISABLED + ", " + States.STOPPED + ", " + States.STARTING + ", " + States.RUNNING + ", " + States.STOPPING + ", " + States.PAUSING + ", " + NL +
            "      " + States.PAUSED + ". The command will wait for the period of time specified by" + NL +
            "      -w parameter" + NL +
            " -arg argName argValue - Specifies command arguments." + NL +
            "        Currently supported arguments:" + NL +
            "          transactionID - Optional argument to command " + CMD_INCREMENTALLY_LOAD_CUBES + NL +
            " -v - Display verbose output (only applies to BiBus commands - parameter -b)" + NL + NL +
            "Note that any parameter containing a comma or a space must be included in double quotes, e.g. \"param1,param2\"" + NL + NL +
            "Available commands: "+ NL +
            DS + CMD_FORCE_STOP_CUBES + NL +
            DS + CMD_GET_CUBE_STATE + NL +
            DS + CMD_GET_CUBE_METRICS + NL +
            DS + CMD_REFRESH_CUBE_DATA_CACHE + NL +
            DS + CMD_REFRESH_CUBE_MEMBER_CACHE + NL +
            DS + CMD_REFRESH_CUBE_SECURITY + NL +
            DS + CMD_CLEAR_CUBE_WORKLOAD_LOG + NL +
            DS + CMD_RESTART_CUBES + NL +
            DS + CMD_START_CUBES + NL +
            DS + CMD_FORCE_START_CUBES + NL +
            DS + CMD_STOP_CUBES + NL +
            DS + CMD_PAUSE_CUBES + NL +
            DS + CMD_INCREMENTALLY_LOAD_CUBES + NL +
            DS + CMD_WAIT_STATE + NL +
            NL +
            "Commands available for JMX only: " + NL +
            DS + CMD_ADD_CUBES + NL +
            DS + CMD_DELETE_CUBES + NL +
            DS + CMD_DISABLE_RESULT_SET_CACHE + NL +
            DS + CMD_ENABLE_RESULT_SET_CACHE + NL +
            DS + CMD_SET + " <propertyName> <propertyValue> where <propertyName> is" + NL +
            DS + DS + ROLAPConfiguration.DATA_CACHE_SIZE_LIMIT_QNAME + NL +
            DS + DS + ROLAPConfiguration.AGGREGATE_CACHE_SIZE_LIMIT_QNAME + NL +
            DS + DS + ROLAPConfiguration.DISABLED_QNAME + NL +
            DS + DS + ROLAPConfiguration.DISABLE_EXTERNAL_AGGREGATES_QNAME + NL +
            DS + DS + ROLAPConfiguration.DISABLE_RESULT_SET_CACHE_QNAME + NL +
            DS + DS + ROLAPConfiguration.ENABLE_DYNAMIC_MEMBER_CACHING_QNAME + NL +
            DS + DS + ROLAPConfiguration.MEMBER_CACHE_LIMIT_QNAME + NL +
            DS + DS + ROLAPConfiguration.PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME + NL +
            DS + DS + ROLAPConfiguration.RESULT_SET_CACHE_SIZE_LIMIT_QNAME + NL +
            DS + DS + ROLAPConfiguration.STARTUP_TRIGGER_NAME_QNAME + NL +
            DS + DS + ROLAPConfiguration.MAX_HIERARCHY_LOAD_THREADS_QNAME + NL +
            DS + DS + ROLAPConfiguration.MAX_AGGREGATE_LOAD_THREADS_QNAME + NL +
            DS + DS + ROLAPConfiguration.MEASURES_THRESHOLD_QNAME + NL +
            DS + DS + ROLAPConfiguration.AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME + NL +
            DS + DS + ROLAPConfiguration.POST_IN_MEMORY_TRIGGER_NAME_QNAME + NL
            );
        System.exit(1);
    }

    /**
     * Outputs the supplied message and terminates the program, or throws a
     * RuntimeException when exiting on error is disabled.
     */
    static void error(String message, Throwable e) {
        // The message is printed without a newline so the cause can follow on the same line. With
        // no cause, nothing ends the line before the exit or throw.
        print("Error: " + message);
        if (e != null) {
            println(" : " + e.getMessage());
            if (verboseOverride) {
                e.printStackTrace(System.out);
            }
        }
        // With exitOnError false, the throw stops the caller at this point, so parsing or
        // execution does not go on after the error.
        if (exitOnError) {
            System.exit(1);
        } else {
            throw new RuntimeException(message, e);
        }
    }

    static void error(String message) {
        error(message, null);
    }

    /**
     * Entries print in the map's own key order, followed by one blank line.
     */
    private static void printCubeStates(Map<String, String> states) {
        for (String name : states.keySet()) {
            println("\t" + name + " = " + states.get(name));
        }
        println("");
    }

    /**
     * Parsing runs in three phases: options, then one command, then every remaining token as a
     * cube name.
     */
    private static void parseArguments(String[] args) {
        // usage exits the process, so an empty command line never reaches the loop.
        if (args.length == 0) {
            usage();
        }

        int i;
        // Each option that takes a value advances i one extra step to consume that value. The loop
        // stops at the first token it does not recognise, leaving i on the command.
        for (i = 0; i < args.length; ++i) {
            if (args[i].equals("-p")) {
                i++;
                if (i < args.length) {
                    try {
                        portOverride = Integer.parseInt(args[i]);
                    }
                    catch (NumberFormatException e) {
                        error("Invalid port number - " + args[i]);
                    }
                } else {
                    error("Invalid port argument");
                }
            }
            else if (args[i].equals("-s")) {
                i++;
                if (i < args.length) {
                    serverOverride = args[i];
                } else {
                    error("Invalid server name");
                }
            }
            else if (args[i].equals("-a")) {
                mode = MODE.PROXY;
            }
            else if (args[i].equals("-b")) {
                mode = MODE.BIBUS;
            }
            else if (args[i].equals("-l")) {
                i++;
                if (i < args.length) {
                    // A value such as "LDAP,ckent,super" splits into 3 parts and passes, while
                    // "LDAP,ckent" gives 2 and errors. String.split drops trailing empty strings,
                    // so "LDAP,ckent," also gives 2.
                    biLoginCredentials = args[i].split(COMMA);
                    if (biLoginCredentials.length != CREDENTIAL_NO) {
                        error("Missing credential arguments. Requires \"<namespace>,<userid>,<password>\"");
                    }
                } else {
                    error("Invalid credentials argument");
                }
            }
            else if (args[i].equals("-arg")) {
                i++;
                if (i < args.length) {
                    String argName = args[i];
                    if (!ALLOWED_ARGS.contains(argName)) {
                        error("Unknown argument: " + argName);
                    }
                    // This second step moves past the argument name to its value, and a missing
                    // value is reported.
                    i++;
                    if (i >= args.length) {
                        error("Missing value for argument: " + argName);
                    }
                    String argValue = args[i];
                    arguments.put(argName, argValue);
                } 
                else {
                    error("Invalid command argument");
                }
            } 
            else if (args[i].equals("-j")) {
                mode = MODE.JMX;
            }
            else if (args[i].equals("-w")) {
                i++;
                if (i < args.length) {
                    try {
                        waitOverride = Integer.parseInt(args[i]);
                    }
                    catch (NumberFormatException e) {
                        error("Invalid wait value - " + args[i]);
                    }
                } else {
                    error("Invalid wait argument");
                }
            }
            else if (args[i].equals("-e")) {
                i++;
                if (i < args.length) {
                    // The value is uppercased so that "running" matches the enum name RUNNING; the
                    // same uppercased text is what waitForState compares against.
                    expectedState = args[i].toUpperCase();
                    boolean stateNotFound = true;
                    for (States state: States.values()) {
                        if (state.name().equals(expectedState)) {
                            stateNotFound = false;
                            break;
                        }
                    }
                    if (stateNotFound) {
                        error("Invalid state name - " + args[i]);
                    }
                } else {
                    error("Invalid expected state argument");
                }
            } else if (args[i].equals("-cr")) {
                i++;
                if (i < args.length) {
                    // "all" in any case is stored as lowercase "all"; any other value is split on
                    // commas into separate capabilities.
                    if ("all".equalsIgnoreCase(args[i])) {
                        capabilitiesRemoveOverride = new String[]{"all"};
                    } else {
                        capabilitiesRemoveOverride = args[i].split(COMMA);
                    }
                }
                else {
                    error("Invalid remove capabilities argument. At least 1 capability must be included");
                }
            }
            else if (args[i].equals("-ca")) {
                i++;
                if (i < args.length) {
                    capabilitiesAddOverride = args[i].split(COMMA);
                }
                else {
                    error("Invalid add capabilities argument. At least 1 capability must be included");
                }
            }
            else if (args[i].equals("-o")) {
                executeCommandOnly = true;
            }
            else if (args[i].equals("-v")) {
                verboseOverride = true;
            }
            else {
                // The first unrecognised token ends option parsing, and i keeps pointing at it so
                // the command loop starts there.
                break;
            }
        }

        // Parse the command and cube list
        boolean moreCommands = true;
        // This loop body runs at most once, because moreCommands becomes false after the first
        // token. The ++i then moves past the command, or past the value that set consumed.
        for (; i < args.length && moreCommands; ++i) {
            for (int c = 0; c < COMMANDS.length; ++c) {
                if (args[i].equals(COMMANDS[c])) {
                    commandIdx = c;
                    break;
                }
            }
            // Only this loop sets commandIdx, so -1 here means the token matched none of the
            // COMMANDS entries.
            if (commandIdx == -1) {
                error("Unknown command: " + args[i]);
            }
            moreCommands = false;

            // set consumes two more tokens. For example, "set X 5 cubeA" gives property X, value 5
            // and cubes [cubeA].
            if (args[i].equals(CMD_SET)) {
                i++;
                if (i < args.length) {
                    configurationPropertyName = args[i];
                } else {
                    error("Invalid set argument - missing property name");
                }
                i++;
                if (i < args.length) {
                    configurationPropertyValue = args[i];
                } else {
                    error("Invalid set argument - missing property value");
                }
            }
        }

        // Every token left after the command becomes a cube name; if none remain, the plugins
        // receive an empty list.
        for (int cubeIdx = i; cubeIdx < args.length; ++cubeIdx) {
            cubes.add(args[cubeIdx]);
        }
    }

    public static void main(String[] args) {

        // parseArguments sits outside the try, so an error thrown while exitOnError is false
        // leaves main without passing through the catch below.
        parseArguments(args);
        try {
            ICommandPlugin plugin;

            // Only BIBUS mode takes the server, wait, capability and credential settings; the JMX
            // plugin receives just the mode and the port.
            if (mode == MODE.JMX || mode == MODE.PROXY) {
                plugin = new JMXCommandPlugin(mode, portOverride);
            }
            else {
                plugin = new BiBusCommandPlugin(serverOverride, portOverride, waitOverride,
                        capabilitiesRemoveOverride, capabilitiesAddOverride, biLoginCredentials );
            }

            // Get cube states
            if (commandIdx != 0) {
                // -o skips both state snapshots, leaving only the command's own output.
                if (!executeCommandOnly) {
                    ROLAPCubeStateResult states = plugin.getCubeStates(cubes, false);
                    println("Cube states before command:");
                    printCubeStates(states.getStates());
                }

                // set and waitForState are resolved here from COMMANDS[commandIdx]; every other
                // command goes to executeCommand unchanged.
                if (CMD_SET.equals(COMMANDS[commandIdx])) {
                    plugin.setProperty(configurationPropertyName, configurationPropertyValue, cubes);
                } 
                else if (CMD_WAIT_STATE.equals(COMMANDS[commandIdx])) {
                    waitForState(plugin);
                } 
                else {
                    plugin.executeCommand(COMMANDS[commandIdx], cubes, arguments, false);
                }

                if (!executeCommandOnly) {
                    ROLAPCubeStateResult states = plugin.getCubeStates(cubes, false);
                    println("Cube states after command:");
                    printCubeStates(states.getStates());
                }
            } else {
                // For getCubeState the states are fetched and printed once, and -o has no effect.
                ROLAPCubeStateResult states = plugin.getCubeStates(cubes, false);
                println("Cube states:");
                printCubeStates(states.getStates());
            }

            println("Done.");
            // The JMX plugin started the query service's runtime for its token; it stops here.
            if (XQEService.isInitialized()) {
                XQEService.terminate();
            }
        }
        catch (Exception e) {
            // Any exception from the plugins ends up in error, which exits with status 1 or
            // rethrows it wrapped in a RuntimeException.
            error("Exception occurred", e);
        }
    }

    /**
     * This polls the cube states about once a second until every state equals expectedState, or
     * until the poll count runs out.
     */
    private static void waitForState(ICommandPlugin plugin) throws Exception {
        int countDown = DEFAULT_COUNTDOWN;
        // -w replaces the poll count. For example, -w 30 allows up to 30 polls, each followed by a
        // one-second sleep plus however long the poll itself takes.
        if (waitOverride != -1) {
            countDown = waitOverride;
        }
        println("\nWaiting for " + countDown + "s for the cubes to reach " + expectedState + " state...\n");

        // stateReached starts true, so a count of zero or less skips the loop and reports the
        // state as reached.
        boolean stateReached = true;
        for (int i = 0; i < countDown; i++) {
            Map<String,String> states = plugin.getCubeStates(cubes, true).getStates();
            stateReached = true;
            // Every state must match after uppercasing, and a single mismatch fails the poll. An
            // empty state map therefore counts as reached on the first poll.
            for (String state: states.values()) {
                if (!state.toUpperCase().equals(expectedState)) {
                    stateReached = false;
                    break;
                }
            }
            if (stateReached) {
                break;
            }
            // i % 60 is 0 at i = 0, 60, 120 and so on, so progress dots wrap at 60 per line and
            // start on a new line.
            if (i % TimeUnit.MINUTES.toSeconds(1) == 0) {
                println("");
            }
            print(".");
            // The sleep comes after the check, so the method returns at once when the state is
            // reached and does not sleep again.
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
        }
        if (stateReached) {
            println(" \n\n" + expectedState + " state reached successfully.\n");
        } else {
            println("\n\n" + expectedState + " state not reached.\n");
        }
    }

    public static void println(String s) {
        System.out.println(s);
    }

    public static void print(String s) {
        System.out.print(s);
    }

    /**
     * Verbose lines are indented by three spaces and are printed only when -v or setVerbose(true)
     * has set the flag.
     */
    public static void printVerbose(String message) {
        if (verboseOverride) {
            println("   " + message);
        }
    }

    /**
     * This lets other callers switch verbose output on or off without -v; error also reads the
     * same flag to decide whether to print stack traces.
     */
    public static void setVerbose(boolean verbose) {
        verboseOverride = verbose;
    }

    /**
     * setExitOnError(false) makes error throw a RuntimeException instead of exiting; usage still
     * exits regardless.
     */
    public static void setExitOnError(boolean exit) {
        exitOnError = exit;
    }
}

/*
 * Command-line tool that starts, stops, kills or checks a cube server instance on a host, and
 * reports each outcome as a console message and a process exit code. go parses the arguments and
 * builds a ServerDescr, either from the common repository (initFromRepository) or from interactive
 * answers (promptForParams). It then resolves the host name to an IP address, settles the
 * connection protocol, calls open on the descriptor and dispatches on the command. The small error
 * methods each print a message and call System.exit, so callers treat them as ending the process.
 * The wait mode, timeout and logging flag parsed from the arguments are held in static fields that
 * go sets before any descriptor work.
 */
package com.ibm.cubeservices.mdx.server;

import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.repository.api.JNDIProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

// Start, stop, check or force an instance of CubeServer running on a remote
// server host

public class RXACubeServer {

    /**
     * Entry point; all work and the exit status come from go, which normally ends in System.exit
     * rather than returning.
     */
    public static void main(String[] args) {
        RXACubeServer consoleTool = new RXACubeServer();
        consoleTool.go(args);
    } // main

    /**
     * Prints the accepted argument forms and exits with 100, the same value as INVALID_PARMS. It
     * is used for a wrong argument count, an unknown command, a missing WAIT4 prefix or a
     * non-numeric timeout.
     */
    private void invalidCommand() {
        System.out.println("Invalid command.");
        System.out.println("Usage: RXACubeServer [start|start_log|stop|force|check] CS_server_name");
        System.out.println("or: RXACubeServer [start|start_log|stop|force|check] CS_server_name prompt");
        System.out.println("or: RXACubeServer start CS_server_name wait4mdx|wait4xml|wait4ssl|wait4all seconds");
        System.exit(100);
    } //invalidCommand

    /**
     * Asks the descriptor for the running server's PID, calling check with the inverse of
     * errIgnore. With errIgnore true, every failure quietly yields -1, which lets polling loops
     * retry. With errIgnore false, each known failure code exits through its own message (4, 6 or
     * 7), so a caller gets back only the PID from an OK check.
     */
    private int getServerPID(ServerDescr serverDescr,
            boolean errIgnore) {

        int pid = -1;
        int rc = serverDescr.check(!errIgnore);
        if (rc == ServerDescr.OK) {
            pid = serverDescr.getServerProcessID();
        } else if (rc == ServerDescr.FILE_IO_ERROR) {
            if (!errIgnore) {
                fileIOError(serverDescr);
            }
        } else if (rc == ServerDescr.INTERNAL_ERROR) {
            if (!errIgnore) {
                internalError(serverDescr);
            }
        } else if (rc == ServerDescr.NO_PROCESS) {
            if (!errIgnore) {
                processNotFound(serverDescr);
            }
        } else {
            // Any return code outside the four handled ones ends the process with 8, whatever
            // errIgnore says.
            assert (false);
            System.exit(8);
        }
        return pid;
    } //getServerPID

    /**
     * Polls for the PID of a just-started server: sleep one second, then a silent getServerPID,
     * for up to 30 rounds. The worst case is therefore roughly 30 seconds plus the time of the
     * checks, and the result is -1 if no PID appeared.
     */
    private int waitForPid(ServerDescr serverDescr) {
        // PID may not be returned at once, we will repeat our inquiries for about
        // 30 seconds trying to get PID.
        // It may be that this particular remote host is just too busy.
        int pid = -1;
        int rounds = 0;
        do {
            // Interruption or any other throwable during the sleep is swallowed, and the loop
            // simply polls early.
            try {
                Thread tp = Thread.currentThread();
                tp.sleep(1000);
            } catch (Throwable thr) {
            }
            pid = getServerPID(serverDescr, true);
            // rounds is tested before it is incremented, so the first poll prints nothing; for
            // example, a PID found on the third poll prints the waiting message twice.
            if (rounds++ > 0) {
                System.out.println("Waiting for PID...");
            }
        } while (pid == -1 && rounds < 30);
        return pid;

    } // waitForPid

    /**
     * Exit 7 when the check found no server process; reached from getServerPID when errors are not
     * ignored.
     */
    private void processNotFound(ServerDescr serverDescr) {
        System.out.println("CS server process not found on: " + serverDescr.getHostName());
        System.exit(7);
    }

    /**
     * Exit 1 when the host could not be reached with the chosen protocol, reported by either open
     * or start.
     */
    private void notConnected(ServerDescr serverDescr) {
        System.out.println("Could not establish a connection to: " +
                serverDescr.getHostName() + " with the given connection type.  " +
                "Verify that the remote data source is not " +
                "assigned to \"localhost\" in the repository.");
        System.exit(1);
    } // notConnected

    /**
     * Exit 2 when the host rejected the run-as credentials.
     */
    private void notAuthorized(ServerDescr serverDescr) {
        System.out.println("Authorization failure using given username" +
                " and password on host: " + serverDescr.getHostName());
        System.exit(2);
    } // notAuthorized

    /**
     * Exit 3 when the CS home directory or another file-system object could not be opened,
     * reported by open or start.
     */
    private void fileOpenError(ServerDescr serverDescr) {
        System.out.println("Could not access the cubing services directory: " +
                serverDescr.getCSHome() + " or some other server file system object.");
        System.exit(3);
    } // fileOpenError

    /**
     * Exit 4 when the stamp file could not be read; the file is named by a dot followed by the CS
     * name inside CS home. Reached from a PID check or a graceful stop.
     */
    private void fileIOError(ServerDescr serverDescr) {
        System.out.println("Could not read the server stamp file: ." +
                serverDescr.getCSName() + " in: " +
                serverDescr.getCSHome() + " directory on: " +
                serverDescr.getHostName() + " or some other server file system object.");
        System.exit(4);
    } // fileIOError

    /**
     * Exit 6, shared by open, start, stop, force and PID checks whenever the descriptor reports
     * INTERNAL_ERROR.
     */
    private void internalError(ServerDescr serverDescr) {
        System.out.println("Java home directory: " + serverDescr.getJavaHome() +
                " was not found on host: " + serverDescr.getHostName() +
                " or some other internal error occurred.");
        System.exit(6);
    } // internalerror

    /**
     * Exit 5, reached only when a forced stop reports ADMIN_PORT_ERROR.
     */
    private void adminPortError(ServerDescr serverDescr) {
        System.out.println("Not able to connect to the CS server: " +
                serverDescr.getCSName() + " command port on host: " +
                serverDescr.getHostName());
        System.exit(5);
    } // adminPortError

    /**
     * Exit 103 when the host name cannot be resolved or resolves to no addresses.
     */
    private void noIPaddress(ServerDescr serverDescr) {
        System.out.println("Not able to obtain IP address for CS server: " +
                serverDescr.getCSName() + " on host: " +
                serverDescr.getHostName());
        System.exit(IP_ADDR_ERROR);
    } // noIPaddress

    /**
     * Exit 105 when no descriptor was produced for the named server.
     */
    private void noDescriptor(String csName) {
        System.out.println("Not able to create descriptor for CS server: " + csName);
        System.exit(SERVER_DESCR_ERROR);
    } // noDescriptor

    /**
     * Exit 106 when the cubingservices_home system property is absent.
     */
    private void noHomeProperty(String csName) {
        System.out.println("No CUBINGSERVICES_HOME JVM property provided for CS server: " +
                csName + " data source");
        System.exit(NO_CUBINGSERVICES_HOME);
    } // noHomeProperty

    /**
     * Exit 107 when ServerInfo finds no data source config file.
     */
    private void noConfigFile(String csName,
            String homeDir) {
        System.out.println("No data source config file: cubeserver.xml was found" +
                " in home directory: " + homeDir + " for CS server: " + csName);
        System.exit(NO_CUBINGSERVICES_CONFIG);
    } // noConfigFile

    /**
     * Exit 108 when initialising the common repository throws.
     */
    private void noRepositoryAccess() {
        System.out.println("Common repository access error.");
        System.exit(NO_REPOSITORY_ACCESS);
    } // noRepositoryAccess

    /**
     * Exit 102 for unreadable console input or an unsupported connection protocol value.
     */
    private void invalidDataInput() {
        System.out.println("Invalid data input.");
        System.exit(INVALID_DATA_INPUT);

    } // invalidDataInput

    /**
     * Prompts for one descriptor property and updates it from a console line. what may carry extra
     * text after the label, such as the host name; the startsWith chain maps it back to the bare
     * label constant, which the later equals chain needs to pick the setter. A non-empty trimmed
     * line replaces the value. An empty first line triggers a second question, and only an answer
     * starting with y or Y stores an empty string.
     */
    private void getInputValue(ServerDescr sd,
            BufferedReader br,
            String what) {
        System.out.println(what);
        String curVal = "";
        // The labels differ in their first words or, for the two Cubing Services labels, in Home
        // versus Install, so at most one startsWith test matches.
        if (what.startsWith(HOST)) {
            curVal = sd.getHostName();
            what = HOST;
        } else if (what.startsWith(JHOME)) {
            curVal = sd.getJavaHome();
            what = JHOME;
        } else if (what.startsWith(CSHOME)) {
            curVal = sd.getCSHome();
            what = CSHOME;
        } else if (what.startsWith(CSINST)) {
            curVal = sd.getInstallHome();
            what = CSINST;
        } else if (what.startsWith(USER)) {
            curVal = sd.getRunAsUser();
            what = USER;
        } else if (what.startsWith(PWD)) {
            curVal = sd.getRunAsPassword();
            what = PWD;
        } else {
            // A label outside the six constants ends the process with 8.
            assert (false);
            System.exit(8);
        }
        // never echo the current password
        System.out.println("Current value of " + what + " " + (what.equals(PWD) ? "********" : curVal));
        String val = "";
        String newVal = null;
        try {
            val = br.readLine().trim();
        } catch (IOException ioe) {
            invalidDataInput();
        }
        // Example: Enter then Enter keeps the current value, because newVal stays null; Enter then
        // y sets an empty string.
        if (val.length() == 0) {
            System.out.println("Respond [Y|y] to replace default with an empty string.");
            try {
                val = br.readLine().trim();
            } catch (IOException ioe) {
                invalidDataInput();
            }
            if (val.toLowerCase().startsWith("y")) {
                val = "";
                newVal = val;
            }
        } else {
            newVal = val;
        }
        // newVal is null only when the user declined to blank the value, so no setter runs.
        if (newVal != null) {
            if (what.equals(HOST)) {
                sd.setHostName(newVal);
            } else if (what.equals(JHOME)) {
                sd.setJavaHome(newVal);
            } else if (what.equals(CSHOME)) {
                sd.setCSHome(newVal);
            } else if (what.equals(CSINST)) {
                sd.setInstallHome(newVal);
            } else if (what.equals(USER)) {
                sd.setRunAsUser(newVal);
            } else if (what.equals(PWD)) {
                sd.setRunAsPassword(newVal);
            } else {
                assert (false);
                System.exit(8);
            }
        }
    } // getInputValue

    /**
     * Walks the user through all six properties in a fixed order. Host comes first because the
     * user and password prompts embed getHostName, so they show the value just entered.
     */
    private void promptForParams(ServerDescr serverDescr,
            BufferedReader br) {

        System.out.println("You will be prompted to provide several CS server properties.");
        System.out.println("You may keep the default value (offered) or enter a new value.");
        System.out.println("Press ENTER twice to keep the default value offered.");
        System.out.println("Enter desired value in case you want to replace the default.");
        System.out.println("To input an empty string answer 'y|Y' when prompted.");

        getInputValue(serverDescr, br, HOST);

        getInputValue(serverDescr, br, JHOME);

        getInputValue(serverDescr, br, CSHOME);

        getInputValue(serverDescr, br, CSINST + "(may be same as Cubing Services Home Directory): ");

        getInputValue(serverDescr, br, USER + "for " + serverDescr.getHostName() + ": ");

        getInputValue(serverDescr, br, PWD + "for " + serverDescr.getHostName() + ": ");
    } // promptForParams

    /**
     * Builds a descriptor from the common repository. It needs the cubingservices_home property
     * (exit 106 if absent) and a data source config file located by ServerInfo (exit 107 if
     * missing). Any throwable from repository initialisation exits with 108, so the constructor is
     * reached only with an initialised repository. createLogger is passed straight to the
     * descriptor and is true only for start_log.
     */
    private ServerDescr initFromRepository(String csName,
            boolean createLogger) {

        ServerDescr sd = null;
        String homeDir = System.getProperty("cubingservices_home");
        // homeDir is only checked for presence here and is used in the config-file error message.
        if (homeDir == null) {
            noHomeProperty(csName);
        }
        File dsConfigFile = ServerInfo.getDsConfigFile();
        if (dsConfigFile == null) {
            noConfigFile(csName, homeDir);
        }
        JNDIProvider repo = null;
        try {
            repo = ServerInfo.initRepository(dsConfigFile);
        } catch (Throwable t) {
            noRepositoryAccess();
        }
        sd = new ServerDescr(csName, repo, createLogger);
        return sd;
    } // initFromRepository

    /**
     * Exit codes from 100 upward belong to this tool; codes 1 to 8 come from the descriptor error
     * methods above and the generic failure exits.
     */
    private static final int INVALID_PARMS = 100; // invalid parameters
    private static final int INVALID_DATA_INPUT = 102; // invalid data input
    private static final int IP_ADDR_ERROR = 103; // could not obtain IP address of host
    private static final int ALREADY_STARTED = 104; // CS server already started on host
    private static final int SERVER_DESCR_ERROR = 105; // could not create CS server descr
    private static final int NO_CUBINGSERVICES_HOME = 106; // CUBINGSERVICES_HOME missing
    private static final int NO_CUBINGSERVICES_CONFIG = 107; // data source config file missing
    private static final int NO_REPOSITORY_ACCESS = 108; // failed to init common repo

    /**
     * Prompt labels. getInputValue matches input labels against these by prefix and by equality,
     * so changing one changes both the text shown and the matching.
     */
    private static final String HOST = "Hostname: ";
    private static final String JHOME = "Java Home Directory: ";
    private static final String CSHOME = "Cubing Services Home Directory: ";
    private static final String CSINST = "Cubing Services Install Directory: ";
    private static final String USER = "Username ";
    private static final String PWD = "Password ";
    /**
     * IPv4 loopback address. A host resolving to it is treated as local, and its protocol comes
     * from os.name instead of the descriptor or a prompt.
     */
    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Command words, compared after args[0] is lower-cased.
     */
    private static final String START = "start";
    private static final String START_LOG = "start_log";
    private static final String STOP = "stop";
    private static final String FORCE = "force";
    private static final String CHECK = "check";

    /**
     * Set by start_log, and passed to the descriptor as its createLogger flag when the descriptor
     * is read from the repository.
     */
    private static boolean logActivity = false;

    /**
     * Wait modes; NONE is three spaces and means no readiness wait. The others name the WAIT4
     * suffixes accepted on the command line, while wait4 itself stores the lower-case word passed
     * to isPortReady.
     */
    private static String NONE = "   "; // wait4none
    private static String MDX = "MDX"; // wait4mdx
    private static String XML = "XML"; // wait4xml
    private static String SSL = "SSL"; // wait4ssl
    private static String ALL = "ALL"; // wait4all

    /**
     * Wait mode, timeout in seconds and a start timestamp, changed only by the four-argument form
     * of go.
     */
    private static String wait4 = NONE; // default
    private static long wait4to = 10; // wait4 timeout, default 10 seconds
    private static long wait4before = System.currentTimeMillis();

    /**
     * Runs one console command end to end and ends the process with System.exit on every path that
     * reaches the dispatch. Accepted shapes are two arguments (command, server name), three with
     * prompt as the third, or four with a WAIT4 option and a timeout in seconds; any other count
     * exits with 100. The descriptor is then built, its host resolved to an address, the protocol
     * fixed, open called, and the command dispatched on the open result.
     */
    public void go(String[] args) {

        // br stays null unless prompting is requested. Later code uses br != null to choose
        // between prompting and repository lookup, and between asking for the protocol and reading
        // it from the descriptor.
        BufferedReader br = null;
        if (args.length == 3 && args[2].toLowerCase().equals("prompt")) { //allow prompting
            // for properties rather than get them from repository
            br = new BufferedReader(new InputStreamReader(System.in));
        } else if (args.length == 4) {
            // from console, CS server startup will wait for something
            String p3 = args[2].toUpperCase();
            // The option must begin with WAIT4 in any letter case; for example, wait4mdx becomes
            // MDX once the prefix is cut.
            if (!p3.startsWith("WAIT4")) {
                invalidCommand();
            }
            p3 = p3.substring(5);
            if (p3.equals(MDX)) {
                wait4 = "mdx";
            } else if (p3.equals(SSL)) {
                wait4 = "ssl";
            } else if (p3.equals(XML)) {
                wait4 = "xml";
            } else if (p3.equals(ALL)) {
                wait4 = "all";
            } else {
                // An unknown suffix such as wait4foo is accepted but leaves wait4 as NONE, so no
                // readiness wait happens.
                wait4 = NONE;
            }
            // A non-numeric timeout exits with 100; zero or negative values pass here and are
            // raised to one second later.
            int w4to = 10;
            try {
                w4to = Integer.parseInt(args[3]);
            } catch (java.lang.NumberFormatException nfe) {
                invalidCommand();
            }
            wait4to = w4to;
            wait4before = System.currentTimeMillis();

        } else if (args.length != 2) {
            invalidCommand();
        }

        // The command word is checked only after the argument shape, so a wait option given with
        // stop or check is parsed but never used.
        String consoleCommand = args[0].toLowerCase();
        if (!consoleCommand.equals(START) && // start CS server
                !consoleCommand.equals(STOP) && // stop sub-process gracefully
                !consoleCommand.equals(FORCE) && // kill sub-process
                !consoleCommand.equals(CHECK)) { // check status
            // start_log is handled as start everywhere below; its only extra effect is the logging
            // flag.
            if (consoleCommand.equals(START_LOG)) {
                logActivity = true;
            } else {
                invalidCommand();
            }
        }

        int intType = DataSource.CONN_NONE;
        ServerDescr serverDescr = null;
        String conn = null;

        // In prompt mode the descriptor starts from just the server name and is filled from the
        // console; otherwise it comes from the repository, and the logging flag applies.
        if (br != null) {
            serverDescr = new ServerDescr(args[1]);
            promptForParams(serverDescr, br);
        } else {
            serverDescr = initFromRepository(args[1], logActivity);
        }

        if (serverDescr == null) {
            noDescriptor(args[1]);
        }

        // Any failure to resolve the host exits with 103 before allAddrs is used.
        InetAddress allAddrs[] = null;
        try {
            allAddrs = InetAddress.getAllByName(serverDescr.getHostName());
        } catch (Throwable t) {
            noIPaddress(serverDescr);
        }
        String hostAddr = null;
        // Take the last address of the host; once the loopback address
        // is met it is kept.
        if (allAddrs.length > 0) {
            for (int i = 0; i < allAddrs.length; i++) {
                if (hostAddr == null || !hostAddr.equals(LOOPBACK)) {
                    hostAddr = allAddrs[i].getHostAddress();
                }
            }
        } else {
            noIPaddress(serverDescr); // this should never happen
        }

        // savedHost keeps the original name for the summary printed later, because the
        // descriptor's host is replaced by the address. The comparison uses the lower-cased name,
        // so a host already given as that literal address is left alone with no message.
        String savedHost = serverDescr.getHostName();
        if (!savedHost.toLowerCase().equals(hostAddr)) {
            System.out.println("Hostname: " + serverDescr.getHostName() +
                    " will be replaced by IP address: " + hostAddr);
            serverDescr.setHostName(hostAddr);
        }

        if (serverDescr.getHostName().equals(LOOPBACK)) {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.startsWith("windows")) {
                intType = DataSource.CONN_LOCAL_WINDOWS; // local Windows
            } else if (osName.startsWith("as400")) {
                intType = DataSource.CONN_LOCAL_AS400; // AS/400
            } else {
                intType = DataSource.CONN_LOCAL; // local Unix
            }
            // If loopback address or "localhost", we
            // will make connection gracefully
            conn = Integer.toString(intType);
        } else {
            // For a remote host, prompt mode reads a protocol number typed by the user; otherwise
            // the protocol stored in the descriptor is used. Either way it becomes a string, so
            // both paths share the parse below.
            if (br != null) {
                System.out.println("Connection protocol - enter: ");
                System.out.println("0 for LOCAL_Unix - local Unix or Linux system, ");
                System.out.println("6 for LOCAL_Windows - local Windows system, ");
                System.out.println("4 for REXEC - Remote Exec protocol, ");
                System.out.println("3 for RSH - Remote Shell protocol, ");
                System.out.println("2 for SSH - Secure Schell protocol, ");
                System.out.println("1 for Windows - SMB/CIFS protocol.");
                try {
                    conn = br.readLine().trim();
                } catch (IOException ioe) {
                    invalidDataInput();
                }
            } else {
                conn = Integer.toString(serverDescr.getProtocol());
            }
        }

        // 9 marks an invalid connection protocol
        try {
            // Text that is not an integer, or an integer that is not one of the recognised
            // connection constants, becomes CONN_UNSUPPORTED and exits with 102.
            intType = Integer.parseInt(conn);
        } catch (java.lang.NumberFormatException nfe) {
            intType = DataSource.CONN_UNSUPPORTED;
        }
        if (intType != DataSource.CONN_UNSUPPORTED &&
                intType != DataSource.CONN_LOCAL_AS400 &&
                intType != DataSource.CONN_LOCAL &&
                intType != DataSource.CONN_LOCAL_WINDOWS &&
                intType != DataSource.CONN_REXEC &&
                intType != DataSource.CONN_RSH &&
                intType != DataSource.CONN_SSH &&
                intType != DataSource.CONN_WINDOWS) {

            intType = DataSource.CONN_UNSUPPORTED;
        }
        if (intType == DataSource.CONN_UNSUPPORTED) {
            invalidDataInput();
        }
        // The checked protocol is stored back, so open and later calls use the value shown in the
        // summary.
        serverDescr.setProtocol(intType);

        System.out.println("Initializing descriptor for CS server: " + serverDescr.getCSName());
        System.out.println(" on host: " + savedHost + " IP Addr: " + serverDescr.getHostName());
        System.out.println(" using console command protocol: " +
                DataSource.getConsoleProtocolText(intType));
        System.out.println(" for command: " + consoleCommand);
        System.out.println(" using: " + serverDescr.getJavaHome() + " as JAVA_HOME");
        System.out.println(" using: " + serverDescr.getCSHome() + " as CUBINGSERVICES_HOME");
        System.out.println(" RunAsUser: " + serverDescr.getRunAsUser());

        // Only start and start_log ask open to prepare for a new instance; stop, force and check
        // open it with false.
        int rc = serverDescr.open(consoleCommand.equals(START) || consoleCommand.equals(START_LOG));
        // pid stays -1 unless a running instance is found or a start reports one.
        int pid = -1;
        // This stamp check runs before rc from open is examined. A newly created stamp means no
        // previous instance is recorded; an existing stamp is checked silently for a live PID.
        if (consoleCommand.equals(START) || consoleCommand.equals(START_LOG)) {
            if (serverDescr.isStampCreated()) {
                System.out.println("New CS server stamp file: " + serverDescr.getCSHome() +
                        serverDescr.getSeparator() + "." + serverDescr.getCSName() +
                        " created on host: " + serverDescr.getHostName());
            } else {
                pid = getServerPID(serverDescr, true);
                if (pid != -1 && (consoleCommand.equals(START) || consoleCommand.equals(START_LOG))) {
                    System.out.println("Existing CS server stamp file: " + serverDescr.getCSHome() +
                            serverDescr.getSeparator() + "." + serverDescr.getCSName() +
                            " is in use on host: " + serverDescr.getHostName());
                    System.out.println("CS server is already running.");
                    System.out.println("No new instance will be created.");
                    // A live PID behind an existing stamp stops a start with 104 before start is
                    // called; a stamp with no live PID is reused.
                    System.exit(ALREADY_STARTED);
                } else {
                    System.out.println("Existing CS server stamp file: " + serverDescr.getCSHome() +
                            serverDescr.getSeparator() + "." + serverDescr.getCSName() +
                            " is used on host: " + serverDescr.getHostName());
                }
            }
        }
        // Only an OK open leads to command dispatch; every other code maps to its error exit in
        // the final else-if chain.
        if (rc == ServerDescr.OK) {
            if (consoleCommand.equals(START) || consoleCommand.equals(START_LOG)) {

                System.out.println("Starting CS server: " + serverDescr.getCSName() +
                        " on host: " + serverDescr.getHostName());
                // Each non-OK start result exits through its own message. On OK the tool waits for
                // a PID, but a missing PID is only reported and does not change the exit code.
                rc = serverDescr.start();
                if (rc == ServerDescr.OK) {
                    // PID may not be returned at once, we will repeat our inquiries for about
                    // 30 seconds trying to get PID.
                    // It may be that this particular remote host is just too busy.
                    pid = waitForPid(serverDescr);
                    if (pid != -1) {
                        System.out.println("CS server has started with PID: " + pid);
                    } else {
                        System.out.println("CS server PID was not returned, " +
                                "host may be overloaded or " +
                                " server was not able to start.");
                    }
                } else if (rc == ServerDescr.NOT_CONNECTED) {
                    notConnected(serverDescr);
                } else if (rc == ServerDescr.INTERNAL_ERROR) {
                    internalError(serverDescr);
                } else if (rc == ServerDescr.FILE_OPEN_ERROR) {
                    fileOpenError(serverDescr);
                } else if (rc == ServerDescr.NOT_AUTHORIZED) {
                    notAuthorized(serverDescr);
                } else {
                    assert (false);
                    System.exit(8);
                }
                // The readiness wait runs only after an OK start, since the other start results
                // have already exited, and only when a known WAIT4 suffix was given.
                if (!wait4.equals(NONE)) {
                    // caller asked us to zzzz....Zzzzzzzzz
                    if (wait4to <= 0) {
                        wait4to = 1; // one second if they want us to wait
                    }
                    DataSource ds = serverDescr.getDataSource();
                    int portStatus = 0;
                    long startTime = System.currentTimeMillis();
                    // Example: wait4to 30 gives a deadline 30000 ms ahead. Each pass sleeps 5
                    // seconds and then asks isPortReady about the wait4 mode, so about six checks
                    // fit before the deadline. A timeout of 0 becomes 1, and because the deadline
                    // is tested before the first sleep, one check still occurs.
                    long goalTime = startTime + (wait4to * 1000);
                    // 1 means the port is ready
                    while (portStatus != ServerDescr.PORT_IS_READY) {
                        // The deadline is tested before sleeping, so the last check can land up to
                        // 5 seconds after the deadline.
                        if (System.currentTimeMillis() < goalTime) {
                            try {
                                Thread currThread = Thread.currentThread();
                                currThread.sleep(5000); // check every 5 seconds
                            } catch (Throwable thr) {
                            }
                            portStatus = ServerDescr.isPortReady(ds, wait4, 1000,
                                    null, false);
                        } else {
                            break;
                        }
                    }
                    // A status that never reached PORT_IS_READY is described on stderr where
                    // known, and the tool exits with 8. Values not listed print only the numeric
                    // code.
                    if (portStatus == ServerDescr.PORT_IS_READY) {
                        System.out.println("CS server is ready.");
                    } else {
                        switch (portStatus) {
                            case ServerDescr.CONNECT_REFUSED:
                                System.err.println(
                                        "Cannot connect to the cube server: connection refused.  " +
                                                "We were able to connect successfully.");
                                break;
                            case ServerDescr.CONNECT_NOT_BOUND:
                                System.err.println(
                                        "Cannot connect to the cube server: not bounded");
                                break;
                            case ServerDescr.NO_REPLY:
                                System.err.println(
                                        "No reply from server");
                                break;
                            case ServerDescr.PORT_FAILURE:
                                System.err.println(
                                        "Cannot connect to the cube server: socket exception");
                                break;
                            case ServerDescr.BAD_REPLY:
                                System.err.println("Bad reply from server");
                                break;
                            default:
                                break;
                        }
                        System.out.println("CS server is not ready, rc:" + portStatus);
                        System.exit(8);
                    }
                }
            } else if (consoleCommand.equals(STOP)) {

                // With errors not ignored, getServerPID exits on every failed check. A -1 here
                // therefore means the check succeeded but the descriptor reported no PID, and that
                // case exits with 8.
                pid = getServerPID(serverDescr, false);
                if (pid == -1) {
                    System.exit(8);
                }
                System.out.println("Shutting down CS server: " + serverDescr.getCSName() +
                        " on host: " + serverDescr.getHostName() + " with PID: " + pid);
                // The false flag asks for the graceful stop; force below passes true.
                rc = serverDescr.stop(pid, false);
                if (rc == ServerDescr.OK) {
                    System.out.println("PID: " + pid + " has been shut down.");
                } else if (rc == ServerDescr.INTERNAL_ERROR) {
                    internalError(serverDescr);
                } else if (rc == ServerDescr.FILE_IO_ERROR) {
                    fileIOError(serverDescr);
                } else {
                    System.out.println("Could not cleanly shut down CS server: unknown error");
                    assert (false);
                    System.exit(8);
                }
            } else if (consoleCommand.equals(FORCE)) {

                // Same PID lookup as stop, then a forced stop. Its handled failure is
                // ADMIN_PORT_ERROR (exit 5) rather than the stamp-file error.
                pid = getServerPID(serverDescr, false);
                if (pid == -1) {
                    System.exit(8);
                }
                System.out.println("Killing CS server: " + serverDescr.getCSName() +
                        " on host: " + serverDescr.getHostName() + " with PID: " + pid);
                rc = serverDescr.stop(pid, true);
                if (rc == ServerDescr.OK) {
                    System.out.println("PID: " + pid + " has been killed.");
                } else if (rc == ServerDescr.INTERNAL_ERROR) {
                    internalError(serverDescr);
                } else if (rc == ServerDescr.ADMIN_PORT_ERROR) {
                    adminPortError(serverDescr);
                } else {
                    System.out.println("Could not kill CS server: unknown error");
                    assert (false);
                    System.exit(8);
                }
            } else if (consoleCommand.equals(CHECK)) {

                // A missing process exits with 7 inside getServerPID, so the not-active message
                // appears only when the check succeeded without a PID.
                pid = getServerPID(serverDescr, false);
                if (pid != -1) {
                    System.out.println("CS server : " + serverDescr.getCSName() +
                            " runs on host: " + serverDescr.getHostName() + " with PID: " + pid);
                } else {
                    System.out.println("CS server : " + serverDescr.getCSName() +
                            " is not active on host: " + serverDescr.getHostName());
                }
            } else {
                invalidCommand(); // this never occurs - invalid commands caught earlier
            }
            // close and exit 0 are reached only when the dispatched command did not exit on an
            // error.
            serverDescr.close();
            System.exit(0);
        } else if (rc == ServerDescr.INTERNAL_ERROR) {
            internalError(serverDescr);
        } else if (rc == ServerDescr.NOT_CONNECTED) {
            notConnected(serverDescr);
        } else if (rc == ServerDescr.NOT_AUTHORIZED) {
            notAuthorized(serverDescr);
        } else if (rc == ServerDescr.FILE_OPEN_ERROR) {
            fileOpenError(serverDescr);
        } else {
            assert (false);
            System.exit(8);
        }
    } //go

} // RXACubeServer

/*
 * Stops the data-set service process as part of shutdown. A static block runs once at class load
 * and builds the stop command: the JVM's own java executable runs the server tool jar with the
 * service name and a stop action. stopCurrentDatasetService runs that command only for an orphan
 * exit, then logs the exit message. It ends the JVM with the exit code for out-of-memory, for
 * critical, or when the stop command fails or times out.
 */
package com.ibm.bi.qs.rest.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

/**
 * Operations for stopping the data-set service.
 */
public class ServiceOperations {

  private final static int WAIT_TILL_EXTERNALL_SHUTDOWN = 60;

  private final static String JAVA_EXE = System.getProperty("java.home") + new StringJoiner(File.separator, File.separator, "").add("bin").add("java").toString();
  private final static String JAR_OPTION = "-jar";
  private final static String WS_SERVER_OPTION = System.getProperty("COG_ROOT") +
      new StringJoiner(File.separator, File.separator, "").add("wlp").add("bin").add("tools").add("ws-server.jar")
          .toString();
  private final static String DSS_NAME = "dataset-service";
  private final static String ACTION = "--stop";

  private final static List<String> ARGS_FOR_STOP_ACTION = new ArrayList<>();

  static {
    String javaExe = JAVA_EXE;
    String osName = System.getProperty("os.name");
    // A null os.name is treated as Windows, so the executable gets the .exe suffix as well.
    if (osName == null || osName.indexOf("indows") != -1) {
      javaExe += ".exe";
    }
    ARGS_FOR_STOP_ACTION.addAll(Arrays.asList(javaExe, JAR_OPTION, WS_SERVER_OPTION,
        DSS_NAME, ACTION));
  }

  /**
   * Constructor to hide
   */
  private ServiceOperations() {

  }

  /**
   * Called during initialization of the ServiceState
   */
  public static void init() {

  }

  public static void stopCurrentDatasetService(final ExitCode exitCode) {

    // These two codes always force a JVM exit; for ORPHAN the exit depends on how the stop command
    // ends, and other codes only log.
    boolean systemExit = exitCode == ExitCode.OUT_OF_MEMORY || exitCode == ExitCode.CRITICAL;

    // ask the server tool to stop the service; force an exit if it does not finish in time
    if (exitCode == ExitCode.ORPHAN) {
      try {
        final ProcessBuilder processBuilder = new ProcessBuilder(ARGS_FOR_STOP_ACTION);
        final Process ps = processBuilder.start();
        // waitFor returns false when the 60 seconds run out, and the stop then counts as failed.
        boolean err = !ps.waitFor(WAIT_TILL_EXTERNALL_SHUTDOWN, TimeUnit.SECONDS);
        if (err || ps.isAlive()) {
          systemExit = true;
        }
      } catch (final Throwable e) {
        systemExit = true;
        ServiceState.logException(e);
      }
    }

    try {
      // Any logging failure is swallowed so that it cannot prevent the exit below.
      ServiceState.logResource(exitCode.getMessage());
    } catch (final Throwable e) {
      //ignore
    }

    if (systemExit) {
      System.exit(exitCode.getCode());
    }
  }

}

/*
 * Tracks the query service's process lifecycle through one shared instance created by a singleton
 * helper. Initialization records the pid, the parent pid and the install directory. It replaces
 * stale stamp files with a fresh one, and creates a running-indicator file in the cubing-services
 * data directory after raising the crash-recovery flag if earlier indicators remain.
 * goToShutdownState enters SHUTDOWN once, removes the files, then hands the exit code to
 * ServiceOperations. The static log helpers reach the loggers through the instance and ignore
 * every failure.
 */
package com.ibm.bi.qs.rest.service;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqebifw.cubingservices.DQServer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;

public final class ServiceState
{
  /**
   * Connects the helper's lifecycle hooks to this class: newInstance builds the object,
   * initializeImpl runs initialize, and releaseImpl runs terminate.
   */
  private static final SingletonHelper<ServiceState> SINGLETON_HELPER = new SingletonHelper<ServiceState>()
  {
    protected ServiceState newInstance()
    {
      return new ServiceState();
    }

    protected void initializeImpl(final ServiceState theInstance)
    {
      theInstance.initialize();
    }

    protected void releaseImpl(final ServiceState theInstance)
    {
      theInstance.terminate();
    }
  };

  public static final String PROP_CUBESERVER_DATA = "cubingservices_data";
  public static final String XQE_RUNNING_INDICATOR_FILENAME = ".xqe_running.";
  public static final String XQE_STAMP_FILENAME = ".xqe.";

  /**
   * The single instance access.
   * 
   * @return the instance
   */
  public static ServiceState getInstance()
  {
    return SINGLETON_HELPER.getInstance();
  }

  /**
   * The single instance access without initialization of the ServiceState.
   * 
   * @return the instance
   */
  public static ServiceState getInstanceNoInit()
  {
    return SINGLETON_HELPER.getInstance(true);
  }

  /**
   * Release the instance.
   */
  public static void releaseInstance()
  {
    SINGLETON_HELPER.releaseInstance();
  }

  /**
   * Volatile, so a status set by one thread, such as SHUTDOWN, is visible to other threads that
   * read it.
   */
  private volatile State status = null;
  /**
   * Both ids stay -1 until initialize runs; the parent id also stays -1 when its property is
   * absent.
   */
  private long pid = -1;
  private long parentProcessID = -1;
  private File xqeStampFile = null;
  private File xqeRunningIndicatorFile = null;
  private boolean pingErrorLogged = false;
  private String installDir;

  private XQELogger exceptionLogger = null;
  private XQELogger resourceLogger = null;

  /**
   * Constructor.
   */
  ServiceState()
  {
    super();
  }

  private void terminate()
  {
    //no resources to release
  }

  private void initialize()
  {
    final String processName = ManagementFactory.getRuntimeMXBean().getName();

    // The runtime MXBean name is usually "pid@host", so the text before '@' is parsed; for
    // example, "4242@node1" gives 4242. pid must be set before the file steps below, because both
    // file names end with it.
    pid = Long.parseLong(processName.split("@")[0]);
    status = State.INIT;

    parentProcessID = getParentProcessID();
    xqeStampFile = createStampFile();
    xqeRunningIndicatorFile = initRunningIndicatorFile();
    installDir = System.getProperty("COG_ROOT");

    exceptionLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    resourceLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR);

    // The call makes sure ServiceOperations is loaded, so its static block builds the stop command
    // during initialization.
    ServiceOperations.init();

  }

  public XQELogger getExceptionLogger()
  {
    return exceptionLogger;
  }

  public XQELogger getResourceLogger()
  {
    return resourceLogger;
  }

  /**
   * @return process pid.
   */
  public long getPid()
  {
    return pid;
  }

  /**
   * @return process parent pid.
   */
  public long getParentPid()
  {
    return parentProcessID;
  }

  /**
   * @return process state.
   */
  public State getStatus()
  {
    return status;
  }

  /**
   * @param aStatus - the status
   */
  public void setStatus(final State aStatus)
  {
    status = aStatus;
  }

  /**
   * @return install directory.
   */
  public String getInstallDir()
  {
    return installDir;
  }

  /**
   * @return file.
   */
  public File getXqeStampFile()
  {
    return xqeStampFile;
  }

  /**
   * @return true if error logged already.
   */
  public boolean isPingErrorLogged()
  {
    return pingErrorLogged;
  }

  /**
   * @param aPingErrorLogged - the boolean value indicates mark ping error logged.
   */
  public void setPingErrorLogged(final boolean aPingErrorLogged)
  {
    pingErrorLogged = aPingErrorLogged;
  }

  private static int getParentProcessID()
  {
    final String parentProcessIDString = System.getProperty("ParentProcessID");

    int processID = -1;

    if (parentProcessIDString != null)
    {
      // For example, the property "812" gives 812; a value that is not a number makes
      // Integer.valueOf throw NumberFormatException.
      processID = Integer.valueOf(parentProcessIDString);
    }

    return processID;
  }

  private File createStampFile()
  {
    final String dataDir = System.getProperty(PROP_CUBESERVER_DATA);
    // Stamps left by earlier processes are deleted first, so only this process's stamp remains;
    // for example, data dir /d and pid 4242 give /d/.xqe.4242.
    removeStampFiles(dataDir);
    final String xqeStampFilename = dataDir + File.separator + XQE_STAMP_FILENAME + String.valueOf(pid);
    final File timestampFile = new File(xqeStampFilename);

    try
    {
      // createNewFile returns false when the file already exists, and that result is not checked.
      timestampFile.createNewFile();
      // deleteOnExit removes the stamp when the JVM terminates normally, even if goToShutdownState
      // never runs.
      timestampFile.deleteOnExit();
    }
    catch (final IOException e)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
              "Can not create xqe stamp file: " + xqeStampFilename);
    }
    return timestampFile;
  }

  private static void removeStampFiles(final String xqeStampDirectoryName)
  {
    final File xqeStampDirectory = new File(xqeStampDirectoryName);
    final File[] xqeFilestamps = xqeStampDirectory.listFiles(new FilenameFilter()
    {
      public boolean accept(final File file, final String name)
      {
        return name.startsWith(XQE_STAMP_FILENAME);
      }
    });

    // listFiles returns null when the path is not a readable directory, and that aborts
    // initialization.
    if (xqeFilestamps == null)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
              "Invalid or inaccessible directory: " + xqeStampDirectoryName);
    }

    for (final File xqeFilestamp : xqeFilestamps)
    {
      xqeFilestamp.delete();
    }
  }

  private File initRunningIndicatorFile()
  {
    final String dataDir = System.getProperty(PROP_CUBESERVER_DATA);
    final File xqeRunningIndicatorDirectory = new File(dataDir);

    final File[] xqeRunningIndicators = xqeRunningIndicatorDirectory.listFiles(new FilenameFilter()
    {
      public boolean accept(final File file, final String name)
      {
        return name.startsWith(XQE_RUNNING_INDICATOR_FILENAME);
      }
    });

    if (xqeRunningIndicators == null)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
              "Invalid or inaccessible directory: " + dataDir);
    }

    // If we find any of these we know cubingservices is recovering from a crash.
    for (final File xqeRunningIndicator : xqeRunningIndicators)
    {
      // Each old indicator is deleted once the flag is set, so a later start does not see it
      // again.
      DQServer.setRecoveringFromCrash(true);
      xqeRunningIndicator.delete();
    }

    final String xqeRunningIndicatorFilename = dataDir + File.separator + XQE_RUNNING_INDICATOR_FILENAME
            + String.valueOf(pid);
    final File runningIndicatorFile = new File(xqeRunningIndicatorFilename);

    try
    {
      // Unlike the stamp, this file gets no deleteOnExit, so it survives any exit that is not
      // NORMAL and signals a crash to the next start.
      runningIndicatorFile.createNewFile();
    }
    catch (final IOException e)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
              "Can not create xqe running indicator file: " + xqeRunningIndicatorFilename);
    }

    return runningIndicatorFile;
  }

  public void goToShutdownState(final ExitCode exitCode)
  {
    // A second call does nothing, even with a different exit code.
    if (status == State.SHUTDOWN)
    {
      return;
    }

    status = State.SHUTDOWN;

    try
    {
      if (xqeStampFile != null)
      {
        xqeStampFile.delete();
      }
      xqeStampFile = null;

      // Only a NORMAL exit removes the indicator; any other code leaves it in place.
      if (exitCode == ExitCode.NORMAL)
      {
        if (xqeRunningIndicatorFile != null)
        {
          xqeRunningIndicatorFile.delete();
        }
        xqeRunningIndicatorFile = null;
      }
    }
    catch (final Throwable t)
    {
      logException(t);
    }

    // Runs even when the file cleanup above throws.
    ServiceOperations.stopCurrentDatasetService(exitCode);
  }

  public static void logException(final Throwable t)
  {
    try
    {
      // Any exception from fetching the instance or from logging is ignored, including a null
      // logger before initialize has run.
      ServiceState.getInstance().getExceptionLogger().log(t);
    }
    catch (final Throwable e)
    {
      //ignore
    }
  }

  public static void logResource(final String message)
  {
    try
    {
      ServiceState.getInstance().getResourceLogger().log(message);
    }
    catch (final Throwable e)
    {
      //ignore
    }
  }

}

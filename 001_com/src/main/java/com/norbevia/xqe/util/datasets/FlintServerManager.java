package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.primitive.HashSetLong;
import com.ibm.ba.flint.client.FlintClientPool;
import com.ibm.ba.flint.launcher.JavaProcessLauncher;
import com.ibm.ba.flint.launcher.Launcher;
import com.ibm.ba.flint.launcher.LauncherListener;
import com.ibm.ba.flint.launcher.SslParams;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.api.CAMKeyPair;
import com.ibm.bi.platform.commons.crypto.internal.session.JavaKeyStoreSession;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A singleton class for managing the lifecycle of a spawned Flint Server instance.
 *
 */
public class FlintServerManager implements IFlintServerManager
{

    /**
     * An enumeration of possible Flint Server states.  The INIT state indicates
     * that the process has been launched but has not yet started and is up.
     * The RUNNING state is the ideal state indicating that the process has been launched and is ready to accept jobs
     * The DOWN state indicates that the Flint Server process is either not launched yet or
     * it just crashed and needs to be re-initialized.
     *
     */
    public enum FlintServerState
    {
        INIT("init"),
        RUNNING("running"),
        DOWN("down");

        private String state;

        FlintServerState(String theState)
        {
            this.state = theState;
        }

        public String getStateValue()
        {
            return this.state;
        }

    }


    /**
     * A private class implementing the {@link LauncherListener} interface thus providing event
     * handling functionality for events related to Flint Server status.  For example, a listener
     * is responsible for reporting flint process console messages to the XQE log and enlist events
     * upon which the current status of the flint process (RUNNING etc) is impacted.
     *
     */
    private class FlintServerListener implements LauncherListener
    {

        @Override
        public void onServerStarted(Launcher launcher)
        {
            LOGGER.log("Listener: Flint Server started successfully!");
        }

        @Override
        public void onServerConnectionUp(Launcher launcher)
        {
            LOGGER.log("Listener: Flint Server onServerConnectionUp event.");
            // Timestamps from these events are the only input the running thread uses to decide
            // whether the server is healthy.
            lastReportedHealthyTS = Instant.now();
        }

        @Override
        public void onServerConnectionDown(Launcher launcher)
        {
            LOGGER.log("Listener: Flint Server onServerConnectionDown event.");
            lastReportedUnhealthyTS = Instant.now();
        }

        @Override
        public void onServerConsoleOut(Launcher launcher, String line)
        {
            LOGGER.log(LogLevel.TRACE, line);
        }

        @Override
        public void onServerTerminated(Launcher launcher, int exitValue)
        {
            // Any exit value other than the normal or out-of-memory codes is recorded as UNKNOWN.
            if(FlintProcessExitCode.NORMAL.getExitCode() == exitValue)
            {
                exitCode = FlintProcessExitCode.NORMAL;
            }
            else if(FlintProcessExitCode.OOM.getExitCode() == exitValue)
            {
                exitCode = FlintProcessExitCode.OOM;
            }
            else
            {
                exitCode = FlintProcessExitCode.UNKNOWN;
            }

            LOGGER.log("Listener: Flint Server terminated with exit value: " + exitValue);

            // Termination counts as an unhealthy report, so the running thread restarts the server
            // once the down interval has passed.
            lastReportedUnhealthyTS = Instant.now();
        }
    }


    /**
     * A private class used for spawning the Flint Server JVM process.  Following its creation,
     * one would need to invoke method start() thus setting it into a runnable state.  A call
     * to the run() method of this thread triggers an attempt for launching the Flint Server process.
     *
     */
    private class FlintServerStartupThread extends Thread
    {

        public static final String FLINT_SERVER_FAILED_TO_START_FORMATTER = "Failed to start Flint Server for the %d time.";
        public static final String FLINT_SERVER_INIT_TIMEOUT_FORMATTER = "Initialization phase took %.2f secs, while init interval is set to %.2f secs.";

        private final long oneSecondToNanos = TimeUnit.SECONDS.toNanos(1L);

        FlintServerStartupThread()
        {
            this.setDaemon(true);
            this.setName("FlintServerManager.FlintServerStartupThread");
        }

        /**
         * Both paths are made absolute and normalized first, because relativize only works between
         * paths of the same kind.
         */
        private Path relativizePath(Path target, Path base)
        {
            return (base.toAbsolutePath().normalize()).relativize(target.toAbsolutePath().normalize());
        }

        private SslParams buildSSLParameters() throws CAMCryptoException, com.norbevia.accman.jcam.crypto.CAMCryptoException
        {

            // A fresh random password is generated for every keystore, so a keystore from an
            // earlier launch cannot be opened with the new parameters.
            String jksPassword = JCAMCrypto.createPassword(); 

            JavaKeyStoreSession jksSession = JCAMCrypto.createJavaKeyStoreSession();
            jksSession.createKeystoreWithKeyAndSelfSignedCert(flintServerMgrCnfg.getFlintJKSKeystorePath(), jksPassword);

            return SslParams.newBuilder()
                            .setProtocol(flintServerMgrCnfg.getSSLProtocol())
                            .setAllowedCiphers(flintServerMgrCnfg.getSupportedCiphers())
                            .setKeyStorePath(flintServerMgrCnfg.getFlintJKSKeystorePath())
                            .setKeyStorePassword(jksPassword)
                            .setTrustStorePath(flintServerMgrCnfg.getFlintJKSKeystorePath())
                            .setTrustStorePassword(jksPassword)
                            .setRequiresClientAuth(true).build();
        }

        private JavaProcessLauncher.Builder createFlintLauncherBuilder() throws CAMCryptoException, NoSuchAlgorithmException, com.norbevia.accman.jcam.crypto.CAMCryptoException
        {
            JavaProcessLauncher.Builder builder = new JavaProcessLauncher.Builder(FlintServerManagerConfig.FLINTJAR_FILEPATH);

            builder.addExtraClasspath(FlintServerManagerConfig.FLINT_CLASSPATH_LIBS)
                   .setBindHost(flintServerMgrCnfg.getHost())
                   .setMinHeapMB(flintServerMgrCnfg.getMinHeapSize())
                   .setMaxHeapMB(flintServerMgrCnfg.getMaxHeapSize())
                   .setMaxDirectMB(flintServerMgrCnfg.getMaxDirectSize())
                   .setMinWorkers(flintServerMgrCnfg.getMinThriftWorkers())
                   .setMaxWorkers(flintServerMgrCnfg.getMaxThriftWorkers())
                   .setKeepAliveByStdIn(true)
                   .setLoggingOverStdOut(true)
                   .setUserTimezone("UTC")
                   .setScratchDir(flintServerMgrCnfg.getScratchDir())
                   .setWarehouseDir(flintServerMgrCnfg.getWarehouseDir())
                   .setBuffersDir(flintServerMgrCnfg.getBuffersDir())
                   .setResultCacheDir(flintServerMgrCnfg.getResultCacheDir());

            String installDir = System.getProperty("install.dir");
            if(null == installDir)
            {
                // some trace here but not really a showstopper
                LOGGER.log(LogLevel.CRITICAL, INSTALL_DIR_PROPERTY_NOT_INIT_MSG);
            }

            LOGGER.log(LogLevel.INFO, String.format(INSTALL_DIR_PROPERTY_VALUE_FORMATTER, installDir));

            // The property is passed on when it is set; a missing value is only logged, not
            // treated as a failure.
            if(null != installDir)
            {
                builder.addExtraSysProp("install.dir", installDir);
            }

            String tempDir = System.getProperty("org.xerial.snappy.tempdir");
            if(null == tempDir)
            {
                // some trace here
                LOGGER.log(LogLevel.WARN, SNAPPY_TEMPDIR_PROPERTY_NOT_INIT_MSG);
            }
            else
            {
                builder.addExtraSysProp("org.xerial.snappy.tempdir", tempDir);
            }

            // A value of -1 means the thread count is left to the launcher's default.
            if(-1 != flintServerMgrCnfg.getSparkThreads())
            {
                builder.setNumSparkThreads(flintServerMgrCnfg.getSparkThreads());
            }

            builder.addJavaAgent(FlintServerManagerConfig.ASPECTJWEAVER_PATH);

            // Port 0 means no fixed port: the server picks an ephemeral one and writes it to the
            // configured file, from which the bound port is later read.
            if(flintServerMgrCnfg.getPort() != 0)
            {
                builder.setBindPort(flintServerMgrCnfg.getPort());
            }
            else
            {
                // route the port to a file in case flint is obtaining one in an ephemeral
                // port manner.
                builder.setEphemeralBindPort(flintServerMgrCnfg.getFlintEphemeralPortFilePath());
            }

            if(flintServerMgrCnfg.useEncryptionForTempFiles())
            {
                // Only the algorithm name before the first slash is passed, so "AES/CTR/NoPadding"
                // becomes "AES".
                builder.setSparkIOEncryption(true, flintServerMgrCnfg.getKeySizeLengthForTempFilesEncryption(), StringUtils.substringBefore("AES/CTR/NoPadding", "/"));
                builder.setResultCacheEncrypted(true);
            }

            if(flintServerMgrCnfg.useSSLMutualAuthentication())
            {
                // The same parameters are used for server and client, and the keystore doubles as
                // the truststore, so both ends trust the one self-signed certificate created for
                // this launch.
                sslParams = buildSSLParameters();
                builder.setServerSslParams(sslParams);
                builder.setClientSslParams(sslParams);
                builder.setSparkHttps(true);
                // A separate random secret is generated for Spark authentication, distinct from
                // the keystore password.
                builder.setSparkAuthenticate(true, JCAMCrypto.createPassword());
                builder.setSparkSasl(true);
            }

            String configDir = FlintServerManagerConfig.CONFIG.getConfigDirectory();

            // setup the app conf file if any.
            String appConfFilePath = configDir + File.separator + "flint-app.properties";
            File appConfFile = new File(appConfFilePath);
            if(appConfFile.exists())
            {
                builder.addAppConfFile(appConfFile.getAbsolutePath());
                LOGGER.log(String.format(FOUND_PATH_FORMATTER, appConfFile));
            }
            else
            {
                LOGGER.log(LogLevel.WARN, String.format(PATH_NOT_FOUND_FORMATTER, appConfFile));
            }

            // setup the logging conf file if any
            String logConfFilePath = configDir + File.separator + "flint-logging.xml";
            File logConfFile = new File(logConfFilePath);
            if(logConfFile.exists())
            {
                builder.setLog4jConfFile(logConfFile.getAbsolutePath());
                LOGGER.log(String.format(FOUND_PATH_FORMATTER, logConfFile));
            }
            else
            {
                LOGGER.log(LogLevel.WARN, String.format(PATH_NOT_FOUND_FORMATTER, logConfFile));
                // The XML logging config takes precedence; the properties file is only tried when
                // the XML file is absent.
                logConfFilePath = configDir + File.separator + "flint-logging.properties";
                logConfFile = new File(logConfFilePath);
                if(logConfFile.exists())
                {
                    builder.setLog4jConfFile(logConfFile.getAbsolutePath());
                    LOGGER.log(String.format(FOUND_PATH_FORMATTER, logConfFile));
                }
                else
                {
                    LOGGER.log(LogLevel.WARN, String.format(PATH_NOT_FOUND_FORMATTER, logConfFile));
                }
            }

            if(flintServerMgrCnfg.isMetricsEnabled())
            {
                // setup metrics conf file if any.
                String metricsConfFilePath = configDir + File.separator + "flint-metrics.properties";
                File metricsConfFile = new File(metricsConfFilePath);
                if(metricsConfFile.exists())
                {
                    builder.setMetricsConfFile(metricsConfFile.getAbsolutePath());
                    LOGGER.log(String.format(FOUND_PATH_FORMATTER, metricsConfFile));
                }
                else
                {
                    LOGGER.log(LogLevel.WARN, String.format(PATH_NOT_FOUND_FORMATTER, metricsConfFile));
                }

                // setup prometheus agent if needed
                if(flintServerMgrCnfg.isJmxPrometheusEnabled())
                {
                    int jmxPrometheusPort = flintServerMgrCnfg.getJmxPrometheusPort();

                    String jmxPrometheusFilePath = configDir + File.separator + "flint-jmx-prometheus.yaml";
                    // The config path is made relative to the current working directory, so for
                    // example a working directory of /opt/app and a config at
                    // /opt/app/configuration/flint-jmx-prometheus.yaml gives
                    // configuration/flint-jmx-prometheus.yaml in the agent argument.
                    jmxPrometheusFilePath = relativizePath(Paths.get(jmxPrometheusFilePath), Paths.get(".")).toString();
                    builder.addJavaAgent(FlintServerManagerConfig.JMX_PROMETHEUS_JAVAAGENT_PATH + "=" + jmxPrometheusPort + ":" + jmxPrometheusFilePath);
                }
            }

            String verboseGCLogPath = null;
            // The vendor string selects between two verbose GC log syntaxes; the IBM form carries
            // file count and interval in the path itself, the other uses %t and %p placeholders
            // for time and process id.
            boolean isVendorIBM = System.getProperty("java.vendor").contains("IBM");
            if(isVendorIBM)
            {
                // IBM JVM verbose GC log format:
                //
                // -Xverbosegclog:prefix_%Y%m%d.%H%M%S.%pid.log,<cycles>,<interval>
                //
                // here one file with one cycle and an interval of 1000 iterations.
                verboseGCLogPath = Paths.get(FlintServerManagerConfig.CONFIG.getXqeLogsDirectory(), "flint_verbosegc_%Y%m%d.%H%M%S.%pid.log,1,1000").toString();
            }
            else
            {
                verboseGCLogPath = Paths.get(FlintServerManagerConfig.CONFIG.getXqeLogsDirectory(), "flint_verbosegc_%t.%p.log").toString();
            }
            builder.setVerboseGC(isVendorIBM, verboseGCLogPath);

            // add any extra java options.
            if(!flintServerMgrCnfg.getExtraJavaOptions().isEmpty())
            {
                builder.addExtraJavaOpts(flintServerMgrCnfg.getExtraJavaOptions());
            }

            // add any extra --conf options
            if(!flintServerMgrCnfg.getExtraFlintConf().isEmpty())
            {
                // Each entry is sent to the process over standard input rather than on the command
                // line.
                for(Map.Entry<String,String> e : flintServerMgrCnfg.getExtraFlintConf().entrySet())
                {
                    builder.addAppConfStdIn(e.getKey(), e.getValue());
                }
            }

            return builder;
        }

        private void cleanupFlintServerTempDirectories()
        {
            LOGGER.log("Cleaning Flint temp directories.");

            File buffersDirF = new File(flintServerMgrCnfg.getBuffersDirAsPlainPath());
            File scratchDirF = new File(flintServerMgrCnfg.getScratchDir());

            // Deletion is quiet: a directory that cannot be removed is left in place without
            // failing the startup attempt.
            if(buffersDirF.exists() && buffersDirF.isDirectory())
            {
                FileUtils.deleteQuietly(buffersDirF);
            }

            if(scratchDirF.exists() && scratchDirF.isDirectory())
            {
                FileUtils.deleteQuietly(scratchDirF);
            }
        }

        @Override
        public void run()
        {
            // Only one startup loop runs at a time; a second thread started while this flag is set
            // returns at once without launching anything, so concurrent callers of
            // startFlintServer or the running thread's restart never spawn two processes.
            if(isStartupThreadAlreadyRunning.compareAndSet(false, true))
            {
                int currentAttempt = 0;
                // the loop exits either when the flint process has been
                // spawned successfully or when a max number of attempts have been reached.
                while(FlintServerState.RUNNING != flintServerState && currentAttempt < flintServerMgrCnfg.getRetryAttempts())
                {
                    // cleanup previous flint temp directories.
                    cleanupFlintServerTempDirectories();

                    currentAttempt++;
                    try
                    {
                        // A new launcher, and with mutual authentication a new keystore and
                        // password, is built on each attempt rather than reused across retries.
                        flintServerLauncher = createFlintLauncherBuilder().build();

                        // The listener must be attached before launch so that console output and
                        // connection events from the very start of the process are captured.
                        flintServerLauncher.addListener(flintServerListener);

                        LOGGER.log("Flint Server Launcher created successfully with the following command line arguments: " + flintServerLauncher.getCommandArgs().toString());
                        LOGGER.log(String.format("Starting Flint Server for the %d time", currentAttempt));

                        flintServerLauncher.launch();                 // actually launch the flint process.

                        // INIT is set only after launch returns, so stopFlintServer called from
                        // the failure paths below forcefully shuts down a process that is still
                        // starting.
                        flintServerState = FlintServerState.INIT;

                        long startTime = System.nanoTime();
                        // Blocks for at most the configured init interval; a false return means
                        // the server never reached the serving state in time.
                        if(flintServerLauncher.waitForServing(flintServerMgrCnfg.getInitInterval().toMillis()))
                        {
                            // RUNNING must be set before the monitoring thread starts, because
                            // that thread's loop exits immediately if it sees any other state.
                            flintServerState = FlintServerState.RUNNING;

                            Thread t = new FlintServerRunningThread();
                            t.start();        // moves the thread in a on-line state ready for execution.
                        }
                        else
                        {
                            long failedInitTime = System.nanoTime() + oneSecondToNanos;

                            String initFailureMsg = String.format(FLINT_SERVER_FAILED_TO_START_FORMATTER, currentAttempt);
                            String initTimeoutMsg = String.format(FLINT_SERVER_INIT_TIMEOUT_FORMATTER,
                                                                  (failedInitTime - startTime) * 1.0 / oneSecondToNanos,
                                                                  flintServerMgrCnfg.getInitInterval().toNanos() * 1.0 / oneSecondToNanos);

                            LOGGER.log(LogLevel.WARN, initFailureMsg + System.lineSeparator() + initTimeoutMsg);

                            // Stops the half-started process and sets DOWN so the loop can try
                            // again with a fresh launcher.
                            stopFlintServer();
                        }
                    }
                    catch(Exception e)
                    {
                        LOGGER.log(LogLevel.WARN, String.format(FLINT_SERVER_FAILED_TO_START_FORMATTER, currentAttempt), e);

                        // Any exception, including keystore or launcher build failures, counts as
                        // one used attempt; with zero configured retry attempts the loop body
                        // never runs.
                        stopFlintServer();
                    }
                }

                if(FlintServerState.RUNNING != flintServerState)
                {
                    LOGGER.log(LogLevel.ERROR, String.format("Reached max number of attempts (%d) trying to start Flint Server. Giving up now...", currentAttempt));
                    if(null != flintServerLauncher)
                    {
                        LOGGER.log(LogLevel.ERROR, "The constructed command line arguments were: " + flintServerLauncher.getCommandArgs().toString());
                    }
                }

                // Cleared only after the loop ends, so a restart request arriving while attempts
                // are still in progress is dropped rather than queued.
                isStartupThreadAlreadyRunning.set(false);
            }
        }
    }


    /**
     * A private class used for checking the health status of the Flint Server instance and trigger
     * recovery methods when appropriate.  An instance of this thread does transition the state of flint
     * between the RUNNING and DOWN states.  INIT state is responsibility of {@link FlintServerStartupThread}.
     *
     */
    private class FlintServerRunningThread extends Thread
    {
        FlintServerRunningThread()
        {
            this.setDaemon(true);
            this.setName("FlintServerManager.FlintServerRunningThread");
        }

        @Override
        public void run()
        {
            // take a snapshot of the last flintConf.properties file has been loaded.
            Instant lastKnownConfLoadTime = flintServerMgrCnfg.getLastLoadTime();

            boolean needsRestart = false;
            boolean configChanged = false;

            // The loop runs only while RUNNING; each branch that calls stopFlintServer sets DOWN,
            // so the following continue ends the loop.
            while(FlintServerState.RUNNING == flintServerState)
            {
                try
                {
                    // go to sleep and run some checks every second
                    sleep(RUNNING_THREAD_SLEEP_MILLIS);

                    // get current time
                    Instant now = Instant.now();

                    // first check the last time flint process has reported unhealthy status.
                    if(lastReportedUnhealthyTS.isAfter(lastReportedHealthyTS) &&
                       now.isAfter(lastReportedUnhealthyTS.plus(flintServerMgrCnfg.getDownInterval())))
                    {
                        LOGGER.log(LogLevel.ERROR, "Flint Server has been reported to be unhealthy for more time than the specified DownInterval. Time to restart it.");

                        // time to stop the flint process.
                        stopFlintServer();

                        // The restart itself happens after the loop, so the stop above finishes
                        // before a new startup thread is created.
                        needsRestart = true;

                        // we are done here, exit this loop.
                        continue;
                    }

                    if(FlintServerManagerConfig.FlintServerLoadingPolicy.LAZY == flintServerMgrCnfg.getFlintServerLoadingPolicy())
                    {
                        // if lazy loading is specified and the inactive interval specified is ZERO (disabled)
                        // let's not care about the inactive interval.
                        if(!flintServerMgrCnfg.getInactiveInterval().isZero() &&
                           lastReportedHealthyTS.isAfter(lastReportedUnhealthyTS) &&
                           now.isAfter(lastActiveRequestTS.plus(flintServerMgrCnfg.getInactiveInterval())))
                        {
                            // check last time flint was considered active.
                            LOGGER.log(LogLevel.WARN, "Flint Server is inactive for a time duration which is bigger than the specified InactiveInterval. Time to shut it down.");

                            // notice that we are not modifying the needsRestart flag, as we were intentionally
                            // shutdown flint.
                            stopFlintServer();

                            // we are done here, exit this loop
                            continue;
                        }
                    }

                    // has the flint config file changed? If yes restart flint server
                    if(flintServerMgrCnfg.isRestartOnConfChangeEnabled() &&
                       flintServerMgrCnfg.getLastLoadTime().isAfter(lastKnownConfLoadTime))
                    {

                        LOGGER.log(LogLevel.WARN, "Flint Server has been reconfigured. Time to restart it.");

                        // restart flint server.
                        lastKnownConfLoadTime = flintServerMgrCnfg.getLastLoadTime();

                        // A config change forces the restart below even after release has cleared
                        // canBeRestarted.
                        configChanged = true;
                        needsRestart = true;
                        stopFlintServer();
                    }

                }
                catch(InterruptedException ie)
                {
                    LOGGER.log(LogLevel.WARN, String.format(THREAD_INTERRUPTED_FORMATTER_MSG, this.getName()), ie);
                    // An interrupt ends monitoring while the state may still be RUNNING, and no
                    // restart is scheduled in that case unless a flag was already set.
                    break;
                }
            }

            // it means that for some reason we are not monitoring the flint process.  This forces restart.
            if(needsRestart && (configChanged || canBeRestarted))
            {
                Thread t = new FlintServerStartupThread();
                t.start();  // move in running state.
            }
        }
    }

    private static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "FlintManager", LogLevel.INFO);

    private static final String FOUND_PATH_FORMATTER = "Found Path: \"%s\"";
    private static final String PATH_NOT_FOUND_FORMATTER = "Path \"%s\" not found!";
    private static final String INSTALL_DIR_PROPERTY_NOT_INIT_MSG = "System property -Dinstall.dir has not been initialized.";
    private static final String SNAPPY_TEMPDIR_PROPERTY_NOT_INIT_MSG = "System property -Dorg.xerial.snappy.tempdir has not been initialized.";
    private static final String INSTALL_DIR_PROPERTY_VALUE_FORMATTER = "The -Dinstall.dir system property is set to: %s.";
    public static final String FLINT_CONNECTION_STR_FORMATTER = ";LOCAL;FLINT;URL=thrift://%s:%d";
    private static final String FLINT_SERVER_NOT_RUNNING_MSG = "Flint Server is not running.";
    private static final String FLINT_SERVER_MANAGER_NOT_INIT_MSG = "Flint  Server Manager has not been initialized properly.";
    private static final String THREAD_INTERRUPTED_FORMATTER_MSG = "Thread {%s} is interrupted.";
    private static final String MD_CONNECTIONS_NOT_PROMOTED_MSG = "Metadata connections not promoted due to Flint Server not running: %d.";

    private static final long RUNNING_THREAD_SLEEP_MILLIS = 1000L;

    private volatile FlintServerManagerConfig flintServerMgrCnfg;
    private final FlintServerListener flintServerListener;
    private volatile CAMKeyPair camKeyPair;
    private volatile SslParams sslParams;

    private volatile JavaProcessLauncher flintServerLauncher = null;  // the laucher corresponding to the spawned Flint Server

    private volatile FlintServerState flintServerState = null;

    // Flint Process Health monitoring variables
    private volatile Instant lastReportedUnhealthyTS = Instant.EPOCH;     // the last time reporting unhealthy status
    private volatile Instant lastReportedHealthyTS = Instant.EPOCH;       // the last time reporting healthy status
    private volatile Instant lastActiveRequestTS = Instant.EPOCH;      // the last time a connect request was made.

    /**
     * Starts as NORMAL before any process has exited, so callers see NORMAL until a termination
     * event arrives.
     */
    private volatile FlintProcessExitCode exitCode = FlintProcessExitCode.NORMAL;

    // this AtomicBoolean is responsible for monitoring if the startup thread is running or not.
    // spawns at most ONE Flint Startup (re)incarnation thread at any given time in an attempt
    // to launch a new Flint process.  This is also done in order to always have at most one thread
    // trying to launch a new Flint process, in case various Flint Servers are launched and keep crashing.
    private AtomicBoolean isStartupThreadAlreadyRunning = new AtomicBoolean(false);

    // variables related to the lifecycle of the FlintServerManager class
    private volatile boolean canBeRestarted;

    /**
     * Released once in initialize, after the config is loaded; getConfig waits on it, so no caller
     * sees a null config.
     */
    private final CountDownLatch initLatch = new CountDownLatch(1);
    private final AtomicBoolean isAlreadyInitialized = new AtomicBoolean(false);

    private static final int INIT_LATCH_AWAIT_TIME_SECS = 30;

    // variables related to logging purposes when flint part is not operational.
    private volatile long lastLoggingReportTS = 0L;
    private AtomicLong loggingIDGenerator = new AtomicLong(0L);
    private HashSetLong loggingIDSet = new HashSetLong();
    private ReentrantLock loggingLock = new ReentrantLock();

    /**
     * Five minutes expressed in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long LOGGING_INTERVAL = TimeUnit.MINUTES.toNanos(5L); // five minutes

    public FlintServerManager()
    {
        this.flintServerListener = new FlintServerListener();
        this.canBeRestarted = true;
    }

    /**
     * Checks if the Flint part has been enabled or not.
     *
     * @return true is Flint support is enabled.  False otherwise.
     */
    public boolean isFlintServerEnabled()
    {
        return getConfig().isFlintEnabled();
    }

    @Override
    public FlintServerState getFlintServerState()
    {
        return this.flintServerState;
    }

    @Override
    public String getHostName()
    {
        if(FlintServerState.RUNNING == this.flintServerState)
        {
            return this.flintServerLauncher.getBindHost();
        }
        else
        {
            throw new IllegalStateException(FLINT_SERVER_NOT_RUNNING_MSG);
        }
    }

    @Override
    public int getHostPort()
    {
        if(FlintServerState.RUNNING == this.flintServerState)
        {
            return this.flintServerLauncher.getBindPort();
        }
        else
        {
            throw new IllegalStateException(FLINT_SERVER_NOT_RUNNING_MSG);
        }
    }

    @Override
    public long getUniqueLoggingId()
    {
        return this.loggingIDGenerator.incrementAndGet();
    }

    @Override
    public String constructConnectionString(long loggingID)
    {
        // Recorded before the state check, so even a failed request counts as activity for the
        // lazy idle timeout.
        this.lastActiveRequestTS = Instant.now();

        if(FlintServerState.RUNNING == this.flintServerState)
        {
            purgeLoggingIDSetDueToFlintRecovery();
            return String.format(FLINT_CONNECTION_STR_FORMATTER, this.getHostName(), this.getHostPort());
        }
        else
        {
            // Long.MIN_VALUE means the caller has no logging id, and nothing is recorded for it.
            if(Long.MIN_VALUE != loggingID)
            {
                purgeLoggingIDSetByLoggingInterval(loggingID);
            }
            throw new IllegalStateException(FLINT_SERVER_NOT_RUNNING_MSG);
        }
    }

    /**
     * Executed when Flint is running.  It forces to purge all unique logging IDs
     * if indeed Flint has recovered from a failure.
     */
    private void purgeLoggingIDSetDueToFlintRecovery()
    {
        this.loggingLock.lock();
        try
        {
            // A non-empty set means requests failed while the server was down; the count is logged
            // once and all tracking resets.
            if(this.loggingIDSet.size() > 0)
            {
                LOGGER.log(LogLevel.WARN, String.format(MD_CONNECTIONS_NOT_PROMOTED_MSG, this.loggingIDSet.size()));
                this.loggingIDGenerator.set(0L);
                this.loggingIDSet.clear();
                this.lastLoggingReportTS = System.nanoTime(); // reset last logging report timestamp.
            }
        }
        finally
        {
            this.loggingLock.unlock();
        }
    }

    /**
     * This is method executed when Flint part of XQE is not operational.  It purges all unique logging IDs
     * that were requested for metadata connection during this time interval.
     * @param loggingID the metadata connection making the request.
     */
    private void purgeLoggingIDSetByLoggingInterval(long loggingID)
    {
        this.loggingLock.lock();
        try
        {
            // Repeated requests with the same id are counted once, and a duplicate never triggers
            // a report.
            if(!this.loggingIDSet.contains(loggingID))
            {
                this.loggingIDSet.add(loggingID);

                // lastLoggingReportTS starts at zero, so the first failed request usually reports
                // at once; after that at most one report per five minutes. The ids are then
                // cleared and the generator restarts at zero.
                if(System.nanoTime() - this.lastLoggingReportTS >= LOGGING_INTERVAL)
                {
                    LOGGER.log(LogLevel.WARN, String.format(MD_CONNECTIONS_NOT_PROMOTED_MSG, this.loggingIDSet.size()));
                    this.loggingIDGenerator.set(0L);
                    this.loggingIDSet.clear();
                    this.lastLoggingReportTS = System.nanoTime(); // reset last logging report timestamp.
                }
            }
        }
        finally
        {
            this.loggingLock.unlock();
        }
    }

    @Override
    public String getCAMKeyPairID()
    {
        // Fails with a NullPointerException if no key pair has been assigned.
        return this.camKeyPair.id;
    }

    @Override
    public FlintServerManagerConfig getConfig()
    {
        try
        {
            // Waits up to 30 seconds for initialize; a timeout or interrupt is turned into an
            // IllegalStateException.
            if(this.initLatch.await(INIT_LATCH_AWAIT_TIME_SECS, TimeUnit.SECONDS))
            {
                return this.flintServerMgrCnfg;
            }
            else
            {
                throw new IllegalStateException(FLINT_SERVER_MANAGER_NOT_INIT_MSG);
            }
        }
        catch(InterruptedException ie)
        {
            throw new IllegalStateException(FLINT_SERVER_MANAGER_NOT_INIT_MSG, ie);
        }
    }

    /**
     * Returns the client pool of the running flint process.
     *
     * @return the client pool for corresponding flint process.
     */
    @Override
    public FlintClientPool getClientPool()
    {
        if(FlintServerState.RUNNING == this.flintServerState)
        {
            return this.flintServerLauncher.getClientPool();
        }
        else
        {
            throw new IllegalStateException(FLINT_SERVER_NOT_RUNNING_MSG);
        }
    }

    @Override
    public FlintProcessExitCode getExitCode(long millis)
    {
        // A positive wait gives the termination event time to arrive before the exit code is read;
        // an interrupt just cuts the wait short.
        if (millis > 0)
        {
            try
            {
                Thread.sleep(millis);
            }
            catch(InterruptedException ie)
            {
                LOGGER.log(LogLevel.WARN, String.format(THREAD_INTERRUPTED_FORMATTER_MSG, Thread.currentThread().getName()), ie);
            }
        }

        return this.exitCode;
    }

    /**
     * Initializes the FlintServerManager singleton.
     * In more details this method performs the following actions:
     *
     * 1. Loads and stores in memory the flintConf.properties file.
     * 2. Initializes the running state of the process.
     * 3. Spawns a flint startup thread if policy EAGER is in place.
     *
     */
    public void initialize()
    {
        // Only the first call initializes; any later call throws.
        if(this.isAlreadyInitialized.compareAndSet(false, true))
        {
            // first step is to load and store in memory the flintConf.properties file.
            this.flintServerMgrCnfg = FlintServerManagerConfig.load();

            // Now announce that initialization has been done successfully.  Releases all waiting threads.
            this.initLatch.countDown();

            this.flintServerState = FlintServerState.DOWN;

            // last step is try to start flint process in case the current loading policy is EAGER
            if(this.flintServerMgrCnfg.isFlintEnabled() && FlintServerManagerConfig.FlintServerLoadingPolicy.EAGER == this.flintServerMgrCnfg.getFlintServerLoadingPolicy())
            {
                Thread t = new FlintServerStartupThread();
                t.start();
            }
        }
        else
        {
            throw new IllegalStateException("Flint Server Manager has already been initialized.");
        }
    }

    /**
     * Gracefully disposes the FlintServerManager singleton.
     * In more details this method performs the following:
     *
     * 1. sets the appropriate flags in order to make sure that any running FlintServerRunningThread instance won't try to
     * re-initialize the Flint Server process.
     *
     * 2. Calls method {@link FlintServerManager#stopFlintServer()} in order to stop the flint running process.
     *
     */
    public void release()
    {
        // Cleared before stopping so the running thread, on seeing DOWN, does not start a new
        // process unless the config changed.
        this.canBeRestarted = false;

        // here we make sure that FlintRunningThread.run() method is not going to call
        // FlintServerStartupThread.run() anymore.
        this.stopFlintServer();
    }

    /**
     * Starts/spawns a new Flint Server instance process when the loading policy is LAZY.
     */
    public void startFlintServer()
    {
        // Lazy policy only; under EAGER the manager starts and restarts the server itself.
        if(FlintServerManagerConfig.FlintServerLoadingPolicy.LAZY != getConfig().getFlintServerLoadingPolicy())
        {
            throw new IllegalStateException("Cannot start Flint Server outside of the scope of FlintServerManager instance " +
                                            "when FlintServerLoadingPolicy is set to EAGER.");
        }

        if(!this.isFlintServerEnabled())
        {
            throw new IllegalStateException("Cannot start Flint Server. It is disabled.");
        }

        // If a startup loop is already active this new thread returns without doing anything.
        Thread t = new FlintServerStartupThread();
        t.start();
    }

    /**
     * Stops the underlying (running) Flint Server process.
     */
    private void stopFlintServer()
    {
        if(this.flintServerLauncher != null)
        {
            boolean stopped = false;

            // A running server first gets a graceful quiesce, with the init interval in seconds as
            // its timeout, and is forced down only if it has not terminated within the init
            // interval.
            if(FlintServerState.RUNNING == this.flintServerState)
            {
                // use quiesce and shutdown
                stopped = this.flintServerLauncher.quiesceAndShutdown(this.flintServerMgrCnfg.getInitInterval().getSeconds());
                try
                {
                    // The graceful result is overwritten by the wait result, so only actual
                    // termination counts as stopped.
                    stopped = this.flintServerLauncher.waitForTerminate(this.flintServerMgrCnfg.getInitInterval().toMillis());
                }
                catch(InterruptedException ie)
                {
                    LOGGER.log(LogLevel.INFO, ie);
                }

                if(!stopped)
                {
                    this.flintServerLauncher.shutdown(true);
                }
            }
            else if(FlintServerState.INIT == this.flintServerState)
            {
                // perform a forceful shutdown
                this.flintServerLauncher.shutdown(true);
            }

            // The listener is detached so events from the old process no longer change health
            // timestamps or the exit code.
            this.flintServerLauncher.removeListener(this.flintServerListener);
        }
        // DOWN is set even when no launcher exists, which ends the running thread's loop.
        this.flintServerState = FlintServerState.DOWN;
    }

}

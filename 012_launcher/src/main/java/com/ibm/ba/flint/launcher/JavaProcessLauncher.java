/*
 * Starts the server as a child JVM and manages it from launch to exit. The nested Builder checks
 * each setting and turns them into a fixed command line, plus a map of key=value settings that
 * launch() writes to the child's stdin between a header and a footer line. The constructor wires a
 * client factory and pool that reach the child by host and port. After launch(), a ProcessMonitor
 * drains the child's merged output and reports its exit, while a HealthMonitor polls through the
 * pool and flips the serving flag; both feed events to the registered listeners. launch() runs
 * only once, and the shutdown, quiesce, wait and exitValue calls throw until it has run.
 */
package com.ibm.ba.flint.launcher;

import com.ibm.ba.flint.client.BorrowedFlintClient;
import com.ibm.ba.flint.client.FlintClientBuilder;
import com.ibm.ba.flint.client.FlintClientFactory;
import com.ibm.ba.flint.client.FlintClientPool;
import com.ibm.ba.flint.client.Services;
import com.ibm.ba.flint.launcher.logging.JsonEventProcessor;
import com.ibm.ba.flint.launcher.logging.JsonEventReader;
import com.ibm.ba.flint.launcher.logging.LogEventHandler;
import com.ibm.ba.flint.launcher.logging.SLF4JLogEventHandler;
import com.ibm.ba.flint.thrift.core.CoreService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaProcessLauncher implements Launcher
{
    /**
     * Port value meaning the child picks its own port and writes it to the port file; the launcher
     * then reads the real number back from that file when it is first needed.
     */
    public final static int EPHERMERAL_PORT = 0;
    
    /**
     * Added only in the first branch of setVerboseGC, and always removed from earlier options
     * there, so repeated calls do not stack it.
     */
    private final static String IBM_VERBOSE_GC_JAVA_OPTION = "-verbose:gc";
    
    /**
     * Prefixes of the two vendor-specific GC log options. setVerboseGC matches earlier options by
     * substring on these and appends ":" plus the log path to the one it picks.
     */
    private final static String IBM_VERBOSE_GC_LOG_JAVA_OPTION = "-Xverbosegclog";
    private final static String ORACLE_VERBOSE_GC_LOG_JAVA_OPTION = "-Xloggc";
    
    /**
     * Placed right after -cp on the child's command line; every argument built after it goes to
     * this main class, not to the JVM.
     */
    private final static String FLINT_SERVER_APP_MAIN_CLASS = "com.ibm.ba.flint.server.FlintServerApp";

    /**
     * Lines that bracket the key=value block written to the child's stdin. The child is told to
     * expect the block by -appConfStdIn, which is added only when that block is non-empty.
     */
    private final static String APP_CONF_STDIN_HEADER = "==BEGIN-FLINT-CONF==";
    private final static String APP_CONF_STDIN_FOOTER = "==END-FLINT-CONF==";
    
    private final static Logger LOGGER = LoggerFactory.getLogger(JavaProcessLauncher.class);
    
    private final static String MSG_SERVER_NOT_STARTED = "The server has not yet been started";
    
    /**
     * Settings fixed by the Builder; portFile is null unless an ephemeral port was chosen.
     */
    private final String bindHost;
    private final String portFile;
    private final SslParams clientSslParams;
    /**
     * Full command line with the executable first, handed unchanged to ProcessBuilder.
     */
    private final List<String> commandArgs;
    /**
     * Settings sent to the child over stdin after start instead of on the command line; when
     * empty, nothing is written.
     */
    private final Map<String, String> appConfStdIn;
    private final Map<String, String> envVariables;
    /**
     * Chosen once in the constructor. ProcessMonitor calls it with the child's output stream,
     * which is then either parsed as JSON log events or forwarded line by line to listeners.
     */
    private final ProcessMonitor.InputConsumer inputConsumer;
    
    /**
     * Concurrent queue because events are fired from the monitors' callbacks while callers may add
     * or remove listeners. Its iteration is weakly consistent, so a listener added during an event
     * may or may not receive it.
     */
    private final ConcurrentLinkedQueue<LauncherListener> listeners = new ConcurrentLinkedQueue<>();
    
    private final FlintClientFactory clientFactory;
    /**
     * Shared by the health monitor, quiesce and graceful shutdown; every client comes from
     * clientFactory.
     */
    private final FlintClientPool clientPool;
        
    /**
     * Counted down once, as the last step of handleProcessTermination, after listeners have been
     * told. hasTerminated and waitForTerminate rely on it, so they never report termination before
     * those callbacks finish.
     */
    private final CountDownLatch terminatedLatch = new CountDownLatch(1);

    /**
     * Null until launch(). hasStarted is defined by it being non-null, which is what stops launch
     * from running twice.
     */
    private volatile Process process;
    /**
     * For an ephemeral port this starts at 0 and is overwritten with the value read from the port
     * file on the first successful resolve.
     */
    private int bindPort;

    private volatile ProcessMonitor procMonitor;
    private volatile HealthMonitor healthMonitor;
    
    /**
     * Set only by handleHealthStatusChanged; volatile so the polling loop in waitForServing sees
     * updates made from the health monitor's callback.
     */
    private volatile boolean serving = false;
    
    /**
     * Private: instances come only from Builder.build(), which supplies the finished command line
     * and settings.
     */
    private JavaProcessLauncher(
            String theBindHost,
            int theBindPort,
            String thePortFile,
            SslParams theClientSslParams,
            List<String> theCommandArgs,
            Map<String, String> theAppConfStdIn,
            Map<String, String> theEnvVariables,
            boolean isLoggingOverStdOut) {
        
        bindHost = theBindHost;
        bindPort = theBindPort;           
        portFile = thePortFile;
        clientSslParams = theClientSslParams;
        commandArgs = theCommandArgs;
        appConfStdIn = theAppConfStdIn;
        envVariables = theEnvVariables;
        
        // In logging mode the child's stdout carries JSON log events, which are replayed into this
        // process's SLF4J loggers. Otherwise each line goes to listeners as console output.
        if (isLoggingOverStdOut) {
            inputConsumer = this::consumeProccessInputAsLogEvents;
        }
        else {
            inputConsumer = this::consumeProcessInputAsConsoleOut;
        }
        
        // Must come after bindHost, bindPort and clientSslParams are assigned, because
        // createClientFactory reads all three.
        clientFactory = createClientFactory();
        clientPool = new FlintClientPool(clientFactory, 1, 30);
    }
    
    /**
     * Builds the factory that every pooled client comes from: a 5000 connect timeout, the bind
     * host, a fixed or lazily resolved port, and optional SSL.
     */
    private FlintClientFactory createClientFactory()
    {
        FlintClientBuilder builder = new FlintClientBuilder()
            .setConnectTimeout(5000)
            .setHost(bindHost);
        
        // With an ephemeral port the number is unknown until the child writes the port file, so a
        // provider that defers to resolveBindPortFromFile is passed instead of a fixed port.
        if (EPHERMERAL_PORT == bindPort) {
            builder.setPortProvider(this::resolveBindPortFromFile);
        }
        else {
            builder.setPort(bindPort);
        }
        
        // SSL settings are applied piece by piece. Protocol, key store and trust store are each
        // set only when their string is non-empty, so params holding only a trust store path give
        // SSL with just that store.
        if (null != clientSslParams) {
            builder.setSSLEnabled(true);
            if (StringUtils.isNoneEmpty(clientSslParams.getProtocol())) {
                builder.setSSLProtocol(clientSslParams.getProtocol());
            }
            if (StringUtils.isNoneEmpty(clientSslParams.getKeyStorePath())) {
                builder.setSSLKeyStore(
                    clientSslParams.getKeyStorePath(),
                    clientSslParams.getKeyStorePassword(),
                    clientSslParams.getKeyManagerType(),
                    clientSslParams.getKeyStoreType());
            }
            if (StringUtils.isNoneEmpty(clientSslParams.getTrustStorePath())) {
                builder.setSSLTrustStore(
                    clientSslParams.getTrustStorePath(),
                    clientSslParams.getTrustStorePassword(),
                    clientSslParams.getTrustManagerType(),
                    clientSslParams.getTrustStoreType());
            }
        }
        
        return builder.asFactory();
    }
    
    @Override
    public String getBindHost()
    {
        return bindHost;
    }
    
    /**
     * Goes through the file lookup so callers get the real port once the child has written it. For
     * an ephemeral port it returns 0 until then.
     */
    @Override
    public int getBindPort()
    {
        return resolveBindPortFromFile();
    }
    
    String getPortFile()
    {
        return portFile;
    }
    
    /**
     * Reads the port file only while bindPort is still 0. Once a value parses, it is cached in
     * bindPort and the file is never read again. A missing file, a read error or non-numeric
     * content is logged and leaves 0, so a later call can try again. Example: a file holding
     * exactly 41234 sets bindPort to 41234. parseInt accepts no surrounding whitespace, so the
     * file must hold only the digits.
     */
    private int resolveBindPortFromFile()
    {
        if (EPHERMERAL_PORT == bindPort) {
            File file = new File(portFile);
            if (file.exists()) {
                try {
                    String portStr = FileUtils.readFileToString(file);
                    bindPort = Integer.parseInt(portStr);
                    LOGGER.info("Resolved ephemeral bind port ({})", bindPort);
                }
                catch (IOException | NumberFormatException ex) {
                    LOGGER.error("Failed to read port file: {}", portFile, ex);
                }
            }
            else {
                LOGGER.warn("Port file not found: {}", portFile);
            }
        }
        
        return bindPort;
    }
    
    @Override
    public SslParams getClientSslParams()
    {
        return clientSslParams;
    }

    /**
     * Read-only views: callers cannot modify the maps, but they do see later changes to the
     * backing maps.
     */
    Map<String, String> getAppConfStdIn()
    {
        return Collections.unmodifiableMap(appConfStdIn);
    }

    Map<String, String> getEnvVariables()
    {
        return Collections.unmodifiableMap(envVariables);
    }
    
    @Override
    public FlintClientFactory getClientFactory()
    {
        return clientFactory;
    }
    
    @Override
    public FlintClientPool getClientPool()
    {
        return clientPool;
    }
    
    @Override
    public void addListener(LauncherListener listener)
    {
        listeners.add(listener);
    }
    
    @Override
    public boolean removeListener(LauncherListener listener)
    {
        return listeners.remove(listener);
    }
    
    public List<String> getCommandArgs()
    {
        return Collections.unmodifiableList(commandArgs);
    }
    
    /**
     * True as soon as a process object exists, even if the process has since exited.
     */
    @Override
    public boolean hasStarted()
    {
        return null != process;
    }
    
    @Override
    public boolean isRunning()
    {
        return null != process && process.isAlive();
    }

    @Override
    public boolean isServing()
    {
        return serving;
    }
    
    /**
     * Requires both that the process is no longer alive and that the termination callback has
     * finished, so listeners have already received onServerTerminated when this returns true.
     */
    @Override
    public boolean hasTerminated()
    {
        return null != process && !process.isAlive() && terminatedLatch.getCount() == 0;
    }
    
    /**
     * Order matters. The old port file is deleted first so a stale port cannot be read. The
     * process then starts and both monitors are built. Listeners get onServerStarted before either
     * monitor is started, and only after that is the stdin block written.
     */
    @Override
    public void launch() throws IOException
    {
        if (hasStarted()) {
            throw new IllegalStateException("Server has already been started");
        }
        
        // Set only for an ephemeral port; after deletion resolveBindPortFromFile finds no file
        // until the new child writes one.
        if (StringUtils.isNoneEmpty(portFile)) {
            FileUtils.deleteQuietly(new File(portFile));
        }
        
        process = startProcess();
        
        procMonitor = new ProcessMonitor(process)
            .setInputConsumer(inputConsumer)
            .setTerminationListener(this::handleProcessTermination);

        // Health checks borrow from the same pool that quiesce and shutdown use; status changes
        // arrive in handleHealthStatusChanged.
        healthMonitor = new HealthMonitor(clientPool, 2000)
            .setHealthListener(this::handleHealthStatusChanged);
        
        fireOnServerStarted();
        
        procMonitor.start();
        healthMonitor.start();
        
        // Tests the same map that made build() add -appConfStdIn, so the flag and the written
        // block stay in step.
        if (!appConfStdIn.isEmpty()) {
            sendAppConfToStdIn();
        }
    }
    
    /**
     * Health polling is stopped before either path runs. Forced shutdown returns true unless it is
     * interrupted while waiting; graceful shutdown returns whether the shutdown call went through.
     */
    @Override
    public boolean shutdown(boolean forcibly)
    {
        expectServerStarted();
        
        healthMonitor.close();
        
        if (forcibly) {
            return shutdownForcibly();
        }
        else {
            return shutdownGracefully();
        }
    }
    
    /**
     * A quiesce failure, whether a timeout or a call error, is only logged; the graceful shutdown
     * request is sent either way and its result is returned. The health monitor is not closed
     * here; it is closed when the exit reaches handleProcessTermination.
     */
    @Override
    public boolean quiesceAndShutdown(long timeoutSeconds)
    {
        expectServerStarted();

        if (quiesce(timeoutSeconds)) {
            LOGGER.info("Server quiesced successfully; proceeding with shutdown.");
        }
        else {
            LOGGER.warn(
                "An attempt to quiesce server has failed to complete in the elapsed time; "
                    + "proceeding with shutdown, anyway.");
        }
        
        return shutdownGracefully();
    }
    
    /**
     * Polls at most every 200 ms and gives up early with false once the process has fully
     * terminated or the deadline passes. Example: with timeoutMs 500 the sleeps are 200, 200, then
     * about 100 ms. After that the remaining time turns negative, and false is returned unless
     * serving became true.
     */
    @Override
    public boolean waitForServing(long timeoutMs) throws InterruptedException
    {
        expectServerStarted();
        
        Duration timeoutDur = Duration.ofMillis(timeoutMs);
        Instant startTime = Instant.now();

        while (!isServing()) {

            if (hasTerminated()) {
                return false;
            }

            Duration elapsedDur = Duration.between(startTime, Instant.now());
            Duration remainingDur = timeoutDur.minus(elapsedDur);
            if (remainingDur.isNegative()) {
                return false;
            }

            // Capping the sleep at the remaining time keeps the wait from overshooting the
            // deadline by up to 200 ms.
            Thread.sleep(Math.min(200, remainingDur.toMillis()));
        }
        
        return true;
    }
    
    /**
     * Blocks on the termination latch for the time left rather than polling. A successful await
     * breaks out and returns true. If the await times out, the next pass finds the remaining time
     * negative and returns false. A zero timeout returns true only if termination has already
     * completed.
     */
    @Override
    public boolean waitForTerminate(long timeoutMs) throws InterruptedException
    {
        expectServerStarted();
        
        Duration timeoutDur = Duration.ofMillis(timeoutMs);
        Instant startTime = Instant.now();

        while (!hasTerminated()) {

            Duration elapsedDur = Duration.between(startTime, Instant.now());
            Duration remainingDur = timeoutDur.minus(elapsedDur);
            if (remainingDur.isNegative()) {
                return false;
            }

            if (terminatedLatch.await(remainingDur.toMillis(), TimeUnit.MILLISECONDS)) {
                break;
            }
        }
        
        return true;
    }
    
    /**
     * Valid only after full termination, including the listener callbacks; calling it earlier
     * throws instead of blocking.
     */
    @Override
    public int exitValue()
    {
        expectServerStarted();
        if (!hasTerminated()) {
            throw new IllegalStateException("Server has not yet terminated");
        }
        return process.exitValue();
    }

    private void expectServerStarted()
    {
        if (!hasStarted()) {
            throw new IllegalStateException(MSG_SERVER_NOT_STARTED);
        }
    }
    
    /**
     * stderr is merged into the piped stdout, so the one input consumer sees both streams in
     * arrival order. stdin stays at the default pipe, which sendAppConfToStdIn writes to.
     */
    private Process startProcess() throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder()
            .command(commandArgs)
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectErrorStream(true);
        
        // The extra variables are layered over the inherited environment and replace any variable
        // with the same name.
        Map<String, String> existingEnvVariables = pb.environment();
        existingEnvVariables.putAll(envVariables);
        
        return pb.start();
    }
    
    /**
     * Escalates in steps. It sends a normal destroy, waits up to 5 seconds for termination to
     * finish (listener callbacks included), then calls destroyForcibly. After requesting the
     * forced kill it returns true without waiting again. An interrupt during the wait returns
     * false and skips the forced kill.
     */
    private boolean shutdownForcibly()
    {
        LOGGER.warn("Attempting forceful shutdown of server");

        process.destroy();
        try {
            if (waitForTerminate(5_000)) {
                return true;
            }
        } catch (InterruptedException ex) {
            return false;
        }

        process.destroyForcibly();
        return true;
    }

    /**
     * Borrows a pooled client for one call, and try-with-resources closes the borrowed wrapper on
     * every path. The server's own boolean answer is passed back; a TException counts as false,
     * and other exceptions propagate.
     */
    private boolean quiesce(long timeoutSeconds)
    {
        LOGGER.warn("Attempting quiesce of server [timeoutSeconds:{}]", timeoutSeconds);

        try (BorrowedFlintClient borrowed = new BorrowedFlintClient(clientPool)) {
            return borrowed.client()
                .<CoreService.Iface, CoreService.Client>getService(Services.CORE_SERVICE)
                .quiesce(timeoutSeconds);
        }
        catch (TException ex) {
            LOGGER.error("Failed to quiesce active requests on server", ex);
            return false;
        }
    }
    
    /**
     * True means only that the shutdown call returned without a TException. The process may still
     * be running, so callers follow up with waitForTerminate.
     */
    private boolean shutdownGracefully()
    {
        LOGGER.warn("Attempting graceful shutdown of server");

        try (BorrowedFlintClient borrowed = new BorrowedFlintClient(clientPool)) {
            borrowed.client()
                .<CoreService.Iface, CoreService.Client>getService(Services.CORE_SERVICE)
                .shutdown();
            return true;
        }
        catch (TException ex) {
            LOGGER.error("Failed to shutdown gracefully", ex);
            return false;
        }
    }

    /**
     * Writes the header, one key=value line per entry in the map's iteration order, then the
     * footer, and flushes so the child can read the whole block at once. Example: a map {a=1}
     * produces the header line, a=1, then the footer line. The writer is left open, because
     * closing it would also close the child's stdin.
     */
    private void sendAppConfToStdIn()
    {
        PrintWriter writer = new PrintWriter(process.getOutputStream());
        writer.println(APP_CONF_STDIN_HEADER);
        for (Map.Entry<String, String> prop : appConfStdIn.entrySet()) {
            writer.append(prop.getKey()).append('=').append(prop.getValue());
            writer.println();
        }
        writer.println(APP_CONF_STDIN_FOOTER);
        writer.flush();
    }

    /**
     * Reads until end of stream, which comes when the child closes its output, and forwards each
     * line to listeners without its terminator. An IOException ends reading silently.
     */
    private void consumeProcessInputAsConsoleOut(InputStream in)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            while (true) {
                String line = reader.readLine();
                if (null == line) {
                    // stream ended
                    break;
                }
                
                fireOnServerConsoleOut(line);
            }
        }
        catch (IOException ioex) {
            // Swallow and exit
        }
    }

    /**
     * Parses the stream as JSON log events and replays them through an SLF4J handler. The
     * processor is closed on exit, and an IOException ends consumption silently.
     */
    private void consumeProccessInputAsLogEvents(InputStream in)
    {
        JsonEventReader reader = new JsonEventReader(in);
        LogEventHandler handler = new SLF4JLogEventHandler();
        
        try (JsonEventProcessor processor = new JsonEventProcessor(reader, handler)) {
            processor.process();
        }
        catch (IOException ioex) {
            // Swallow and exit
        }
    }
    
    /**
     * Order: stop health polling, notify listeners, then open the latch. Anyone released by
     * waitForTerminate, or checking hasTerminated, therefore sees the listener work already done.
     */
    private void handleProcessTermination(int exitCode)
    {
        if (null != healthMonitor)
            healthMonitor.close();
        fireOnServerTerminated(exitCode);
        terminatedLatch.countDown();
    }

    /**
     * serving is updated before firing, so listeners that call isServing see the new state. An
     * event fires on every call, including a repeat of the same status.
     */
    private void handleHealthStatusChanged(boolean up)
    {
        if (up) {
            serving = true;
            fireOnServerConnectionUp();
        }
        else {
            serving = false;
            fireOnServerConnectionDown();
        }
    }
    
    /**
     * Each fire method calls listeners in queue order on the caller's thread. An exception from
     * one listener stops the rest and propagates to that caller.
     */
    private void fireOnServerStarted()
    {
        for (LauncherListener listener : listeners) {
            listener.onServerStarted(this);
        }
    }

    private void fireOnServerConnectionUp()
    {
        for (LauncherListener listener : listeners) {
            listener.onServerConnectionUp(this);
        }
    }
    
    private void fireOnServerConnectionDown()
    {
        for (LauncherListener listener : listeners) {
            listener.onServerConnectionDown(this);
        }
    }

    private void fireOnServerTerminated(int exitValue)
    {
        for (LauncherListener listener : listeners) {
            listener.onServerTerminated(this, exitValue);
        }
    }

    /**
     * Reached only in console mode, once for each output line.
     */
    private void fireOnServerConsoleOut(String line)
    {
        for (LauncherListener listener : listeners) {
            listener.onServerConsoleOut(this, line);
        }
    }

    
    //--------------------------------------------------------------------------        
    // :::: Builder Class ::::
    //--------------------------------------------------------------------------
    public static class Builder
    {
        /**
         * Always first on the child's classpath; extraClasspath entries follow in insertion order.
         */
        private final String jarPath;
        private final List<String> extraClasspath = new ArrayList<>();
        /**
         * A HashMap, so the -D options come out in no fixed order; a repeated key keeps its last
         * value.
         */
        private final Map<String, String> extraSysProps = new HashMap<>();
        /**
         * Whitespace-split tokens placed right after the memory options and before the agents and
         * -D settings.
         */
        private final List<String> extraJavaOptions = new ArrayList<>();
        private final List<String> javaAgents = new ArrayList<>();
        private final List<String> appConfFiles = new ArrayList<>();
        /**
         * Filled by addAppConfStdIn and the security setters. It is handed to the launcher without
         * a copy, so builder calls made after build() show up in the launcher's map.
         */
        private final Map<String, String> appConfStdIn = new HashMap<>();
        private String javaHome;
        /**
         * -1 means unset: no -Xms or -Xmx argument is added, and the JVM picks its own sizes.
         */
        private int minHeapMB = -1;
        private int maxHeapMB = -1;
        /**
         * Unlike the heap sizes this always has a value, so -XX:MaxDirectMemorySize always appears
         * on the command line.
         */
        private int maxDirectMB = 256;
        private final Map<String, String> environmentVariables = new HashMap<>();
        private String bindHost = "localhost";
        /**
         * Default fixed port. setEphemeralBindPort replaces it with 0 and setBindPort clears
         * portFile, so whichever is called last wins.
         */
        private int bindPort = 58008;
        /**
         * -1 here and in the next two fields means unset, and the matching command-line flag is
         * omitted.
         */
        private int clientTimeout = -1;
        private int numSparkThreads = -1;
        private int minWorkers = -1;
        private int maxWorkers = -1;
        private boolean disableSparkUI = false;
        private boolean keepAliveByStdIn = false;
        private boolean quiet = false;
        private String portFile;
        private boolean loggingOverStdOut = false;
        private String scratchDir;
        private String buffersDir;
        private String warehouseDir;
        private String resultCacheDir;
        private String metricsNS;
        private String metricsConfFile;
        private String log4jConfFile;
        private SslParams clientSslParams;

        /**
         * The jar path is required because it heads the classpath built in classPath().
         */
        public Builder(String theJarPath)
        {
            if (StringUtils.isEmpty(theJarPath)) {
                throw new IllegalArgumentException("theJarPath must be non-empty");
            }
            
            jarPath = theJarPath;
        }

        /**
         * Chosen from the host OS because the child runs on the same machine.
         */
        private static String classPathSep()
        {
            if (SystemUtils.IS_OS_WINDOWS) {
                return ";";
            }

            // Must be UNIX
            return ":";
        }
        
        /**
         * If this is never called, the launcher's own java.home system property picks the
         * executable.
         */
        public Builder setJavaHome(String theJavaHome)
        {
            if (StringUtils.isEmpty(theJavaHome)) {
                throw new IllegalArgumentException("theJavaHome must be non-empty");
            }
            
            javaHome = theJavaHome;
            return this;
        }
        
        public Builder setMinHeapMB(int sizeMB)
        {
            if (sizeMB < 1) {
                throw new IllegalArgumentException("sizeMB must be > 0");
            }
            
            minHeapMB = sizeMB;
            return this;
        }
        
        public Builder setMaxHeapMB(int sizeMB)
        {
            if (sizeMB < 1) {
                throw new IllegalArgumentException("sizeMB must be > 0");
            }
            
            maxHeapMB = sizeMB;
            return this;
        }
        
        public Builder setMaxDirectMB(int sizeMB)
        {
            if (sizeMB < 1) {
                throw new IllegalArgumentException("sizeMB must be > 0");
            }

            maxDirectMB = sizeMB;
            return this;
        }

        /**
         * Replaces any earlier GC logging setup. Every option containing either log prefix is
         * dropped, along with the exact verbose flag, and then the chosen vendor's options are
         * added. Example: after addExtraJavaOpts("-Xloggc:/a.log -Xss2m"), a call with the flag
         * true and "/b.log" keeps -Xss2m and adds -verbose:gc and -Xverbosegclog:/b.log.
         */
        public Builder setVerboseGC(boolean isVendorIBM, String verboseGCLogPath)
        {
            if (null == verboseGCLogPath || verboseGCLogPath.isEmpty()) {
                throw new IllegalArgumentException("verboseGCLogPath must be non-empty");
            }
            
            List<String> staleVerboseGCLogOpts = extraJavaOptions.stream()
                .filter((opt) -> opt.contains(IBM_VERBOSE_GC_LOG_JAVA_OPTION) || opt.contains(ORACLE_VERBOSE_GC_LOG_JAVA_OPTION))
                .collect(Collectors.toList());
            staleVerboseGCLogOpts.add(IBM_VERBOSE_GC_JAVA_OPTION);
            extraJavaOptions.removeAll(staleVerboseGCLogOpts);
            
            if (isVendorIBM) {
                extraJavaOptions.add(IBM_VERBOSE_GC_JAVA_OPTION);
                extraJavaOptions.add(IBM_VERBOSE_GC_LOG_JAVA_OPTION + ":" + verboseGCLogPath);
            }
            else {
                extraJavaOptions.add(ORACLE_VERBOSE_GC_LOG_JAVA_OPTION + ":" + verboseGCLogPath);                
            }

            return this;
        }
        
        /**
         * A null timezone is ignored rather than rejected; a non-null one becomes -Duser.timezone
         * through the system property map.
         */
        public Builder setUserTimezone(String timezone)
        {
            if (null != timezone) {
                addExtraSysProp("user.timezone", timezone);
            }
            return this;
        }
        
        /**
         * Entries are checked one at a time, so an empty entry throws after the earlier entries
         * have already been added.
         */
        public Builder addExtraClasspath(List<String> classPaths)
        {
            if (null == classPaths) {
                throw new IllegalArgumentException("classPaths must be non-null");
            }
            
            for (String path : classPaths) {
                addExtraClasspath(path);
            }
            
            return this;
        }
        
        public Builder addExtraClasspath(String classPath)
        {
            if (StringUtils.isEmpty(classPath)) {
                throw new IllegalArgumentException("classPath must be non-empty");
            }
            
            extraClasspath.add(classPath);
            return this;
        }
        
        public Builder addExtraSysProp(String key, String value)
        {
            if (StringUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key must be non-empty");
            }
            if (null == value) {
                throw new IllegalArgumentException("value must be non-null");
            }

            extraSysProps.put(key, value);
            return this;
        }
        
        /**
         * Splits on runs of whitespace, and each token becomes one command-line argument. A quoted
         * value that contains spaces is split as well. Example: "  -Xss2m   -Dx=1 " gives -Xss2m
         * and -Dx=1.
         */
        public Builder addExtraJavaOpts(String extraJavaOpts)
        {
            if (StringUtils.isEmpty(extraJavaOpts)|| StringUtils.isEmpty(extraJavaOpts.trim())) {
                throw new IllegalArgumentException("extraJavaOpts must be non-empty");
            }
            
            String[] options = extraJavaOpts.trim().split("\\s+");
            extraJavaOptions.addAll(Arrays.asList(options));
            return this;
        }
        
        /**
         * Each agent becomes -javaagent:<agent>, placed after the extra Java options.
         */
        public Builder addJavaAgent(String agent)
        {
            if (StringUtils.isEmpty(agent)) {
                throw new IllegalArgumentException("agent must be non-empty");
            }
            
            javaAgents.add(agent);
            return this;
        }
        
        /**
         * Each file becomes its own -appConf argument pair in insertion order, with the path
         * wrapped in double-quote characters.
         */
        public Builder addAppConfFile(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("app conf file must be non-empty");
            }
            
            appConfFiles.add(path);
            return this;
        }

        /**
         * A duplicate key overwrites the earlier value, including values set by the security
         * setters below.
         */
        public Builder addAppConfStdIn(String key, String value)
        {
            if (StringUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key must be non-empty");
            }
            if (null == value) {
                throw new IllegalArgumentException("value must be non-null");
            }

            appConfStdIn.put(key, value);
            return this;
        }

        /**
         * Helper for optional values: a null or empty value is skipped instead of rejected.
         */
        Builder addAppConfStdInIfNotEmpty(String key, String value)
        {
            if (StringUtils.isNotEmpty(value)) {
                return addAppConfStdIn(key, value);
            }
            else {
                return this;
            }
        }
        
        /**
         * All three parts are required. They reach the child only through the stdin block, never
         * through the command line.
         */
        public Builder setEfsKeyPair(String algorithm, String pubKey, String privKey)
        {
            if (StringUtils.isEmpty(algorithm)) {
                throw new IllegalArgumentException("algorithm must be non-empty");
            }
            if (StringUtils.isEmpty(pubKey)) {
                throw new IllegalArgumentException("pubKey must be non-empty");
            }
            if (StringUtils.isEmpty(privKey)) {
                throw new IllegalArgumentException("privKey must be non-empty");
            }
            
            addAppConfStdIn("spark.hadoop.fs.efs.key.algorithm", algorithm);
            addAppConfStdIn("spark.hadoop.fs.efs.key.public", pubKey);
            addAppConfStdIn("spark.hadoop.fs.efs.key.private", privKey);
            
            return this;
        }
        
        /**
         * A null argument does nothing. Otherwise SSL is switched on for the server, and store
         * settings are sent only for a store whose path is non-empty. That store's password must
         * then be non-null, or addAppConfStdIn throws.
         */
        public Builder setServerSslParams(SslParams sslParams)
        {
            if (null != sslParams) {
                addAppConfStdIn("flint.ssl.enabled", Boolean.toString(true));
                addAppConfStdIn("flint.ssl.requiresClientAuth", Boolean.toString(sslParams.isRequiresClientAuth()));
                addAppConfStdInIfNotEmpty("flint.ssl.protocol", sslParams.getProtocol());
                addAppConfStdInIfNotEmpty("flint.ssl.allowedCiphers", sslParams.getAllowedCiphers());
                
                if (StringUtils.isNotEmpty(sslParams.getKeyStorePath())) {
                    addAppConfStdIn("flint.ssl.keyStore", sslParams.getKeyStorePath());
                    addAppConfStdIn("flint.ssl.keyStorePassword", sslParams.getKeyStorePassword());
                    addAppConfStdInIfNotEmpty("flint.ssl.keyManagerType", sslParams.getKeyManagerType());
                    addAppConfStdInIfNotEmpty("flint.ssl.keyStoreType", sslParams.getKeyStoreType());
                }

                if (StringUtils.isNotEmpty(sslParams.getTrustStorePath())) {
                    addAppConfStdIn("flint.ssl.trustStore", sslParams.getTrustStorePath());
                    addAppConfStdIn("flint.ssl.trustStorePassword", sslParams.getTrustStorePassword());
                    addAppConfStdInIfNotEmpty("flint.ssl.trustManagerType", sslParams.getTrustManagerType());
                    addAppConfStdInIfNotEmpty("flint.ssl.trustStoreType", sslParams.getTrustStoreType());
                }
            }
            
            return this;
        }
        
        /**
         * Kept for createClientFactory on the launcher side; nothing from it is sent to the child.
         */
        public Builder setClientSslParams(SslParams sslParams)
        {
            clientSslParams = sslParams;
            return this;
        }
        
        /**
         * The enabled flag is always sent; key size and algorithm are sent only when non-null.
         */
        public Builder setSparkIOEncryption(boolean isEnabled, Integer keyLength, String algorithm)
        {
            addAppConfStdIn("spark.io.encryption.enabled", Boolean.toString(isEnabled));
            if (null != keyLength) {
                addAppConfStdIn("spark.io.encryption.keySizeBits", keyLength.toString());
            }
            if (null != algorithm) {
                addAppConfStdIn("spark.io.encryption.keygen.algorithm", algorithm);
            }
            return this;
        }

        /**
         * The flag is stored before the secret is checked. An enabled call with an empty secret
         * therefore throws with spark.authenticate=true already in the map.
         */
        public Builder setSparkAuthenticate(boolean isEnabled, String secret)
        {
            addAppConfStdIn("spark.authenticate", Boolean.toString(isEnabled));
            if (isEnabled) {
                if (StringUtils.isEmpty(secret)) {
                    throw new IllegalArgumentException("secret must be non-empty");
                }
                addAppConfStdIn("spark.authenticate.secret", secret);
            }
            return this;
        }
        
        /**
         * One flag drives both keys.
         */
        public Builder setSparkSasl(boolean isEnabled)
        {
            addAppConfStdIn("spark.authenticate.enableSaslEncryption", Boolean.toString(isEnabled));
            addAppConfStdIn("spark.network.sasl.serverAlwaysEncrypt", Boolean.toString(isEnabled));
            return this;
        }
        
        public Builder setSparkHttps(boolean isEnabled)
        {
            addAppConfStdIn("flint.spark.https.enabled", Boolean.toString(isEnabled));
            return this;
        }

        public Builder setResultCacheEncrypted(boolean isEnabled)
        {
            addAppConfStdIn("flint.result.cache.serialize.encrypted", Boolean.toString(isEnabled));
            return this;
        }
        
        /**
         * Read by masterUrl; for example, 3 gives local[3].
         */
        public Builder setNumSparkThreads(int numThreads)
        {
            if (numThreads <= 0) {
                throw new IllegalArgumentException("spark threads must be > 0");
            }
            
            numSparkThreads = numThreads;
            return this;
        }
        
        public Builder setBindHost(String host)
        {
            if (StringUtils.isEmpty(host)) {
                throw new IllegalArgumentException("bind host must be non-empty");
            }
            
            bindHost = host;
            return this;
        }
        
        /**
         * Clears portFile, so launch() no longer deletes a port file left over from an earlier
         * setEphemeralBindPort call.
         */
        public Builder setBindPort(int port)
        {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("bind port must be > 0 and <= 65535");
            }
            
            bindPort = port;
            portFile = null;
            return this;
        }
        
        /**
         * The child is given -port 0 and -portFile with this path, and the launcher reads the
         * chosen number back from the same path.
         */
        public Builder setEphemeralBindPort(String thePortFile)
        {
            if (StringUtils.isEmpty(thePortFile)) {
                throw new IllegalArgumentException("port file must be non-empty");
            }
            
            bindPort = EPHERMERAL_PORT;
            portFile = thePortFile;
            return this;
        }
        
        public Builder setClientTimeout(int timeout)
        {
            if (timeout < 1) {
                throw new IllegalArgumentException("timeout must be > 0");
            }
            
            clientTimeout = timeout;
            return this;
        }
        
        public Builder setMinWorkers(int numWorkers)
        {
            if (numWorkers < 1) {
                throw new IllegalArgumentException("min workers must be > 1");
            }
            
            minWorkers = numWorkers;
            return this;
        }
        
        public Builder setMaxWorkers(int numWorkers)
        {
            if (numWorkers < 1) {
                throw new IllegalArgumentException("max workers must be > 1");
            }
            
            maxWorkers = numWorkers;
            return this;
        }
        
        public Builder setDisableSparkUI(boolean isDisabled)
        {
            disableSparkUI = isDisabled;
            return this;
        }
        
        public Builder setScratchDir(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("scratch directory must be non-empty");
            }
            
            scratchDir = path;
            return this;
        }
        
        public Builder setBuffersDir(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("buffers directory must be non-empty");
            }
            
            buffersDir = path;
            return this;
        }
        
        public Builder setResultCacheDir(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("resultCache directory must be non-empty");
            }
            
            resultCacheDir = path;
            return this;
        }
        
        public Builder setWarehouseDir(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("warehouse directory must be non-empty");
            }
            
            warehouseDir = path;
            return this;
        }
        
        public Builder setMetricsNS(String namespace)
        {
            if (StringUtils.isEmpty(namespace)) {
                throw new IllegalArgumentException("metric namespace must be non-empty");
            }
            
            metricsNS = namespace;
            return this;
        }
        
        public Builder setMetricsConfFile(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("metrics conf file must be non-empty");
            }
            
            metricsConfFile = path;
            return this;
        }

        public Builder setLog4jConfFile(String path)
        {
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("log4j conf file must be non-empty");
            }
            
            if (path.startsWith("file:")) {
                log4jConfFile = path;
            }
            else {
                log4jConfFile = Paths.get(path).toAbsolutePath().normalize().toUri().toString();
            }
            
            return this;
        }
        
        /**
         * Only adds -keepAliveByStdIn to the child's arguments.
         */
        public Builder setKeepAliveByStdIn(boolean isKeepAliveByStdIn)
        {
            keepAliveByStdIn = isKeepAliveByStdIn;
            return this;
        }
        
        public Builder setQuiet(boolean isQuiet)
        {
            quiet = isQuiet;
            return this;
        }

        /**
         * Also forces -quiet in build() and makes the launcher parse the child's stdout as JSON
         * log events.
         */
        public Builder setLoggingOverStdOut(boolean isLoggingOverStdOut)
        {
            loggingOverStdOut = isLoggingOverStdOut;
            return this;
        }
        
        /**
         * Merges into the variables from earlier calls rather than replacing them, and a repeated
         * name keeps its latest value. A null map throws from putAll.
         */
        public Builder setEnvironmentVariables(Map<String,String> envVariables){
        	environmentVariables.putAll(envVariables);
        	return this;
        }
        
        /**
         * Arguments run in this order: the java executable, JVM options (heap, direct memory,
         * extra options, agents, -D settings), -cp, the main class, then the server's own flags.
         * Anything meant for the JVM must be placed before FLINT_SERVER_APP_MAIN_CLASS, and
         * anything meant for the server after it.
         */
        public JavaProcessLauncher build()
        {
            List<String> commandArgs = new ArrayList<>();
            commandArgs.add(javaExecPath().toString ());

            if (-1 != minHeapMB) {
                commandArgs.add("-Xms" + minHeapMB + "m");
            }
            if (-1 != maxHeapMB) {
                commandArgs.add("-Xmx" + maxHeapMB + "m");
            }
            
            commandArgs.add("-XX:MaxDirectMemorySize=" + maxDirectMB + "m");
           
            commandArgs.addAll(extraJavaOptions);
            
            for (String agent : javaAgents) {
                commandArgs.add("-javaagent:" + agent);
            }

            if (null != log4jConfFile) {
                commandArgs.add("-Dlog4j.configuration=" + log4jConfFile);
            }
            // Always present; an extraSysProps entry with the key spark.master is added later on
            // the line as a second -D.
            commandArgs.add("-Dspark.master=" + masterUrl());
            if (null != warehouseDir) {
                commandArgs.add("-Dspark.sql.warehouse.dir=" + warehouseDir);
            }
            
            for (Map.Entry<String, String> prop : extraSysProps.entrySet()) {
                commandArgs.add("-D" + prop.getKey() + "=" + prop.getValue());
            }
            
            commandArgs.add("-cp");
            commandArgs.add(classPath());
            
            commandArgs.add(FLINT_SERVER_APP_MAIN_CLASS);

            // Each path is wrapped in double-quote characters, as are the port file, the three
            // directories and the metrics conf below.
            for (String path : appConfFiles) {
                commandArgs.add("-appConf");
                commandArgs.add("\"" + path + "\"");
            }

            if (!appConfStdIn.isEmpty()) {
                commandArgs.add("-appConfStdIn");
            }
            
            // Logging mode adds -quiet even when setQuiet was false.
            if (this.quiet || this.loggingOverStdOut) {
                commandArgs.add("-quiet");
            }
            
            commandArgs.add("-host");
            commandArgs.add(bindHost);
            
            commandArgs.add("-port");
            // Written for an ephemeral port too, as -port 0, with -portFile added just after.
            commandArgs.add(Integer.toString(bindPort));

            if (EPHERMERAL_PORT == bindPort) {
                commandArgs.add("-portFile");
                commandArgs.add("\"" + portFile + "\"");
            }
            
            if (-1 != clientTimeout) {
                commandArgs.add("-clientTimeout");
                commandArgs.add(Integer.toString(clientTimeout));                
            }
            
            if (-1 != minWorkers) {
                commandArgs.add("-minWorkers");
                commandArgs.add(Integer.toString(minWorkers));
            }
            if (-1 != maxWorkers) {
                commandArgs.add("-maxWorkers");
                commandArgs.add(Integer.toString(maxWorkers));
            }
            
            if (null != scratchDir) {
                commandArgs.add("-scratchDir");
                commandArgs.add("\"" + scratchDir + "\"");                
            }

            if (null != buffersDir) {
                commandArgs.add("-buffersDir");
                commandArgs.add("\"" + buffersDir + "\"");                
            }

            if (null != resultCacheDir) {
                commandArgs.add("-resultCacheDir");
                commandArgs.add("\"" + resultCacheDir + "\"");                
            }
            
            if (null != metricsNS) {
                commandArgs.add("-metricsNS");
                commandArgs.add(metricsNS);
            }
            if (null != metricsConfFile) {
                commandArgs.add("-metricsConf");
                commandArgs.add("\"" + metricsConfFile + "\"");
            }

            if (disableSparkUI) {
                commandArgs.add("-disableSparkUI");
            }
            if (keepAliveByStdIn) {
                commandArgs.add("-keepAliveByStdIn");
            }
            return new JavaProcessLauncher(
                bindHost,
                bindPort,
                portFile,
                clientSslParams,
                commandArgs,
                appConfStdIn,
                environmentVariables,
                loggingOverStdOut);
        }

        /**
         * Resolved under javaHome(), with the executable name chosen by the host OS.
         */
        private Path javaExecPath()
        {
            if (SystemUtils.IS_OS_WINDOWS) {
                return Paths.get(javaHome(), "bin/java.exe");
            }

            // Must be UNIX
            return Paths.get(javaHome(), "bin/java");
        }
        
        /**
         * Uses the explicit setting first, otherwise the running JVM's home, so by default the
         * child runs the same Java as the launcher.
         */
        private String javaHome()
        {
            if (null != javaHome) {
                return javaHome;
            }
            
            return System.getProperty("java.home");
        }
        
        /**
         * Example: jar a.jar with extras b.jar and c.jar gives a.jar:b.jar:c.jar on a non-Windows
         * host.
         */
        private String classPath()
        {
            StringBuilder sb = new StringBuilder();
            String sep = classPathSep();
            
            sb.append(jarPath);
            for (String path : extraClasspath) {
                sb.append(sep);
                sb.append(path);
            }

            return sb.toString();            
        }

        /**
         * Any non-positive count, including the unset -1, gives local[*]. The setter rejects
         * non-positive values, so only the default reaches that branch.
         */
        private String masterUrl()
        {
            // spark.master=local[3]
            if (numSparkThreads <= 0) {
                return "local[*]";
            }
            else {
                return String.format("local[%d]", numSparkThreads);
            }
        }
    }
}

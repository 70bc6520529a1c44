/*
 * Plugs a child query-server process into the report-service framework by overriding the factory
 * methods for connections, processes and process facades. The process class launches the child
 * from a shared command line and passes it the port of a local ServerSocket through
 * -DParentProcessPort. It then reads the child's own port back over that socket and reads a
 * process id from a stamp file. The facade talks to the running child with SOAP requests: a
 * configure request carrying the current configuration's CM response, and a shutdown request.
 * Shared state is held in CubingServicesConnectionFactory's static getters: server home, command
 * line, current configuration and servlet path.
 */
package com.norbevia.xqe.cubingservices;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerComponentFactory;
import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerConnection;
import com.norbevia.pogo.reportservice.ReportServerProcess;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * Each factory method returns one of the inner classes below, so every pooled connection, launched
 * process and facade created through this factory gets this file's behaviour.
 */
public class CubingServicesComponentFactory extends BIBusTKServerComponentFactory {

    /**
     * Connections built here set the XQE SOAPAction header on every request they send.
     */
    public ReportServerConnection newReportServerConnection(ConnectionOwner owner, int poolLocation,
            boolean affineRequestsOnly) {
        return new V5DataServerConnection(this, owner, poolLocation, affineRequestsOnly);
    }

    public ReportServerProcess newReportServerProcess(String[] args, String workingDir) {
        return new V5DataServerProcess(args, workingDir);
    }

    /**
     * All arguments are forwarded unchanged to the facade constructor, together with this factory.
     */
    public ProcessFacade newProcessFacade(String[] args, Element config, String host, int port, boolean ssl, int pt,
            ReportServerQueueCallback callback, int maxAffineConnectionCount, int maxNonAffineConnectionCount,
            Element cclconfig, ProcessManager theManager) throws Exception {
        return new V5DataServerProcessFacade(this, args, config, host, port, ssl, pt, callback, maxAffineConnectionCount,
                maxNonAffineConnectionCount, cclconfig, theManager);
    }

    private static final String SOAPACTION = "SOAPAction";

    private static final String SOAP_ACTION_XQE = "urn:schemas-norbevia-com:xml-xqe";
    /**
     * Read-buffer size in bytes that StreamForwarder uses when copying the child's output.
     */
    private static final int EIGHT_K = 8192;

    /**
     * Sixty seconds, used both as the accept timeout while waiting for the child's port and as the
     * socket timeout for configure and shutdown requests.
     */
    private static final int SERVER_SOCKET_TIMEOUT_MS = 60000;

    private final class V5DataServerProcess extends ReportServerProcess {
        private static final String WINDOWS = "Windows";
        private static final String OS_NAME = "os.name";
        private static final String VALUE_KEY = "[@value]";
        private static final String NAME_KEY = "[@name]";
        private static final String ENABLE_64BIT_JAVA = "-d64";
        /**
         * Appended directly to the server home path, so the stamp file sits in that directory as a
         * file named .XQE.
         */
        private static final String STAMP_FILE_NAME = "\\" + ".XQE";
        /**
         * Stays 0 unless loadJMXRuntimeInfo finds the stamp file and its first line contains an
         * '@'.
         */
        private int processID = 0;
        private static final String LOGGER_NAME = "Audit.RTUsage.XQE.V5DataServer";
        private static final String COMP_NAME = "XQE";
        
        public int getProcessID() {
            return processID;
        }

        public V5DataServerProcess(String[] args, String workingDir) {
            super(args, workingDir);
        }

        /**
         * Returns false; the child's port is set in start() from the socket handshake rather than
         * read here.
         */
        protected boolean readPort() {
            return false;
        }

        /**
         * True only when os.name is present and lacks "Windows", sun.arch.data.model is exactly
         * "64", and java.vendor is present and lacks "IBM". For example, a 64-bit non-IBM JVM on
         * Linux gives true, while the same JVM on Windows gives false.
         */
        private boolean is64bitSunJavaOnUnix() {
            String os = System.getProperty(OS_NAME);
            if (os != null && !os.contains(WINDOWS)) {
                String bit = System.getProperty("sun.arch.data.model");
                if ("64".equals(bit)) {
                    String vendor = System.getProperty("java.vendor");
                    if (vendor != null && !vendor.contains("IBM")) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void start() throws Exception {
            String serverHome = CubingServicesConnectionFactory.getV5DataServerHome();
            File stampFile = new File(serverHome + STAMP_FILE_NAME);
            // Removes any stamp file left from an earlier run, so that loadJMXRuntimeInfo can only
            // read a file written after this launch.
            stampFile.delete();

            List<String> commandLine = CubingServicesConnectionFactory.getCommandLine();

            // Port 0 makes the operating system pick a free port; the child is told this port and
            // connects back to it to report its own port.
            ServerSocket serverSocket = new ServerSocket(0);
            int serverPort = serverSocket.getLocalPort();

            if (is64bitSunJavaOnUnix()) {
                // Inserted at index 1, directly after the first element of the command line, e.g.
                // [a, b] becomes [a, -d64, b].
                commandLine.add(1, ENABLE_64BIT_JAVA);
            }

            // Pass the local server port on the command line.
            ListIterator<String> it = commandLine.listIterator();
            while (it.hasNext()) {
                String part = it.next();
                // Only the first argument with this prefix is replaced, e.g. with chosen port
                // 51234 it becomes -DParentProcessPort=51234. If no such argument exists, the
                // child is never told the port and the accept below waits until its timeout.
                if (part.startsWith("-DParentProcessPort=")) {
                    it.set("-DParentProcessPort=" + serverPort);
                    break;
                }
            }

            ProcessBuilder pb = new ProcessBuilder(commandLine);
            // A null directory makes the child inherit this JVM's current working directory.
            pb.directory(null);
            // Merging stderr into stdout lets the single StreamForwarder drain both streams; an
            // undrained pipe could fill up and stall the child.
            pb.redirectErrorStream(true);

            // We take in the config values that may need to override environment vars.
            Map<String, String> env = pb.environment();

            env.remove("JAVA_ENDORSED_DIRS");
            
            String os = System.getProperty(OS_NAME);
            // combine all windows operating systems into one bucket
            if (os.startsWith(WINDOWS)) {
                os = WINDOWS;
            }

            XQEConfiguration configuration = XQEConfigurationManager.getInstance()
                    .getConfiguration(ServiceEnumeration.XQE);
            // Decides precedence between configured and inherited variables; it defaults to false
            // when the attribute is absent.
            boolean override = configuration.getBooleanProperty("environment[@override]", false);
            XQESubConfiguration tuningConfig = configuration.getChildren("environment.os");
            // Every environment.os entry whose name attribute equals the normalized OS contributes
            // its envvar entries. With override false, an inherited variable such as PATH keeps
            // its value and only missing variables are added; with override true, configured
            // values replace inherited ones.
            while (tuningConfig.hasNext()) {
                tuningConfig.next();
                String name = tuningConfig.getString(NAME_KEY, "");
                if (os.equals(name)) {                       
                    XQESubConfiguration envvars = tuningConfig.getChildren("envvar");
                    while (envvars.hasNext()) {
                        envvars.next();
                        String var = envvars.getString(NAME_KEY, null);
                        String val = envvars.getString(VALUE_KEY, null);
                        if (override) {
                            env.put(var, val);
                        } else {
                            if (!env.containsKey(var)) {
                                env.put(var, val);
                            }
                        }
                    }
                }
            }

            log("Starting QueryService with the following Environment variables: ", env.toString());
            log("Starting QueryService with the following command-line arguments: ", commandLine
                    .toString());

            Process p = pb.start();

            // Stores the process handle with the base class.
            setNativeProcess(p); // Save the native process

            Thread t = new Thread(new StreamForwarder(p));
            // A daemon thread does not keep this JVM alive after the other threads finish.
            t.setDaemon(true);
            t.start();

            // Blocks for up to 60 seconds until the child connects. A timeout or an unparsable
            // port line throws out of start(), and the report-server port is then left unset.
            int remotePortNumber = waitForRemotePortInformation(serverSocket);

            setReportServerPort(remotePortNumber);

            // Runs only after the handshake has completed.
            loadJMXRuntimeInfo();

        }

        /**
         * Writes each message twice: to the audit logger at level 10000 with operation
         * StartService and the current thread id, and to the XQE InitTerm trace logger only when
         * TRACE is on.
         */
        private void log(String msg, String data) {
            LogTypedLogger logger = (LogTypedLogger) LogTypedLogger.getInstance(LOGGER_NAME,
                    LogAuditIndication.class);
            LogAuditIndication indication = new LogAuditAccessIndication(COMP_NAME, 0);
            indication.setLevel(10000);
            indication.setThreadID(String.valueOf(Thread.currentThread().getId()));
            indication.setOperation("StartService");
            indication.setLogData(msg + data);
            logger.log(indication);
            XQELogger xqeLogger = XQELog.getLogger(ServiceEnumeration.XQE, COMP_NAME, "InitTerm",
                    LogLevel.ERROR);
            if (xqeLogger.isOn(LogLevel.TRACE)) 
                {
                xqeLogger.log(LogLevel.TRACE, msg + data);
                }            
        }

        /**
         * Takes the text before the first '@' on the stamp file's first line as the process id,
         * e.g. "4242@host" gives 4242. A line without '@' leaves processID unchanged, and a
         * non-numeric prefix throws NumberFormatException.
         */
        private void loadJMXRuntimeInfo() throws Exception {
            String serverHome = CubingServicesConnectionFactory.getV5DataServerHome();
            File stampFile = new File(serverHome + STAMP_FILE_NAME);
            if (stampFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(stampFile));
                try {
                    String line = reader.readLine();
                    // the process id precedes the '@' in the stamp file
                    int index = line.indexOf('@');
                    if (index != -1) {
                        String processIDStr = line.substring(0, index);
                        processID = Integer.parseInt(processIDStr);
                    }
                } finally {
                    // Closing in finally releases the file handle even when parsing fails.
                    reader.close();
                }
            }
        }

        /**
         * Copies the child's merged stdout and stderr to this JVM's System.out until end of
         * stream; an IOException is printed and ends the thread.
         */
        private class StreamForwarder implements Runnable {

            private Process process;

            public StreamForwarder(Process p) {
                process = p;
            }

            public void run() {
                byte[] buffer = new byte[EIGHT_K]; // 8K seems like a decent
                // buffer size.

                int bytesRead = -1;
                try {

                    InputStream inStream = process.getInputStream(); // output of the
                    // child process
                    bytesRead = inStream.read(buffer);
                    while (bytesRead != -1) {
                        System.out.write(buffer, 0, bytesRead);

                        bytesRead = inStream.read(buffer);
                    }

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }

        /**
         * Accepts exactly one connection from the child. The first line is parsed as the child's
         * port and the second line is read and ignored, so a child sending "51300" then another
         * line yields 51300.
         */
        private int waitForRemotePortInformation(ServerSocket serverSocket) throws IOException {
            Socket socket = null;

            String portLine = null;
            int port = -1;

            try {

                // Bounds accept() to 60 seconds; on expiry SocketTimeoutException propagates to
                // start().
                serverSocket.setSoTimeout(SERVER_SOCKET_TIMEOUT_MS);
                socket = serverSocket.accept();

                BufferedReader reader = new BufferedReader(new InputStreamReader(socket
                        .getInputStream()));

                portLine = reader.readLine();
                port = Integer.parseInt(portLine);

                portLine = reader.readLine(); // skip the second line

                reader.close();

            } finally {
                if (socket != null) {
                    socket.close();
                }

                // Closed in finally, so the listening port is released on success, timeout or
                // parse failure; the socket accepts one connection only.
                serverSocket.close();
            }
            return port;
        }
    }

    /**
     * Adapts a SOAPMessageOutputter to the connection's body callback. writeBody points the
     * outputter at the stream supplied by the connection before writing, and rewind reports
     * whether the same message can be written again.
     */
    private class SOAPBodyGenerator implements MsgBodyGenerator {
        private SOAPMessageOutputter messageOutputter;

        SOAPBodyGenerator(SOAPMessageOutputter newMessageOutputter) {
            this.messageOutputter = newMessageOutputter;
        }

        public void writeBody(OutputStream os) throws IOException {
            this.messageOutputter.setOutputStream(os);
            this.messageOutputter.write();
        }

        public boolean rewind() {
            return (this.messageOutputter.canResend());
        }

    }

    /**
     * Pooled connection to the child that differs from the base class only by setting the
     * SOAPAction header before each request.
     */
    private final class V5DataServerConnection extends ReportServerConnection {
        public V5DataServerConnection(RSComponentFactory factory, ConnectionOwner newOwner, int newPoolLocation,
                boolean affineRequestsOnly) {
            super(factory, newOwner, newPoolLocation, affineRequestsOnly);
        }

        @Override
        public int sendRequest(String path) throws IOException {
            setRequestHeader(SOAPACTION, SOAP_ACTION_XQE);
            return super.sendRequest(path);
        }

        @Override
        protected void setupHTTPClient() {
            super.setupHTTPClient();
        }

    }

    /**
     * Controls a running child through two SOAP requests, each sent on a fresh standalone
     * connection to the child's host and port with a 60-second socket timeout.
     */
    protected class V5DataServerProcessFacade extends ProcessFacade {

        private static final String CONTENT_TYPE = "text/xml;charset=utf-8";

        public V5DataServerProcessFacade(RSComponentFactory componentfactory, String[] args, Element config, String host,
                int port, boolean ssl, int processType, ReportServerQueueCallback callback,
                int maxAffineConnectionCount, int maxNonAffineConnectionCount, Element cclconfig,
                ProcessManager theManager) throws Exception {
            super(componentfactory, args, config, host, port, false, processType, callback, maxAffineConnectionCount,
                    maxNonAffineConnectionCount, cclconfig, theManager);
        }

        /**
         * Sends a shutdown request to the process and disposes the connection pools.
         */
        protected void sendStop() {
            // The body of the request is a single empty shutdown element.
            StandaloneServerConnection connection = new StandaloneServerConnection(getReportServerHost(),
                    getReportServerPort(), getIsSSL());

            BIBusEnvelope requestEnvelope = new BIBusEnvelope();

            Element soapBody = requestEnvelope.getBody();

            soapBody.addElement("shutdown");

            SOAPMessageOutputter messageOutputter = new SOAPMessageOutputter(requestEnvelope, null, null);

            connection.setRequestHeader("SOAPAction", "urn:schemas-norbevia-com:xml-xqe");

            connection.setRequestContentType(CONTENT_TYPE);

            connection.setRequestBodySource(new SOAPBodyGenerator(messageOutputter));
            connection.setSocketTimeout(SERVER_SOCKET_TIMEOUT_MS);

            // IOExceptions from sending or from closing the response are swallowed, so the
            // connection release and disposePools below still run.
            try {
                try {
                    connection.sendRequest(CubingServicesConnectionFactory.getServletPath());
                } finally {
                    // Closed in the inner finally, so the response stream is closed even when the
                    // send fails.
                    InputStream isResponse = connection.getInputStream();
                    if (isResponse != null) {
                        isResponse.close();
                    }
                }
            } catch (IOException e) {
                // errors while shutting down are ignored
            }

            connection.release();

            disposePools();
        }

        protected void configureProcess() throws IOException {
            sendRuntimeConfiguration();
        }

        /**
         * Stores the new configuration in the shared static first, so this request and any later
         * configureProcess call both send it.
         */
        protected void reconfigureProcess(Configuration config) throws IOException {
            CubingServicesConnectionFactory.setCurrentConfiguration(config);
            sendRuntimeConfiguration();
        }

        /**
         * Wraps the current configuration's CM response element in a configure element. Unlike
         * sendStop, an IOException here propagates to the caller, but the response stream and
         * connection are still closed in finally.
         */
        private void sendRuntimeConfiguration() throws IOException {
            StandaloneServerConnection connection = new StandaloneServerConnection(getReportServerHost(),
                    getReportServerPort(), getIsSSL());

            Configuration currentConfig = CubingServicesConnectionFactory.getCurrentConfiguration();
            Element cmResponseElement = currentConfig.getCmResponse();

            BIBusEnvelope requestEnvelope = new BIBusEnvelope();

            Element soapBody = requestEnvelope.getBody();
            Element configureElement = soapBody.addElement("configure");

            configureElement.add(cmResponseElement);

            SOAPMessageOutputter messageOutputter = new SOAPMessageOutputter(requestEnvelope, null, null);

            connection.setRequestHeader("SOAPAction", "urn:schemas-norbevia-com:xml-xqe");

            connection.setRequestContentType(CONTENT_TYPE);

            connection.setRequestBodySource(new SOAPBodyGenerator(messageOutputter));
            connection.setSocketTimeout(SERVER_SOCKET_TIMEOUT_MS);
            try {
                connection.sendRequest(CubingServicesConnectionFactory.getServletPath());
            } finally {
                InputStream isResponse = connection.getInputStream();
                if (isResponse != null) {
                    isResponse.close();
                }
                connection.release();
            }
        }

        /**
         * @see com.norbevia.pogo.reportservice.ProcessFacade#isIdle()
         */
        public boolean isIdle() {
            // Always reports the process as not idle.
            return false;
        }

        /**
         * @see com.norbevia.pogo.reportservice.ProcessFacade#isExpired()
         */
        public boolean isExpired() {
            // Always reports the process as not expired.
            return false;
        }
    }
}

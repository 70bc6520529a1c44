/*
 * Stand-in for the BI bus parent process, which can't run here. It starts DQServer in a child JVM
 * as its parent does (cubingservices_home, cubingservices_data, its own pid as ParentProcessID and
 * a loopback port as ParentProcessPort), reads back the "<port>\r\n<pid>\r\n" DQServer sends to
 * that port, and POSTs SOAP requests (HTTP/1.1, SOAPAction header, a bus envelope built with the
 * code's own BIBusEnvelope) to DQServer's port on loopback, returning the answers.
 */
package com.norbevia.standin.parent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.pogo.pdk.BIBusEnvelope;

public class BIBusParentProcess implements AutoCloseable
{
    public static final String DQSERVER_CLASS = "com.norbevia.xqebifw.cubingservices.DQServer";
    /** The SOAPAction the bus sends to the query service. */
    public static final String SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.local";

    private final Process child;
    private final int port;
    private final long childPid;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private BIBusParentProcess(Process child, int port, long childPid)
    {
        this.child = child;
        this.port = port;
        this.childPid = childPid;
    }

    /**
     * Starts DQServer with the given home (holding cubeserver.xml) and data folders and the given
     * class path, and waits for it to report its port and pid.
     */
    public static BIBusParentProcess start(File home, File data, String classPath, Duration timeout)
            throws IOException
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            listener.setSoTimeout((int) timeout.toMillis());
            List<String> cmd = new ArrayList<>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(classPath);
            cmd.add("-Dcubingservices_home=" + home.getAbsolutePath());
            cmd.add("-Dcubingservices_data=" + data.getAbsolutePath());
            cmd.add("-DParentProcessID=" + ProcessHandle.current().pid());
            cmd.add("-DParentProcessPort=" + listener.getLocalPort());
            cmd.add(DQSERVER_CLASS);
            Process child = new ProcessBuilder(cmd).inheritIO().start();
            try (Socket s = listener.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)))
            {
                int port = Integer.parseInt(in.readLine().trim());
                long pid = Long.parseLong(in.readLine().trim());
                return new BIBusParentProcess(child, port, pid);
            }
            catch (IOException | RuntimeException e)
            {
                child.destroyForcibly();
                throw new IOException("DQServer did not report its port: " + e, e);
            }
        }
    }

    public int getPort()
    {
        return port;
    }

    public long getChildPid()
    {
        return childPid;
    }

    /** Builds a bus envelope whose body holds the given request element and sends it. */
    public String send(String requestElementXml) throws Exception
    {
        BIBusEnvelope envelope = new BIBusEnvelope();
        Element request = DocumentHelper.parseText(requestElementXml).getRootElement();
        envelope.getBody().add(request.detach());
        return send(envelope);
    }

    /** POSTs the envelope to DQServer and returns the answer's body. */
    public String send(BIBusEnvelope envelope) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                .header("SOAPAction", SOAP_ACTION)
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope.getAsString(), StandardCharsets.UTF_8))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }

    @Override
    public void close()
    {
        child.destroy();
    }

    /**
     * Usage: BIBusParentProcess HOME DATA REQUEST.xml [CLASSPATH]. Starts DQServer, sends the
     * request element read from REQUEST.xml in a bus envelope, prints the answer and stops it.
     */
    public static void main(String[] args) throws Exception
    {
        String classPath = args.length > 3 ? args[3] : System.getProperty("java.class.path");
        String body = new String(Files.readAllBytes(new File(args[2]).toPath()), StandardCharsets.UTF_8);
        try (BIBusParentProcess parent = start(new File(args[0]), new File(args[1]), classPath, Duration.ofMinutes(2)))
        {
            System.out.println(parent.send(body));
        }
    }
}

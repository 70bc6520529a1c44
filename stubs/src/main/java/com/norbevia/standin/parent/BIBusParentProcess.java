/*
 * Stand-in for the BI bus parent process, which can't run here. It starts DQServer in a child JVM
 * as its parent does (cubingservices_home, cubingservices_data, its own pid as ParentProcessID and
 * a loopback port as ParentProcessPort; the installation's bin folder as ccl.bin.dir and working
 * folder, its key file as cam.crypto.keyfile), reads back the "<port>\r\n<pid>\r\n" DQServer sends
 * to that port, and POSTs SOAP requests (HTTP/1.1, SOAPAction header, a bus envelope built with the
 * code's own BIBusEnvelope) to DQServer's servlet on loopback, returning the answers. Like the bus,
 * it encrypts data source credentials with the installation's key before sending them, hands on the
 * -D settings it was started with, and stops DQServer with a shutdown request.
 */
package com.norbevia.standin.parent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.base64;

public class BIBusParentProcess implements AutoCloseable
{
    public static final String DQSERVER_CLASS = "com.norbevia.xqebifw.cubingservices.DQServer";
    /** The SOAPAction the bus sends to the query service. */
    public static final String SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.local";
    /** The servlet DQServer answers on. */
    public static final String SERVLET = "/IBMXmlAnalysis";
    /**
     * The installation's configuration files, each copied from the class path when HOME holds none:
     * pairs of the path under HOME and the class path resource. The relational metadata's vendor
     * rules sit where that code looks for them, under the bin folder.
     */
    private static final String[][] DEFAULT_CONFIGURATION = {
        {"configuration/startup.xml", "/configuration/startup.xml"},
        {"configuration/MFW4JConfig.xml", "/configuration/MFW4JConfig.xml"},
        {"configuration/mfw4jModel.xml", "/configuration/mfw4jModel.xml"},
        {"configuration/xqe.olapcacheservice.xml", "/configuration/xqe.olapcacheservice.xml"},
        {"bin/src/main/resources/etc/configuration/relmd/generic.xml", "/etc/configuration/relmd/generic.xml"}};
    private static final String KEY_FILE_PROPERTY = "cam.crypto.keyfile";
    /** The settings that join DQServer to this parent and its installation: set here, never handed on. */
    private static final String[] OWN_SETTINGS = {"-Dcubingservices_home=", "-Dcubingservices_data=", "-DParentProcessID=",
        "-DParentProcessPort=", "-Dccl.bin.dir=", "-D" + KEY_FILE_PROPERTY + "="};

    private final Process child;
    private final int port;
    private final long childPid;
    private final File log;
    /** The passport of the anonymous session this parent's requests run in. */
    private final String passport = UUID.randomUUID().toString();
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private BIBusParentProcess(Process child, int port, long childPid, File log)
    {
        this.child = child;
        this.port = port;
        this.childPid = childPid;
        this.log = log;
    }

    /**
     * Starts DQServer with the given home (holding cubeserver.xml; its bin and configuration
     * folders are the installation's) and data folders and the given class path, and waits for it
     * to report its port and pid. DQServer's output goes to DATA/dqserver.log.
     */
    public static BIBusParentProcess start(File home, File data, String classPath, Duration timeout)
            throws IOException
    {
        File bin = new File(home, "bin");
        File configuration = new File(home, "configuration");
        bin.mkdirs();
        configuration.mkdirs();
        data.mkdirs();
        // The JDBC drivers DQServer loads by name: none, those on the class path register themselves.
        File serverConfig = new File(home, "cubeserver.xml");
        if (!serverConfig.isFile())
        {
            Files.writeString(serverConfig.toPath(), "<cubeserver/>\n");
        }
        for (String[] installed : DEFAULT_CONFIGURATION)
        {
            File file = new File(home, installed[0]);
            if (!file.isFile())
            {
                try (InputStream in = BIBusParentProcess.class.getResourceAsStream(installed[1]))
                {
                    if (in == null)
                    {
                        throw new IOException("No " + file + " and no " + installed[1] + " on the class path");
                    }
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath());
                }
            }
        }
        // The bus and its services share the installation's key: DQServer gets the one this
        // process encrypts with (made here when it has none yet) in its configuration folder.
        File keyFile = new File(configuration, "crypto/symmetric.key");
        if (System.getProperty(KEY_FILE_PROPERTY) == null)
        {
            System.setProperty(KEY_FILE_PROPERTY, keyFile.getAbsolutePath());
        }
        keyFile.getParentFile().mkdirs();
        Files.write(keyFile.toPath(), installationKey());
        File log = new File(data, "dqserver.log");
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            List<String> cmd = new ArrayList<>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(absolute(classPath));
            cmd.add("-Dcubingservices_home=" + home.getAbsolutePath());
            cmd.add("-Dcubingservices_data=" + data.getAbsolutePath());
            cmd.add("-DParentProcessID=" + ProcessHandle.current().pid());
            cmd.add("-DParentProcessPort=" + listener.getLocalPort());
            cmd.add("-Dccl.bin.dir=" + bin.getAbsolutePath());
            cmd.add("-D" + KEY_FILE_PROPERTY + "=" + keyFile.getAbsolutePath());
            // The settings this process was started with (the cube properties folder, the Essbase
            // outlines, the install folder, the configuration files...) reach DQServer too.
            for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments())
            {
                if (option.startsWith("-D") && !ownSetting(option))
                {
                    cmd.add(option);
                }
            }
            cmd.add(DQSERVER_CLASS);
            Process child = new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true)
                    .redirectOutput(log).start();
            try (Socket s = accept(listener, child, timeout);
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)))
            {
                int port = Integer.parseInt(in.readLine().trim());
                long pid = Long.parseLong(in.readLine().trim());
                return new BIBusParentProcess(child, port, pid, log);
            }
            catch (IOException | RuntimeException e)
            {
                child.destroyForcibly();
                throw new IOException("DQServer did not report its port (see " + log + "): " + e, e);
            }
        }
    }

    private static boolean ownSetting(String option)
    {
        for (String own : OWN_SETTINGS)
        {
            if (option.startsWith(own))
            {
                return true;
            }
        }
        return false;
    }

    /** The key this process's access manager encrypts with. */
    private static byte[] installationKey() throws IOException
    {
        try
        {
            Method getKey = Class.forName("com.norbevia.accman.jcam.crypto.CAMKeyStore").getDeclaredMethod("getKey");
            getKey.setAccessible(true);
            return ((SecretKey) getKey.invoke(null)).getEncoded();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException("Cannot read the installation's key", e);
        }
    }

    /** The class path with its entries made absolute, since DQServer runs in the bin folder. */
    private static String absolute(String classPath)
    {
        StringBuilder path = new StringBuilder();
        for (String entry : classPath.split(File.pathSeparator))
        {
            if (path.length() > 0)
            {
                path.append(File.pathSeparator);
            }
            path.append(entry.isEmpty() ? entry : new File(entry).getAbsolutePath());
        }
        return path.toString();
    }

    /** Waits for the child's call, giving up when it ends first or the time runs out. */
    private static Socket accept(ServerSocket listener, Process child, Duration timeout) throws IOException
    {
        long end = System.nanoTime() + timeout.toNanos();
        listener.setSoTimeout(250);
        while (true)
        {
            try
            {
                return listener.accept();
            }
            catch (SocketTimeoutException e)
            {
                if (!child.isAlive())
                {
                    throw new IOException("DQServer ended with exit code " + child.exitValue());
                }
                if (System.nanoTime() > end)
                {
                    throw e;
                }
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

    /** DQServer's output. */
    public File getLog()
    {
        return log;
    }

    /**
     * The credentials element's text for a user name and password, as the bus sends it: the
     * credential XML encrypted with the installation's key, base64-coded, inside an
     * encryptedValue element.
     */
    public String credentials(String username, String password) throws Exception
    {
        Element credential = DocumentHelper.createElement("credential");
        credential.addElement("username").setText(username);
        credential.addElement("password").setText(password);
        return encrypt(credential);
    }

    private static String encrypt(Element credential) throws Exception
    {
        byte[] sealed = new CAMFactory("XQE").createEncryptingSession()
                .encryptData(credential.asXML().getBytes(StandardCharsets.UTF_8));
        Element encrypted = DocumentHelper.createElement("credential");
        encrypted.addElement("encryptedValue").setText(base64.encode(0, sealed));
        return encrypted.asXML();
    }

    /**
     * Encrypts, as the bus does, each credentials element of the request whose credential is
     * written out (a credential element with a user name and password, as an element or as text).
     */
    static void encryptCredentials(Element request) throws Exception
    {
        for (Object node : request.selectNodes("descendant-or-self::credentials"))
        {
            Element credentials = (Element) node;
            Element credential = credentials.element("credential");
            if (credential == null && credentials.getTextTrim().startsWith("<"))
            {
                credential = DocumentHelper.parseText(credentials.getTextTrim()).getRootElement();
            }
            if (credential != null && credential.getName().equals("credential") && credential.element("encryptedValue") == null)
            {
                credentials.clearContent();
                credentials.setText(encrypt(credential));
            }
        }
    }

    /** Builds a bus envelope whose body holds the given request element and sends it. */
    public String send(String requestElementXml) throws Exception
    {
        return send(DocumentHelper.parseText(requestElementXml).getRootElement());
    }

    /**
     * A bus envelope for a request of this parent's session: its header carries the session's CAM
     * passport, as the bus's requests do.
     */
    public BIBusEnvelope envelope()
    {
        BIBusEnvelope envelope = new BIBusEnvelope();
        envelope.getCAM().addElement("CAMPassport").addElement("id").setText(passport);
        return envelope;
    }

    /** Builds a bus envelope whose body holds the given request element and sends it. */
    public String send(Element request) throws Exception
    {
        BIBusEnvelope envelope = envelope();
        envelope.getBody().add(request.getParent() == null && request.getDocument() == null ? request : request.createCopy());
        return send(envelope);
    }

    /** POSTs the envelope to DQServer and returns the answer's body. */
    public String send(BIBusEnvelope envelope) throws Exception
    {
        return http.send(post(envelope), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }

    private HttpRequest post(BIBusEnvelope envelope) throws IOException
    {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + SERVLET))
                .header("SOAPAction", SOAP_ACTION)
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope.getAsString(), StandardCharsets.UTF_8))
                .build();
    }

    /** Waits for DQServer to end by itself; true if it did within the time. */
    public boolean waitFor(Duration timeout) throws InterruptedException
    {
        return child.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    public int exitValue()
    {
        return child.exitValue();
    }

    /**
     * Stops DQServer as its parent does, with a shutdown request (DQServer then ends normally and
     * clears its running indicator); one that has not ended within 30 seconds is killed.
     */
    @Override
    public void close()
    {
        try
        {
            if (child.isAlive())
            {
                send(DocumentHelper.createElement("shutdown"));
            }
        }
        catch (Exception e)
        {
            // it may have ended already; it is killed below if not
        }
        try
        {
            if (!child.waitFor(30, TimeUnit.SECONDS))
            {
                child.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
        catch (InterruptedException e)
        {
            child.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Usage: BIBusParentProcess HOME DATA REQUEST.xml... Starts DQServer on the class path of this
     * process and sends the request element of each file in turn in a bus envelope, in one query
     * service session as the bus does, each once the one before it is answered; a cancel is sent
     * while the request before it runs (after a second). Each "${NAME}" in a file is replaced by
     * the value of the last NAME attribute of the answers before it (such as ${masterDatasetId}).
     * Prints the answers in the order of the files and stops DQServer.
     */
    public static void main(String[] args) throws Exception
    {
        String session = UUID.randomUUID().toString();
        Map<String, String> answered = new HashMap<>();
        Deque<CompletableFuture<HttpResponse<String>>> pending = new ArrayDeque<>();
        try (BIBusParentProcess parent = start(new File(args[0]), new File(args[1]), System.getProperty("java.class.path"),
                Duration.ofMinutes(2)))
        {
            for (int i = 2; i < args.length; i++)
            {
                String text = Files.readString(new File(args[i]).toPath());
                Element request = DocumentHelper.parseText(text).getRootElement();
                if (request.getName().equals("cancel") && !pending.isEmpty())
                {
                    try
                    {
                        pending.getLast().get(1, TimeUnit.SECONDS);
                    }
                    catch (TimeoutException | ExecutionException e)
                    {
                        // still running: it is the one to cancel
                    }
                }
                else if (!parent.printAnswers(pending, answered))
                {
                    return;
                }
                Matcher name = Pattern.compile("\\$\\{(\\w+)\\}").matcher(text);
                StringBuilder filled = new StringBuilder();
                while (name.find())
                {
                    name.appendReplacement(filled, Matcher.quoteReplacement(answered.getOrDefault(name.group(1), name.group())));
                }
                request = DocumentHelper.parseText(name.appendTail(filled).toString()).getRootElement();
                encryptCredentials(request);
                BIBusEnvelope envelope = parent.envelope();
                envelope.getBody().add(request);
                envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", session).addAttribute("create", "true");
                pending.add(parent.http.sendAsync(parent.post(envelope), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
            }
            parent.printAnswers(pending, answered);
        }
    }

    /**
     * Prints the answers in order as they come, keeping their attributes' values by name; false
     * when DQServer ended without answering (as it does a shutdown request).
     */
    private boolean printAnswers(Deque<CompletableFuture<HttpResponse<String>>> pending, Map<String, String> answered)
            throws Exception
    {
        while (!pending.isEmpty())
        {
            String answer;
            try
            {
                answer = pending.removeFirst().get().body();
            }
            catch (ExecutionException e)
            {
                if (!waitFor(Duration.ofSeconds(30)))
                {
                    throw e;
                }
                System.out.println("DQServer ended, exit code " + exitValue());
                return false;
            }
            System.out.println(answer);
            Matcher attribute = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(answer);
            while (attribute.find())
            {
                answered.put(attribute.group(1), attribute.group(2));
            }
        }
        return true;
    }
}

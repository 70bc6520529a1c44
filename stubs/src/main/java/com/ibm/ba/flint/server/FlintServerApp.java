package com.ibm.ba.flint.server;

import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.core.GeneralException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Stands in for the flint compute server application, which can't be had; it is the main class
 * the launcher (JavaProcessLauncher) starts. It speaks the server's wire protocol (Thrift compact
 * protocol on a socket, services multiplexed by name, each call header followed by the client's
 * context map) and answers the CoreService: client ids, time zone, memory, ping, quiesce and
 * shutdown. The dataset, row buffer, query, predict and testing services are not served.
 * <p>
 * Arguments, as the launcher passes them: -host H, -port P (0 for any free port), -portFile F
 * (where the bound port is written), -appConfStdIn (settings read from stdin between the
 * ==BEGIN-FLINT-CONF== and ==END-FLINT-CONF== lines; flint.ssl.enabled with flint.ssl.keyStore
 * and flint.ssl.keyStorePassword turn on SSL), -keepAliveByStdIn (exit once stdin closes); the
 * other launcher arguments are accepted and not used. Start by hand:
 * {@code java -cp ... com.ibm.ba.flint.server.FlintServerApp -host 127.0.0.1 -port 58008}.
 */
public class FlintServerApp {
    private static final String CONF_HEADER = "==BEGIN-FLINT-CONF==";
    private static final String CONF_FOOTER = "==END-FLINT-CONF==";

    private final TServerSocket socket;
    private final TServer server;
    private final AtomicLong nextClientId = new AtomicLong(1);
    private volatile boolean quiesced;

    public FlintServerApp(String host, int port, Map<String, String> conf) throws TException {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        processor.registerProcessor("CoreService", new CoreService.Processor<CoreService.Iface>(new Core()));
        if (Boolean.parseBoolean(conf.get("flint.ssl.enabled"))) {
            TSSLTransportFactory.TSSLTransportParameters ssl = new TSSLTransportFactory.TSSLTransportParameters();
            ssl.setKeyStore(conf.get("flint.ssl.keyStore"), conf.get("flint.ssl.keyStorePassword"));
            socket = TSSLTransportFactory.getServerSocket(port, 0, new InetSocketAddress(host, port).getAddress(), ssl);
        } else {
            socket = new TServerSocket(new InetSocketAddress(host, port));
        }
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(processor)
                .protocolFactory(new ContextReadingProtocolFactory()));
    }

    /** @return the port the server is bound to */
    public int getPort() {
        return socket.getServerSocket().getLocalPort();
    }

    public void serve() {
        server.serve();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        String host = "localhost";
        int port = 58008;
        String portFile = null;
        boolean confOnStdIn = false;
        boolean keepAliveByStdIn = false;
        for (int i = 0; i < args.length; ++i) {
            switch (args[i]) {
            case "-host":
                host = unquote(args[++i]);
                break;
            case "-port":
                port = Integer.parseInt(unquote(args[++i]));
                break;
            case "-portFile":
                portFile = unquote(args[++i]);
                break;
            case "-appConfStdIn":
                confOnStdIn = true;
                break;
            case "-keepAliveByStdIn":
                keepAliveByStdIn = true;
                break;
            default:
                // the launcher's other options (workers, folders, metrics) mean nothing here
                break;
            }
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Map<String, String> conf = confOnStdIn ? readConf(stdin) : new HashMap<String, String>();
        FlintServerApp app = new FlintServerApp(host, port, conf);
        if (null != portFile) {
            Files.write(Paths.get(portFile), Integer.toString(app.getPort()).getBytes(StandardCharsets.UTF_8));
        }
        if (keepAliveByStdIn) {
            Thread watcher = new Thread(() -> {
                try {
                    while (null != stdin.readLine()) {
                        // keep reading until the launcher closes stdin
                    }
                } catch (IOException e) {
                    // a broken stdin ends the server too
                }
                app.stop();
            });
            watcher.setDaemon(true);
            watcher.start();
        }
        System.out.println("Flint stand-in serving on " + host + ":" + app.getPort());
        app.serve();
    }

    private static String unquote(String value) {
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    private static Map<String, String> readConf(BufferedReader in) throws IOException {
        Map<String, String> conf = new HashMap<>();
        boolean inBlock = false;
        for (String line = in.readLine(); null != line; line = in.readLine()) {
            if (CONF_HEADER.equals(line)) {
                inBlock = true;
            } else if (CONF_FOOTER.equals(line)) {
                break;
            } else if (inBlock && line.indexOf('=') > 0) {
                conf.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return conf;
    }

    /** The CoreService of the stand-in. */
    private class Core implements CoreService.Iface {
        @Override
        public void ping() {
        }

        @Override
        public long getClientId() {
            return nextClientId.getAndIncrement();
        }

        @Override
        public List<Long> getClients() {
            List<Long> clients = new ArrayList<>();
            for (long id = 1; id < nextClientId.get(); ++id) {
                clients.add(id);
            }
            return clients;
        }

        @Override
        public List<String> getRegisteredServices() {
            List<String> services = new ArrayList<>();
            services.add("CoreService");
            return services;
        }

        @Override
        public Map<String, Long> getMemory() {
            Runtime rt = Runtime.getRuntime();
            Map<String, Long> memory = new HashMap<>();
            memory.put("max", rt.maxMemory());
            memory.put("total", rt.totalMemory());
            memory.put("free", rt.freeMemory());
            return memory;
        }

        @Override
        public String getTimeZoneId() {
            return ZoneId.systemDefault().getId();
        }

        @Override
        public boolean cancelByClientId(long clientId) {
            // no request runs for long here, so there is never one to cancel
            return false;
        }

        @Override
        public void configureLogLevels(String rootLevel, Map<String, String> loggerLevels) throws GeneralException {
            if (null == rootLevel || rootLevel.isEmpty()) {
                throw new GeneralException("rootLevel is required");
            }
        }

        @Override
        public boolean quiesce(long timeoutSeconds) {
            quiesced = true;
            return true;
        }

        @Override
        public void unquiesce() {
            quiesced = false;
        }

        @Override
        public void shutdown() {
            new Thread(FlintServerApp.this::stop).start();
        }
    }

    /** Reads away the context map that flint clients write after each call header. */
    private static class ContextReadingProtocolFactory implements TProtocolFactory {
        private static final long serialVersionUID = 1L;

        @Override
        public TProtocol getProtocol(TTransport transport) {
            return new TProtocolDecorator(new TCompactProtocol(transport, 16777216L, 1000000L)) {
                @Override
                public TMessage readMessageBegin() throws TException {
                    TMessage message = super.readMessageBegin();
                    if (message.type == TMessageType.CALL || message.type == TMessageType.ONEWAY) {
                        int entries = readI32();
                        for (int i = 0; i < entries; ++i) {
                            readString();
                            readString();
                        }
                    }
                    return message;
                }
            };
        }
    }
}

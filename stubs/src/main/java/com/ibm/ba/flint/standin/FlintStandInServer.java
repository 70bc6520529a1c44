package com.ibm.ba.flint.standin;

import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.core.GeneralException;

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
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Stands in for the flint compute server, which can't be had: it speaks the server's wire
 * protocol (Thrift compact protocol on a plain socket, services multiplexed by name, each call
 * header followed by the client's context map) and answers the CoreService: client ids, time
 * zone, ping, quiesce and shutdown. The dataset, row buffer and query services are not served.
 * Start: {@code java -cp ... com.ibm.ba.flint.standin.FlintStandInServer [port]} (port 58008
 * when left out); it prints "serving on port N" once it accepts connections.
 */
public class FlintStandInServer {
    private final TServer server;
    private final AtomicLong nextClientId = new AtomicLong(1);
    private volatile boolean quiesced;

    public FlintStandInServer(int port) throws TException {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        processor.registerProcessor("CoreService", new CoreService.Processor<CoreService.Iface>(new Core()));
        TServerSocket socket = new TServerSocket(port);
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(processor)
                .protocolFactory(new ContextReadingProtocolFactory()));
    }

    public void serve() {
        server.serve();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 58008;
        FlintStandInServer standIn = new FlintStandInServer(port);
        System.out.println("serving on port " + port);
        standIn.serve();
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
            new Thread(FlintStandInServer.this::stop).start();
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

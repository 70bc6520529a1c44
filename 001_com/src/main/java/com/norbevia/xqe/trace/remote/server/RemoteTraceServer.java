package com.norbevia.xqe.trace.remote.server;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A simple socket server which listens on a socket and redistributes trace output
 * to any attached clients.
 * 
 * This class is a singleton as only one trace server process is required to listen
 * to a given port.
 * 
 * Example usage:
 * <code>
 *   RemoteTraceServer.getInstance().startServer();
 *   System.setOut( 
 *      new PrintStream( 
 *         RemoteTraceServer.getInstance().getOutChannel().getOutputStream(), true, "UTF-8" ) ); <-- Always sending based on UTF-8!
 *   System.setErr(
 *      new PrintStream(
 *         RemoteTraceServer.getInstance().getErrChannel().getOutputStream(), true, "UTF-8" ) );
 * </code>
 */
public final class RemoteTraceServer {
	
	private static final int DEFAULT_PORT = 9555;
	/**
	 * accept() blocks for at most this many milliseconds, so serverLoop rechecks serverStarted at
	 * least about once a second. This limits how long stopServer waits.
	 */
	private static final int SO_TIMEOUT = 1000;
	
	private static final String LOG_EVENT_GROUP = "RemoteTraceServer";
	
	private static final SingletonHelper<RemoteTraceServer> SINGLETON_HELPER = new SingletonHelper<RemoteTraceServer>() {
		protected RemoteTraceServer newInstance() { return new RemoteTraceServer(); }
		protected void initializeImpl(RemoteTraceServer theInstance) { theInstance.startServer(); }
		protected void releaseImpl(RemoteTraceServer theInstance) { theInstance.stopServer(); }
	};
	
	//----------------------------------------------------------------------------
	
	private volatile boolean serverStarted = false;
	private volatile boolean serverStopped = true;
	
	private Thread listenerThread = null;
	
	private ServerSocket listenerSocket = null;
	
	private final List<Socket> clientSockets = new ArrayList<Socket>();
	private final Object clientSocketsLock = new Object();
	private final Set<Socket> noddyClients = Collections.synchronizedSet( new HashSet<Socket>() );
	
	private final TraceChannelImpl outChannel = new TraceChannelImpl("out");
	private final TraceChannelImpl errChannel = new TraceChannelImpl("err");
	
	private XQELogger logger = null;
	
	//----------------------------------------------------------------------------
	
	private RemoteTraceServer() { }
	
	//----------------------------------------------------------------------------
	
	public ITraceChannel getOutChannel() { return outChannel; }
	public ITraceChannel getErrChannel() { return errChannel; }
	
	//----------------------------------------------------------------------------
	
	/**
	 * Start the server.  Must be called before any messages can be sent.
	 */
	public synchronized void startServer() {
		
		// Calling this twice without stopping in between throws.
		if (!serverStopped) { 
			throw new IllegalStateException(); 
		}
		
		// The server only starts when the enableTraceServer system property is set
		// and remoteTraceServer[@enabled] is true in the XQE configuration.
		if (null == System.getProperty("enableTraceServer")) {
			return;
		}
		
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		logger = XQELog.getLogger(ServiceEnumeration.XQE, ServiceEnumeration.XQE.name(), LOG_EVENT_GROUP, LogLevel.INFO);

		if (!config.getBooleanProperty("remoteTraceServer[@enabled]", false)) {
			return;
		}
		
		int port = config.getIntProperty("remoteTraceServer[@port]", DEFAULT_PORT);
		logger.log(LogLevel.INFO, "Starting server on port " + port);
		
		try {
			
			listenerSocket = new ServerSocket(port);
			listenerSocket.setSoTimeout(SO_TIMEOUT);
			
		} catch (IOException ex) {
			
			logger.log(LogLevel.ERROR, ex);
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
		}
		
		listenerThread = new Thread() {
			public void run() { RemoteTraceServer.this.serverLoop(); }
		};
		
		// The flags are set before start() so the new thread sees serverStarted as true on its
		// first check.
		serverStopped = false;
		serverStarted = true;
		listenerThread.start();
	}
	
	/**
	 * Stops the server.
	 */
	public synchronized void stopServer() {
		
		// If startServer returned early, serverStarted is still false and logger may be null, so
		// nothing here is touched.
		if (!serverStarted) { return; }
		
		logger.log(LogLevel.INFO, "Stopping server");
		
		serverStarted = false;
		while (!serverStopped) {
			try {
				// wait() releases this monitor so serverLoop can enter its final synchronized
				// block and call notify. The loop also covers spurious wakeups, and interrupts are
				// ignored.
				this.wait();
			} catch (InterruptedException e) {
			}
		}
		
		logger.log(LogLevel.INFO, "Server stopped.");
	}
	
	//----------------------------------------------------------------------------
	
	private void serverLoop() {
		
		while (serverStarted) {
			
			// remove any clients which were marked as failed while sending
			synchronized (clientSocketsLock) {
				// The synchronized set must be locked by hand while iterating. The lock order is
				// always clientSocketsLock, then noddyClients.
				synchronized (noddyClients) {
					
					for (Socket client : noddyClients) {
						
						logger.log(LogLevel.TRACE, "Removing noddy client: " + client.getRemoteSocketAddress().toString());
						clientSockets.remove(client);
					}
					noddyClients.clear();
				}
				// sanity check to remove all disconnected sockets
				Iterator<Socket> clientIter = clientSockets.iterator();
				while (clientIter.hasNext()) {
					Socket client = clientIter.next();
					if (!client.isConnected()) {
						logger.log(LogLevel.TRACE, "Removing disconnected client: " + client.getRemoteSocketAddress().toString());
						clientIter.remove();
					}
				}
			}

			// accept and connect a new client
			try {
				
				Socket client = listenerSocket.accept();
				logger.log(LogLevel.INFO, "Accepted client connection from " + client.getRemoteSocketAddress().toString());
				synchronized (clientSocketsLock) {
					clientSockets.add(client);
				}
			
			} catch (SocketTimeoutException ex) {
				// Do nothing - just try again... this keeps the server loop responsive.
				continue; 
			} catch (IOException ex) {
				// Otherwise, stop the server.
				logger.log(LogLevel.ERROR, ex); 
				break;
			}
		} // End while (serverStarted)

		logger.log(LogLevel.INFO, "Closing server socket.");
		// If we are done with our little infinite loop, bring down
		// the server socket and any attached clients.
		if (!listenerSocket.isClosed()) {
			try { 
				listenerSocket.close(); 
			} catch (IOException ex) { 
				logger.log(LogLevel.WARN, ex); 
			}
		}

		logger.log(LogLevel.INFO, "Closing client sockets.");
		noddyClients.clear();
		synchronized (clientSocketsLock) {
			for (Socket client : clientSockets) {
				try { 
					if (!client.isClosed()) {
						client.close(); 
					}
				}
				catch (IOException ex) { 
					logger.log(LogLevel.WARN, ex); 
				}
			}
			clientSockets.clear();
		}
		// This is reached both when stopServer clears the flag and when accept fails. Either way
		// it releases stopServer.
		synchronized (this) {
			serverStarted = false;
			serverStopped  = true;
			this.notify();
		}
	}
	
	//----------------------------------------------------------------------------
	
	/**
	 * Internal class representing a binary channel.
	 */
	private final class TraceChannelImpl implements ITraceChannel {
		
		private final String name;
		private final byte[] encodedName;
		private final OutputStream stream;
		
		TraceChannelImpl(String theName) {
			
			this.stream = new ChannelOutputStream(this);
			this.name = theName;
			try {
				encodedName = theName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
			} 
		}
		
		public String getName() { return name; }
		public OutputStream getOutputStream() { return stream; }
		
		private void send(ByteBuffer buffer) {
			
			if (!serverStarted) { return; }
			
			// The mark is reset after each client, so every client gets the same range of bytes.
			buffer.mark();
			List<Socket> clients;
			synchronized (clientSocketsLock) {
				// Copying the list under the lock means slow socket writes never hold
				// clientSocketsLock, so serverLoop can keep accepting clients during a send.
				clients = new ArrayList<Socket>(clientSockets);
			}
			for (Socket client : clients) {
				sendToClient(client, buffer);
				buffer.reset();
			}
		}
		
		private void sendToClient(Socket client, ByteBuffer buffer) {
			
			if (!client.isConnected() || client.isOutputShutdown()) {
				logger.log(LogLevel.WARN, "Marking invalid client for removal: " + client.getRemoteSocketAddress().toString());
				noddyClients.add(client);
				return;
			}
			
			/*
			 * This can throw an IOException if the socket is in bad shape; the client
			 * is then added to the noddy list and serverLoop removes it later.
			 */
				
			try {
				// Locking on the socket keeps a whole frame together when the out and err channels
				// write to the same client at once. A frame is a big-endian int name length, the
				// UTF-8 name, an int message length, then the message. For channel "out" and 10
				// message bytes, that is 4 + 3 + 4 + 10 = 21 bytes.
				synchronized (client) {
					DataOutputStream dataStream = new DataOutputStream(client.getOutputStream());
				
					//write the channel name length
					dataStream.writeInt(encodedName.length);
					//write the channel name
					dataStream.write(encodedName);
					//write the message length
					dataStream.writeInt(buffer.remaining());
					//write the message
					dataStream.write(buffer.array(), buffer.position(), buffer.remaining());
				}
			} catch (IOException ex) {
				logger.log(LogLevel.WARN, "Client error from "+client.getRemoteSocketAddress().toString()+": ", ex);
				//don't remove it here because clientSockets is guarded by clientSocketsLock;
				//serverLoop removes the client later.
				noddyClients.add(client);
			}
		}
	}
	
	//----------------------------------------------------------------------------
	
	private static final class ChannelOutputStream extends OutputStream {
	
		private static final int BUFFER_SIZE = 1024;
		private static final int BYTE_MASK = 0xFF;
		
		private final TraceChannelImpl channel;
		private final ByteBuffer buffer;
		
		ChannelOutputStream(TraceChannelImpl theChannel) {
			channel = theChannel;
			buffer = ByteBuffer.allocate(BUFFER_SIZE);
		}
		
		@Override
		public synchronized void write(int b) throws IOException {
			
			// The buffer flushes when full, so each frame carries at most 1024 bytes.
			if (!buffer.hasRemaining()) {
				this.flush();
			}
			// Only the low 8 bits of b are stored, as OutputStream expects.
			buffer.put((byte)(b & BYTE_MASK));
		}

		@Override
		public synchronized void write(byte[] b) throws IOException {
			// The inherited methods call write(int) once per byte. Holding this monitor keeps one
			// call's bytes together against other writers.
			super.write(b);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
		}

		@Override
		public synchronized void flush() throws IOException {
			
			// An empty flush still sends a frame with message length 0 (11 bytes for "out"). If
			// the server is not started, the buffered bytes are dropped.
			buffer.flip();
			channel.send(buffer);
			buffer.clear();
		}

		@Override
		public void close() throws IOException {
			// The stream belongs to its channel for the life of the server and cannot be closed.
			throw new UnsupportedOperationException();
		}
	}

	//----------------------------------------------------------------------------
	
	public static RemoteTraceServer getInstance() {
		
		return SINGLETON_HELPER.getInstance();
	}
	
	public static void releaseInstance() {
		
		SINGLETON_HELPER.releaseInstance();
	}
	
	//----------------------------------------------------------------------------
	
}

package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqebifw.cubingservices.messaging.MsgBox;
import com.norbevia.xqebifw.cubingservices.messaging.SSLMsgBox;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAResponseMessage;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

public class SSLRequestDispatcher extends RequestDispatcher
{
	/**
	 * Binds the listener socket, reports the port, then starts the worker pool; returns whether
	 * the pool started.
	 */
	public boolean initialize(V5QueryHandler handler) {
		v5QueryHandler = handler;
		// STEP 0: store xmla handler to use later by the worker threads.
		priority = Thread.NORM_PRIORITY + 4;

		dispatchTimeout = 10;
		if (v5QueryHandler != null){
			v5QueryHandler.registerServerListener(this);
		}
		// Matches the 21 minimum and maximum threads given to the worker pool below.
		setConcurrency(21, 21);
		
	
		// CALL Method to Listen to incoming requests.
		setupServiceListener();

		//CALL Method to Register Server URL
		setupServerURL();
		// Must follow setupServiceListener, which sets commPort to the actually bound port.
		sendBackBoundPortNumbers();
		
		threadPool = new WorkerThreadPool(new LinkedBlockingQueue<Runnable>(),
			21, 21, 2000L);
		active = threadPool.start();

		return active;
	}

	/**
	 * Static and shared: socket readers offer sessions with pending input, and listen() takes them
	 * for execution.
	 */
	private static final LinkedBlockingQueue<SSLSession> AVAILABLE_SESSIONS = new LinkedBlockingQueue<SSLSession>();

	private static final ThreadPool SOCKET_READER_POOL = ThreadPool.getInstance();
	
	/**
	 * Adds current minus currentConcurrency boxes, e.g. current 21 and concurrency 5 gives 16;
	 * poolSize counts only those accepted by the queue.
	 */
	protected void addMsgBox(int current, int max, int currentConcurrency)
	{
		if (currentConcurrency < current)
		{
			int numToAdd = current - currentConcurrency;
			for (int i = (numToAdd - 1); i >= 0; i--)
			{
				SSLMsgBox msgBox = new SSLMsgBox();
				if (availableMsgBoxes.offer(msgBox))
				{
					poolSize.incrementAndGet();
				}

			}

		}
	}

	public static MsgBox createOneTimeUseMsgBox()
	{
		SSLMsgBox sslMsgBox = new SSLMsgBox();
		return sslMsgBox;
	}


	//Register a sample url string for information purposes.
	protected void setupServerURL(){
		StringBuilder url = new StringBuilder("https://");
		try{
			url.append(InetAddress.getLocalHost().getHostName());		
		}catch (UnknownHostException e){
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e, "Unable to determine server name");
		}

		url.append(":").append(commPort).append("/").append("IBMXmlAnalysis");
		V5QueryHandler.setServerURL(url.toString());
	}
	
	
	//Take the port on which the server is listening for requests and send it back to its parent
	//process which is the clouds server based on QService spawning the XQE server.
	//The parent process ClouldServer uses this port number to send Query Objects back to the spawned server.

	protected void sendBackBoundPortNumbers()
	{
		// Turned off when LocalProcessPort is set, since the port is then known to the parent
		// another way.
		if(sendBackPortNumber){
			try{
				//Extract the port number of the parent process (CloudsServer) from the System Property
				int queryServicePort = 0;
				String parentPort = System.getProperty("ParentProcessPort");
				//parentPort can be null if this service was not spawned by the clouds server.
				//If that is the case, we skip the handshake. The QService spawned process can be easily debugged
				//from within Eclipse by doing this. No need for a daemon handshake, the xqe server will just run in a standalone fashion.
				if(parentPort == null){
					return;
				}
				queryServicePort = Integer.parseInt(parentPort);
				// Connects to the parent process on ParentProcessPort.
				SSLSocket sslSocket = (SSLSocket)CryptoProvider.createSocket((String)null, queryServicePort, true);
				OutputStream outStream = new BufferedOutputStream(sslSocket.getOutputStream());
				StringBuilder strBldr = new StringBuilder();
				// Sends two CRLF-terminated lines: the bound port, then this process id.
				strBldr.append(String.valueOf(commPort)).append(XMLAResponseMessage.CRLF);		
				strBldr.append(String.valueOf(getLocalProcessId())).append(XMLAResponseMessage.CRLF);		
				outStream.write(strBldr.toString().getBytes());
				outStream.flush();
				outStream.close();
				sslSocket.close();
			}catch(Exception e){
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e, "Unable to determine communication port number");
			}
		}
	}
	
	private static int getLocalProcessId(){
		RuntimeMXBean rtmxb = ManagementFactory.getRuntimeMXBean();
		String beanName = rtmxb.getName();
		// Relies on the runtime name having the form pid@host, e.g. "1234@srv" gives 1234; a name
		// without '@' throws.
		return Integer.parseInt(beanName.substring(0, beanName.indexOf("@")));
	}

	
	public void listen() {
		Thread t = Thread.currentThread();
		t.setPriority(priority);

		Callable<Void> socketListener = new SocketListener<Void>();
		Thread listenerThread = new Thread(new FutureTask<Void>(socketListener), "ListenerThread");
		listenerThread.start(); //Thread to make a round robin check of sockets available for reading.
		SSLSession availableSession = null;
		while (!isShutDown()){
			try{				
				// Blocks until a session arrives; the loop sees a shutdown only after take returns
				// or is interrupted.
				availableSession = AVAILABLE_SESSIONS.take(); // This waits endlessly until it has a value.
				if(availableSession!= null){
					availableSession.setUsed();

					if (!execCom(availableSession))
					{
						// There is only one place where we can get a rejected execution and that is from
						// the standard lock, shutdown cannot happen so in theory this should never happen.
						LOGGER.log("Threadpool rejected session. " + availableSession.toString());
						availableSession.setFree();
					}
					// Cleared so a later exception cannot leave a stale reference to a session
					// already handed off.
					availableSession = null; // Need to reset to null so there are no duplicate instances of the session,
					// if there is an exception between here and the next assignment above
				}
			}catch(Exception e){
				LOGGER.log("Socket Exception.", e);

			}
		}
	}

	private class SocketListener<V> implements Callable<V>{
		public V call()
		{
			try{
				SSLSocket sslSocket = null;
				while(!isShutDown()){					
										
					// Only an IOException or IllegalStateException ends the loop, and either one
					// puts the dispatcher into shutdown.
					sslSocket = (SSLSocket) commSocket.accept();
					sslSocket.setTcpNoDelay(true);
					AVAILABLE_SESSIONS.offer(SSLRequestDispatcher.this.getNewQuerySession(sslSocket));					
				}
			}catch(IOException ioe){
				setShutDown(ioe);
			}catch(IllegalStateException ie){
				setShutDown(ie);
			}
			return null;

		}

	}

	public static void addAvailableSession(SSLSession availableSession){
		AVAILABLE_SESSIONS.offer(availableSession);
	}

	public static ThreadPool getSocketReaderPool(){
		return SOCKET_READER_POOL;
	}

	public void shutdown()
	{
		if (active)
		{
			setShutDown("Shutdown request to terminate communication.");

			// Stops the workers before the socket readers so no reader re-queues a session for a
			// stopped pool.
			threadPool.stopNow();
			SOCKET_READER_POOL.shutdown();

			AVAILABLE_SESSIONS.clear();
			active = false;

		}
	}
	public void run()
	{
		listen();
		// Runs only after listen() returns, that is after shutdown has been set.
		super.closeAllSessions();
		availableMsgBoxes.clear();
		try{
			commSocket.close();
		}catch(Exception e){
			//ignore
		}
	}
	
	
	protected void setupServiceListener() {
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// 0 lets the server socket pick a free port; LocalProcessPort, when present, overrides the
		// configured value.
		commPort=0;
		if (config != null) {
			commPort = config.getIntProperty("network.xqeService[@port]", 0);
		} 
		
		String localPort = System.getProperty("LocalProcessPort");
		if(localPort != null){ 
			commPort = Integer.parseInt(localPort);
			sendBackPortNumber=false; //Send back the port number to clouds server in a different way
		}
		
		//Create Server Socket, request needs to be async and the user level client will handle any requests that are not synchronized.
		//This socket is for requests that are not coming from the user level clients, the admin tool is the main example
		try {
			commSocket = CryptoProvider.createServerSocket(commPort, true);			
			//Will get a port number or 0 if automatically assigned , use the actual port number
			commPort = commSocket.getLocalPort();
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e, "Unable to initialize communications");
		}
		
	}
	
	protected SSLSession getNewQuerySession(SSLSocket sslSocket){
		SSLSession newSess =  produceSession();
		newSess.setSSLSocket(sslSocket);
		return newSess;
	}
	
	protected SSLSession produceSession() {
		SSLSession newSession = new SSLSession();
		long newId;
		Session prevSession;
		// Retries with the next id if the map already holds one, so each session in allSess has a
		// unique id.
		do {
			newId = sessionID.getAndIncrement();
			prevSession = allSess.putIfAbsent(newId, newSession);
		} while (prevSession != null);
		newSession.setId(newId);

		return newSession;
	}

	/**
	 * Closes and cleans up the session; returns false when its id is no longer in the map, e.g.
	 * after a second termination.
	 */
	public boolean terminateSession(Session s) {
		s.setTerminated();
		try
		{
			((SSLSession)s).closeSocket();
		}catch(Exception e){
			//ignore
		}
		long id = s.getId();

		// Not going to return it to the available session,
		// simply just clean up and allow it to be garbage collected
		s.cleanup();
		Object o = allSess.remove(Long.valueOf(id));
		if (o == null)
		{
			LOGGER.log("ID not found in map, possible duplicate termination.");
			return false;
		}

		return true;
	}

}

package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.cubingservices.messaging.MsgBox;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAResponseMessage;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The RequestDispatcher class implements the I/O thread and takes care of all client
 * requests. This thread is responsible for registering, selecting, and accepting 
 * incoming requests and distributing the task of processing the inputs to a thread 
 * pool of workers. Once a request is dispatched to the available pool of request 
 * workers, the selection key corresponding to that channel is deregistered for read 
 * operations (its interest set is cleared). For the duration of its involvement with 
 * the request worker thread, a session is not eligible for selection. Once the session 
 * is marked for read again, the client can send another request.
*/

public class RequestDispatcher implements IServerListener
{
	/** 
	 *  Private constants
	 */	

    // defaults used for querying to XQE
	private static final int DEFAULT_RETRY_COUNT = 7200;
	private static final int DEFAULT_SLEEP_PERIOD = 1*1000; // time in milliseconds

	protected int retryCount = DEFAULT_RETRY_COUNT;
	protected int sleepPeriod = DEFAULT_SLEEP_PERIOD;

	// Connection and concurrency defaults
	public static final int DEFAULT_QUERY_CONCURRENCY = 21;
	public static final int DEFAULT_MAX_CONCURRENCY = 21;
	public static final int DEFAULT_CONCURRENCY_INCREMENT = 10;
	protected volatile int maxConcurrency = DEFAULT_MAX_CONCURRENCY;
	//
	// Pending dispatches default mulitplies the computed delay 
	// by this number to determine timeout
	public static final long DISPATCH_TIMEOUT = 10;
	// Upper bound of the dispatch delay factor
	public static final long MAX_DISPATCH_TIMEOUTS = 1000;
	// keep-alive for worker threads
	public static final int COM_QUERY_KEEP_ALIVE = 2000;
	// size of a single message buffer
	public static final int BUF_SIZE = 256*1024;

	public static final int QUERY_LISTEN_PRIORITY = Thread.NORM_PRIORITY + 4;
	public static final int QUERY_IO_PRIORITY = Thread.NORM_PRIORITY + 3;
	
	/*	Private fields */
	protected int priority;
    
	/** This thread continues to run until the request dispatcher is shutdown. */
	private volatile boolean shutDown = false;
    
	// active indicates whether this request dispatcher can process requests or not.
	protected boolean active = false;
    
	protected V5QueryHandler v5QueryHandler;
    
	protected long dispatchTimeout;

    // used for bailout in case we loop forever, perhaps because of internal error
	private static final int MAX_CONSECUTIVE_RETRIES_ON_EMPTY_SELECT = 1000;
	private int consecutiveRetriesOnEmptySelect = 0;

	// pool of worker threads for query execution
	protected WorkerThreadPool threadPool;
	// keep track of the number of message boxes in the pool
	protected final AtomicInteger poolSize = new AtomicInteger();

	// messaging buffers available for use (as opposed to in use)
	protected final LinkedBlockingQueue<MsgBox> availableMsgBoxes = new LinkedBlockingQueue<MsgBox>();


	// connection fields 

	protected int commPort = 0; // actual tcp port being used by the running service 

	protected ServerSocket commSocket;
	private ServerSocketChannel commChannel;
	private Selector commSelector;
	private InetSocketAddress commAddr;
	private SelectionKey commSelectionKey;

	/**
	 *  Get the communications port number
	 */
	public int getCommPort() {
		return commPort;
	}

	// all active and inactive sessions 
	protected final ConcurrentHashMap<Long,Session> allSess = new ConcurrentHashMap<Long,Session>();  

	// start at 1
	protected final AtomicLong sessionID = new AtomicLong(1);

	private static XQEConfiguration
	configuration =
		XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	private final int threadSize =
		configuration.getIntProperty("general.maxNumberOfThreads[@value]", -1);
	protected static final XQELogger LOGGER =
			    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Disp",LogLevel.ERROR );

	protected boolean sendBackPortNumber = true;

	// selection keys to be re-enabled for read on the next pass of the listen loop
	private List<SelectionKey>  readSelectionKeys = new ArrayList<SelectionKey>();


	public boolean initialize(V5QueryHandler handler) {
		this.v5QueryHandler = handler;

		this.priority = QUERY_LISTEN_PRIORITY;

		this.dispatchTimeout = DISPATCH_TIMEOUT;	// milliseconds

		// register for configuration changes
		
		if(v5QueryHandler != null) {
			v5QueryHandler.registerServerListener(this);
		}
		
		setConcurrency(DEFAULT_QUERY_CONCURRENCY, DEFAULT_MAX_CONCURRENCY);

		// The order matters: the listener must be bound first so commPort is final before the URL
		// is built and the port is sent to the parent.
		setupServiceListener();
		
		setupServerURL();
		
		sendBackBoundPortNumbers();
		
		// set up the worker thread pool
		threadPool = new WorkerThreadPool(new LinkedBlockingQueue<Runnable>(), DEFAULT_QUERY_CONCURRENCY,
		                                  DEFAULT_MAX_CONCURRENCY, (long) COM_QUERY_KEEP_ALIVE);
		// The dispatcher is active only if the worker pool started. shutdown() does nothing while
		// active is false.
		this.active = this.threadPool.start();
		
		return this.active;
	}
    
	/**
	 * Adjust the number of message boxes so that it lies between core and max,
	 * trimming available boxes or allocating new ones as needed.
	 */
	protected synchronized void setConcurrency(int core, int max) {

		this.maxConcurrency = max;
		
		int currentConcurrency = getQueryConcurrency();
		
		// Clamping core to max keeps addMsgBox from ever growing the pool beyond max.
		if(core > max) core = max;
		
		// Nothing changes when the pool already lies within [core, max]. Growing only happens
		// below core, and shrinking only above max.
		if (currentConcurrency >= core && currentConcurrency <= max)
			return;

		if(currentConcurrency > max) {
			// trim the connection pool
			for(int i=currentConcurrency-max; i>0; i--) {
				// pull a message box from the pool for trimming
				MsgBox b = this.availableMsgBoxes.poll();
				if(b == null)
					// trimmed all we can
					return;
				
				// A box taken off the queue is simply dropped, and the count follows it. Boxes
				// currently lent to workers are untouched here; they are shed later in
				// returnQueryMsgBox while the pool is still above maxConcurrency.
				this.poolSize.decrementAndGet();
			}

			return;
		} 


		addMsgBox(core, max, currentConcurrency);
	}

	protected void addMsgBox(int core, int max, int currentConcurrency) {
		if (currentConcurrency < core) {
			// create a chunk of memory large enough for all of the messageboxes
			// we want to allocate.
			int numToAdd = core - currentConcurrency;

			// One direct allocation holds every new box. Its size is BUF_SIZE * numToAdd, so a
			// large gap between core and current multiplies into megabytes; 4 boxes already take 1
			// MiB.
			ByteBuffer memSeg = ByteBuffer.allocateDirect(BUF_SIZE * numToAdd);

			// set the initial slice values
			int l = memSeg.limit();
			// Slices are carved from the end of the segment backwards. For example, with numToAdd
			// = 3 the first slice spans bytes 512K..768K, then 256K..512K, then 0..256K. Each box
			// owns one disjoint BUF_SIZE window of a single direct allocation.
			int p = (numToAdd - 1) * BUF_SIZE;

			// allocate individual message boxes
			for(int i=(numToAdd - 1); i>= 0; i-- ){
				// slice the component portion from the master buffer
				memSeg.position(p).limit(l);
				ByteBuffer buffer = memSeg.slice();
				
				MsgBox msgBox = new MsgBox(buffer);
				
				// add this box to the queue for use
				if(this.availableMsgBoxes.offer(msgBox))
					// update the pool size
					this.poolSize.incrementAndGet();
				
				// adjust slice pointers
				p -= BUF_SIZE;
				// Both bounds move down together, so each iteration's window stays exactly
				// BUF_SIZE long and never overlaps the previous one.
				l -= BUF_SIZE;
			}
		} // currentConcurrency
	} // addMsgBox


	public static MsgBox createOneTimeUseMsgBox() {

			ByteBuffer buffer = ByteBuffer.allocateDirect(BUF_SIZE);

			MsgBox msgBox = new MsgBox(buffer);
		
			return msgBox;
	}

	private void setupServerURL() {
    	final StringBuilder url = new StringBuilder("http://");
    	
    	try {
			url.append(InetAddress.getLocalHost().getHostName());
		}
		catch (UnknownHostException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e, "Unable to determine server name");
		}
    	
    	url.append(":").append(this.commPort).append("/").append("IBMXmlAnalysis");
	
    	V5QueryHandler.setServerURL(url.toString());
	}

	/**
	 * If the session has a channel, closes the socket of that channel.
	 */
	private void closeSocket(Session s) {
		if (s != null) {
			SocketChannel socketChannel = s.getChannel();
			if (socketChannel != null) {
				closeSocket(socketChannel.socket());
			}
		}
	} // close socket for session
	
	private void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException ie) {
				LOGGER.log("Could not close socket due to " + ie.toString());
			}
		}
	}

	/**
	 * ListenForQueries is implemented as a loop that listens for incoming requests, accepts 
	 * connections and distributes requests from ready sockets to request workers.
	 *
	 */
	public void listen() {

		Thread t = Thread.currentThread();
		
		t.setPriority(this.priority);

		CountDownLatch dispatched = null;
		
		while (!isShutDown()) {

			int numSelected = 0;
			int numDispatched = 0;
			int numCancelled = 0;
			
			applyReadOps();
			
			try {
				// blocks until a key is selected or the selector is woken up
				numSelected = this.commSelector.select();
			}
			catch (IOException ioe) {
				// treat this as shutdown
				setShutDown(ioe);
			}
			catch (ClosedSelectorException cse)
			{
				// treat this as shutdown
				setShutDown(cse);
				break;
			}

			// A zero result comes from wakeup() calls (markForRead, shutdown) as well as from
			// spurious wakeups. Only 1000 consecutive empty selects, or a closed selector, end the
			// loop.
			if (continueOnEmptySelect(numSelected)) {
				continue;
			}


			/* Dispatch selected clients to available request workers 
			  		1) create a new session or resume an existing one
			   		2) accept a new incoming connection OR
					3) service an existing connection by handing it to a worker thread
			 */
			dispatched = new CountDownLatch(numSelected);
			long tickSumm = 0;
			Iterator<SelectionKey> iterator = this.commSelector.selectedKeys().iterator();
			
			while (iterator.hasNext()) {

				SelectionKey key = iterator.next();
				// acknowledge we saw it
				iterator.remove();
				Session s = null;
			
				// become a session
				s = createSession(key,this.commSelector);
				if (s != null) {
					s.addTick();  // possibly increase load weight
					if (s.isTerminated()) {
						// it may have been terminated by something after the buffer became current
						closeSocket(s);
						numCancelled++;
						dispatched.countDown();
						s.removeTick();
						if (LOGGER.isOn(LogLevel.INFO))
							LOGGER.log(LogLevel.INFO,"Session found but isTerminated. " + s.toString());
					} else if (!s.inUse()) {
						// Clearing the interest set keeps the selector from handing this channel
						// out again while a worker owns it. Reads are re-enabled only through
						// markForRead.
						s.getSelKey().interestOps(0); // prevent selection of the same key
						// the worker counts down the latch when it is done with this session
						s.setDispatched(dispatched);
						if (execCom(s))
							numDispatched++;
						else {
							LOGGER.log("Threadpool rejected session. "+s.toString());
							numCancelled++;
							s.setFree();
							dispatched.countDown();
						} // if dispatched
					} else {
						// reject the return if the session already in use
						dispatched.countDown();
						s.removeTick();
					} // if tick
					// keep count of how busy we are
					if (tickSumm != Long.MAX_VALUE) {
						// Saturating add: once the sum would pass Long.MAX_VALUE it sticks at
						// MAX_VALUE, and getDispatchTimeout then uses the maximum delay.
						if (tickSumm < (Long.MAX_VALUE - s.getTick())) 
							tickSumm += s.getTick();
						else
							tickSumm = Long.MAX_VALUE;
					}
				} else { // s == null
					// session has already been cancelled for some reason
					numCancelled++;
					dispatched.countDown();
				}
			} // while selected keys
		
			try {
				// timeout calculation is necessary to free up sessions which may otherwise be
				// permanently suspended
				long timeout = getDispatchTimeout(numSelected, numDispatched, numCancelled, tickSumm);
				// A timeout does not stop the loop. Workers still running keep their keys
				// deregistered until they call markForRead.
				if (!dispatched.await(timeout, TimeUnit.MILLISECONDS)) {
					if (LOGGER.isOn(LogLevel.INFO))
						LOGGER.log(LogLevel.INFO, "Dispatch timeout");
					// try to keep going, but one or more threads are probably held up
					// or are doing something that is time consuming 
					numDispatched = -1;
				}
			}
			catch (InterruptedException ie) {
				// just keep going
				LOGGER.log("Dispatch latch await interrupted.", ie);
			}
		} // while shutdown
	} // listen for query
	
	/**
	 * This may be called from worker threads. The key is queued rather than changed directly, and
	 * wakeup() breaks a blocking select() so applyReadOps runs on the listener thread before the
	 * next select.
	 */
	public void markForRead(SelectionKey selectionKey) {
		if (selectionKey != null) {
			synchronized(readSelectionKeys) {
				readSelectionKeys.add(selectionKey);
			}
			this.commSelector.wakeup();
		}
	}

	/**
	 * This runs on the listener thread just before select(), so interest changes never race with a
	 * select that is in progress. Keys cancelled meanwhile are skipped, because interestOps on an
	 * invalid key would throw.
	 */
	private void applyReadOps() {
		synchronized(readSelectionKeys) {
			for (SelectionKey selectionKey: readSelectionKeys) {
				if (selectionKey.isValid()) {
					selectionKey.interestOps(SelectionKey.OP_READ);
				}
			}
			readSelectionKeys.clear();
		}
	}

	
	/** 
	 * Determines if listen( ) should continue due to lack of selected keys
	 * @param	numSelected
	 * @return 	true to retry the select, false to proceed 
	 */
	private boolean continueOnEmptySelect(int numSelected) {
		if (numSelected == 0) {
			if (!this.commSelector.isOpen()) {
				setShutDown("Communication selector is closed.");
			} else if (consecutiveRetriesOnEmptySelect >= MAX_CONSECUTIVE_RETRIES_ON_EMPTY_SELECT) {
				setShutDown("Max retries on emtpy select reached.");
			}
			// The counter still increments after shutdown is set. The outer loop exits on
			// isShutDown, so this is harmless.
			consecutiveRetriesOnEmptySelect++;
			return true;
		} else {
			consecutiveRetriesOnEmptySelect = 0;
			return false;
		}
	}
		
	/**
	 * Creates a session or returns an existing one based on the type of selected key.
	 * <code>null</code> is returned if the key can't be processed.
	 * 
	 * @param key the key to process
	 * @return a new or existing session
	 */
	private Session createSession(SelectionKey key, Selector sel) {
	
		Session s = null;
	
		if (key.isValid()) {
			/* Become a query session and register.
			 */
			Socket acptSoc = null;
			try {
				// Accept and read are checked in separate try blocks. A key that is acceptable
				// returns from inside the first block, so only a non-accept key reaches the
				// readable check.
				if (key.isAcceptable()) {
					ServerSocketChannel server = (ServerSocketChannel) key.channel();
					SocketChannel accptChan = server.accept();

					if( accptChan == null ) {
						LOGGER.log("Null channel on accept, cannot create session.");
						return( null );
					}
					acptSoc = accptChan.socket();
					acptSoc.setTcpNoDelay(true);
					accptChan.configureBlocking(false);

					SelectionKey readKey = accptChan.register(sel, SelectionKey.OP_READ );
					if (readKey != null && readKey.isValid()) {
						Session sesAccpt = getNewQuerySession(readKey, accptChan);
						// attach returns the previous attachment. A freshly registered key should
						// have none; anything else means the key was reused, so the new session is
						// discarded.
						Object att = readKey.attach(sesAccpt);
						if (att == null) {
							// everything is done, this is the session
							return( sesAccpt );
						} else {
							LOGGER.log("Overwrote an attachment. Cancelling.");
							terminateSession(sesAccpt);
							closeSocket(acptSoc);
							return( null );
						}
					} else {
						LOGGER.log("Invalid readKey.");
						closeSocket(acptSoc);
						return( null );
					}
				}
			}
			catch (IOException ioe)
			{
				LOGGER.log(ioe);
				closeSocket(acptSoc);
				return( null );
			}
			catch (CancelledKeyException cke)
			{
				LOGGER.log(cke);
				closeSocket(acptSoc);
				return( null );
			}

			try {
				if (key.isReadable() ) {
					// The previously-created session must be in attachment
					Object obj = key.attachment();
					if( obj == null )	{
						if (LOGGER.isOn(LogLevel.INFO))
							LOGGER.log(LogLevel.INFO, "Readable socket with no attachment.");
						return( null );
					} else {
						Session sesRead = (Session)obj;
						if (!sesRead.isTerminated()) {
							// everything is done, this is the session
							s = sesRead;
						} else {	
							if (LOGGER.isOn(LogLevel.INFO))
								LOGGER.log(LogLevel.INFO, "Readable session is terminated."+sesRead.toString());
							// Only the socket is closed here. The session was already marked
							// terminated, and terminateSession removes it from allSess.
							closeSocket(sesRead);
							return( null );
						}
					}
				}
			} catch (CancelledKeyException cke) {
				LOGGER.log(cke);
				return( null );
			}
			
		} else {
			if (LOGGER.isOn(LogLevel.INFO))			
				LOGGER.log(LogLevel.INFO,"Channel selection key is invalid, cannot create session.");
			return( null );
			
		} // isValid
		
		if( s == null ) {
			if (LOGGER.isOn(LogLevel.INFO))
				LOGGER.log(LogLevel.INFO, "Socket not acceptable or readable.");
			return( null ); // nothing has happened
		}
		
		return(s);
	} // createSession

	/**
	 *  Determine if the listener has been shut down. 
	 */
	public boolean isShutDown() {
		return this.shutDown;
	}
    
	/**
	 *  Set the listener to be shut down.
	 *  
	 *  @param reason the exception that caused the shutdown
	 */
	public void setShutDown(Exception reason) {
		LOGGER.log(reason);
		this.shutDown = true;
	}
    
	/**
	 *  Set the listener to be shut down.
	 *  
	 *  @param reason a message explaining why activity needs to stop
	 */
	public void setShutDown(String reason) {
		LOGGER.log(reason);
		this.shutDown = true;
	}
    
	@Override
	public void shutdown() {
		if(this.active ) {
			setShutDown("Shutdown request to terminate communication.");
			// make sure not blocked on empty selector
			this.commSelector.wakeup();
			this.threadPool.stopNow();
			this.active = false;
		} // if active
	}
    
    
	/**
	 * The delay is readPending + dispd² + tickd, capped at MAX_DISPATCH_TIMEOUTS, and the result
	 * is multiplied by dispatchTimeout (ms). For example, 5 selected, 1 cancelled, 3 dispatched
	 * and 20 ticks give 4 + 9 + 20 = 33, so 330 ms. The cap yields at most 1000 × 10 = 10 s.
	 */
	protected long getDispatchTimeout(int seld, int dispd, int cancd, long tickd) {

		// read pending is the number of selected sockets that were not cancelled
		int readPending = seld - cancd;
		long delay = 0;
		// if the tickd was maxed out before this call, retain sleep at maximum delay
		if (tickd == Long.MAX_VALUE) {
			delay = MAX_DISPATCH_TIMEOUTS;
		} else {
			// nonlinear in the number dispatched
			delay = readPending + (dispd*dispd);
			// This guards the tick addition against overflow and saturates to the cap instead.
			if (tickd < (Long.MAX_VALUE-delay)) {
				delay += tickd;
				if (delay > MAX_DISPATCH_TIMEOUTS) 
					delay = MAX_DISPATCH_TIMEOUTS;
			} else {
				delay = MAX_DISPATCH_TIMEOUTS;
			}
		}
		return delay*dispatchTimeout;
	} // getDispatchTimeout

	public boolean execCom( Session s ) {
		RequestWorker comWorker = new RequestWorker( this, s );
		FutureTask<Session> comTask = new FutureTask<Session>(comWorker);
		try {
			this.threadPool.execute(comTask);
			return(true);
		} catch (RejectedExecutionException e) {
			// During shutdown the pool rejects because stopNow was called. closeAllSessions in
			// run() then terminates every session, so none is terminated twice here.
			if (!isShutDown()) {
				// the RequestWorker never ran, so release the session here
				terminateSession(s);
				LOGGER.log(e);
			} // else shutdown in progress, nothing to do
			return(false);
		}
	} // execCom

	// report the bound port and process id back to the parent process
	protected void sendBackBoundPortNumbers()
	{
		if (sendBackPortNumber) {
			try
			{
		        int queryServicePort=0;
		        String parentPort = System.getProperty( "ParentProcessPort" );;
		        if (parentPort == null) {
		            return;
		        }
		        queryServicePort = Integer.parseInt( parentPort);

		        // A null host connects to the loopback address. When ParentProcessPort is absent
		        // the server runs standalone and nothing is reported.
		        final Socket socket = 	new Socket((String)null,queryServicePort);

		        final OutputStream outStream = new BufferedOutputStream(socket.getOutputStream());

		        final StringBuilder strBldr = new StringBuilder();
		        // The parent receives two CRLF-terminated lines: the bound port, then the process
		        // id.
		        strBldr.append(String.valueOf(this.commPort));
		        strBldr.append(XMLAResponseMessage.CRLF);
		        strBldr.append(String.valueOf(DQServer.getLocalProcessId()));
		        strBldr.append(XMLAResponseMessage.CRLF);
		        outStream.write(strBldr.toString().getBytes());
		        outStream.flush();
		        outStream.close();
		        socket.close();
			}
			catch (Exception e) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,e,"Unable to determine communication port number");
			}
		}
	}

	public final int getQueryConcurrency() {
		return this.poolSize.get();
	}
	
	/*
	 * get num of available msgbox's
	 *  */
	public final int getNumAvailableMsgBoxes() {
	    return this.availableMsgBoxes.size();
	 }

    /**
     * Main thread run routine for RequestDispatcher. It listens for queries, which are 
     * subsequently executed by request worker pool threads, and releases the 
     * communication resources once listening has stopped.
    */
	public void run()
	{			
		listen();

		this.closeAllSessions();

		this.availableMsgBoxes.clear();

		// cancel key before closing channel
		this.commSelectionKey.cancel();

		try {
			this.commChannel.close();
		} catch (Exception ce) { }
		
		try {
			this.commSelector.close();
		} catch (Exception se) { }
	}

	public V5QueryHandler getQueryHandler() {
		return this.v5QueryHandler;
	}
	
    private void setupServiceListener() {

		// the configured port is overridden by the "LocalProcessPort" system property,
		// in which case the port is not reported back to the parent process
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

		this.commPort = 0;
		if( config != null ) {
			this.commPort = config.getIntProperty("network.xqeService[@port]", 0);
		}
		
       String localPort = System.getProperty( "LocalProcessPort" );
        if (localPort != null) {
            // An explicit LocalProcessPort wins over configuration. The parent already knows that
            // port, so nothing is reported back.
            this.commPort = Integer.parseInt( localPort );
            sendBackPortNumber = false;
        }
		
		try {
			this.commChannel = ServerSocketChannel.open();
			this.commSocket = this.commChannel.socket();
			this.commSelector = Selector.open();
			
			// create an address with our specified port
			this.commAddr = new InetSocketAddress(this.commPort);
			this.commSocket.bind(this.commAddr);
			
			// The port may have been 0, so choose whatever the system assigns.
			this.commPort = this.commSocket.getLocalPort();

			this.commChannel.configureBlocking(false);
			
			this.commSelectionKey = this.commChannel.register(this.commSelector, SelectionKey.OP_ACCEPT);

		}
		catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,e,"Unable to initialize communications");
		}
	}
	
	/**
	 *  return a new query session for the given key
	 */
	protected Session getNewQuerySession( SelectionKey key, SocketChannel channel ) {

		Session newSess = produceSession();
		newSess.setSelKey(key);
		newSess.setChannel(channel);
	
		return( newSess );
	} // getNew Query Session
	
	/**
	 * Terminate this session by removing all references and closing its channel.
	 * @return <code>true</code> if the session was removed, false
	 * otherwise
	 */
	public boolean terminateSession(Session s) {

		// The session is marked terminated before the channel is closed. The listener loop and
		// createSession check isTerminated, so they drop it even if the key is still selected.
		s.setTerminated();
		long id = s.getId();
		
		SelectionKey k = s.getSelKey();
		if (k != null) {
			k.attach(null);
		}
		
		SocketChannel channel = s.getChannel();
		if( channel != null )
		{
			try
			{
				channel.close();
			}
			catch (Exception e) {
				LOGGER.log("Error terminating session", e );
			}
		}
		s.cleanup();

		// A false return means another caller already removed the session. The close and cleanup
		// above still ran again.
		Object o = allSess.remove(Long.valueOf(id));
		if (o == null) {
			LOGGER.log("ID not found in map, possible duplicate termination.");
			return false;
		}
		return true;
	} // terminateSession
	
	protected void closeAllSessions() {
        Enumeration<Session> ss = this.allSess.elements();
        while (ss.hasMoreElements()) {
            Session s = ss.nextElement();
            terminateSession(s);
        }
	}
	
	protected MsgBox getQueryMsgBox() {

	    MsgBox cmb = null;
	    try {
		    // This blocks until a box is free, which bounds concurrent requests by the pool size.
		    // An interrupt yields null, and callers must handle it.
		    cmb = this.availableMsgBoxes.take();
		} catch ( InterruptedException e1 )	{
			return( null );
		}

	    return( cmb );
	}

	protected void returnQueryMsgBox( MsgBox box )	{

		box.reset();

		// An over-sized pool shrinks here by not requeuing the box. This is the counterpart of the
		// trim in setConcurrency, which can only remove boxes that are idle.
		if( getQueryConcurrency() > this.maxConcurrency ) {
			this.poolSize.decrementAndGet();
		} else {
			boolean recycled = this.availableMsgBoxes.offer(box);
			if (!recycled) {
				LOGGER.log(LogLevel.WARN, "Unable to recycle message box.");
			}
		}
		return;
	}

	/**
	 * The loop skips any id already present in allSess. putIfAbsent makes the claim atomic, so
	 * concurrent callers never share an id.
	 */
	private Session produceSession() {
		Session newSession = new Session();
		long newId;
		Session prevSession;
		// currently assumes no wrap
		do
		{
			// Ids start at 1 and only grow. After Long.MAX_VALUE they would wrap to negative
			// values.
			newId = sessionID.getAndIncrement();
			prevSession = allSess.putIfAbsent(Long.valueOf(newId),newSession);
		} while (prevSession != null);

		newSession.setId(newId);
		return newSession;
	}


	@Override
	public void setThreadPoolSize( int maxPoolSize, int corePoolSize ) {
	
		// A configured maxNumberOfThreads fixes the message-box count at that value. The worker
		// pool still follows the requested core and max sizes.
		if( this.threadSize != -1 ) {
			setConcurrency( threadSize, threadSize );
		} else {
			setConcurrency( corePoolSize, maxPoolSize );
		}
		this.threadPool.setCorePoolSize( corePoolSize );
		this.threadPool.setMaximumPoolSize( maxPoolSize );
	}
	
}

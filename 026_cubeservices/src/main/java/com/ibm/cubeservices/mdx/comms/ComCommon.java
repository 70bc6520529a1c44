/*
 * Sets up and runs the server's network side and keeps its registry of live sessions.
 * initialized() reads the DataSource, allocates one direct memory segment, slices it into
 * per-connection buffers and wraps each buffer in a ComMsgBox placed in a query pool or an admin
 * pool. It then opens, binds and registers non-blocking listener channels, starts the ComService
 * dispatchers and builds the ComListener objects. startListen() then runs the listener loops and
 * tears everything down once the blocking loop returns, and shutdown() sets the shut-down flag and
 * wakes the selectors so those loops can end. Sessions are cloned from a template, given ids from
 * one atomic counter and kept in a concurrent map until terminateSession removes them. Nearly all
 * state is static, so every instance shares it, and a new constructor call replaces the shared
 * Common, templates and pools.
 */
package com.ibm.cubeservices.mdx.comms;

import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.mdx.executors.LoaderService;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.executors.QueryService;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.protocol.XMLAMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAResponseMessage;
import com.ibm.cubeservices.mdx.security.SecCommon;
import com.ibm.cubeservices.mdx.servlets.IHttpRequestHandler;
import com.ibm.cubeservices.mdx.v5.V5RequestHandler;
import com.ibm.cubeservices.mdx.xmla.XMLARequestHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ComCommon {

	/**
	 * Per-servlet settings: a capped map from SOAP action to request handler, two session timeouts
	 * and the response compression flags. The cap is fixed when the context is built, and addEntry
	 * refuses both overflow and duplicates, so the first handler registered for an action keeps
	 * it.
	 */
	public class ServletCtx {

		// protocol types
		public static final String HTTP_XMLA_PROTOCOL_TYPE = "HTTP_XMLA";
		public static final String HTTP_XMLASSL_PROTOCOL_TYPE = "HTTP_XMLA_SSL";
		public static final String CSAPI_PROTOCOL_TYPE = "CSCLIENT_API";

		// vars
		private String protocolType;
		/**
		 * Built with initial capacity numEntries and load factor 1, so the map can hold numEntries
		 * entries without resizing, and addEntry never lets it grow past that.
		 */
		private HashMap<String, IHttpRequestHandler> handlers;
		private String name;
		/**
		 * Upper bound on handler entries, checked by addEntry before each insert.
		 */
		private int numEntries;
		/**
		 * Both timeouts are copied from the DataSource by initSessTimeout; nothing here reads or
		 * converts them.
		 */
		private int sessTO;
		private int sessTOonStop;
		private boolean gzipAllowed;
		private boolean deflateAllowed;

		// methods

		protected String getName() {
			return name;
		}

		protected int getSessionTO() {
			return sessTO;
		}

		protected void setSessionTO(int to) {
			sessTO = to;
		}

		protected int getSessionTOonStop() {
			return sessTOonStop;
		}

		protected void setSessionTOonStop(int to) {
			sessTOonStop = to;
		}

		/**
		 * One-way switch: false is ignored and never clears an earlier true, and only protocol
		 * types beginning with "HTTP" (plain or SSL XMLA) can turn it on, so a client API context
		 * keeps gzip off.
		 */
		protected void allowGzip(boolean trueOrFalse) {
			if (trueOrFalse && protocolType.startsWith("HTTP"))
				gzipAllowed = trueOrFalse;
		}

		protected boolean isGzipAllowed() {
			return gzipAllowed;
		}

		/**
		 * Same one-way rule as gzip: passing false does nothing, and non-HTTP contexts never
		 * enable deflate.
		 */
		protected void allowDeflate(boolean trueOrFalse) {
			if (trueOrFalse && protocolType.startsWith("HTTP"))
				deflateAllowed = trueOrFalse;
		}

		protected boolean isDeflateAllowed() {
			return deflateAllowed;
		}

		// constructor
		protected ServletCtx(String name, String protocolType, int numEntries) {
			// protocolType must not be null, because allowGzip and allowDeflate call startsWith on
			// it. Both compression flags start off until initCodec runs.
			this.name = name;
			this.numEntries = numEntries;
			this.protocolType = protocolType;
			deflateAllowed = false;
			gzipAllowed = false;
			handlers = new HashMap<String, IHttpRequestHandler>(numEntries, 1);
		}

		/**
		 * Returns false and leaves the map unchanged when it is full or the action is already
		 * mapped, even to a different handler. With numEntries 3 and three actions present, a
		 * fourth returns false.
		 */
		protected boolean addEntry(String soapAction,
				IHttpRequestHandler handler) {
			if (handlers.size() >= numEntries)
				return false;
			if (isSupportedAction(soapAction))
				return false;
			handlers.put(soapAction, handler);
			return true;
		}

		/**
		 * Returns null for an action that was never registered.
		 */
		protected IHttpRequestHandler getHandler(String soapAction) {
			return handlers.get(soapAction);
		}

		protected boolean isSupportedAction(String soapAction) {
			if (handlers.containsKey(soapAction))
				return true;
			return false;
		}

	}

	// map to hold "named" servlets
	private HashMap<String, Servlet> servlets;

	// add new servlet to this node
	private boolean addServlet(String name, Servlet servlet) {
		// servlets is created in initialized(), so this only works after that call has reached
		// servlet creation. A repeated name is rejected and the first servlet stays.
		if (servlets.containsKey(name))
			return false;
		servlets.put(name, servlet);
		return true;
	}

	// find existing servlet in this node
	public Servlet getServlet(String name) {
		// Null for an unknown name, and a NullPointerException if initialized() has not yet
		// created the map.
		return servlets.get(name);
	}

	/**
	 * Records the code in the shared status, logs it and returns the current active flag, so init
	 * methods can end with "return errExit(n)". On the init paths active is still false, or was
	 * just set false by a failed start call, so those methods return false.
	 */
	private boolean errExit(int code) {
		setErrCode(code);
		getLog().print(90061, code);
		return active;
	}

	/**
	 * Readiness flags for the three kinds of traffic; startListen sets them when its listeners
	 * begin and clears the query and XMLA ones when it tears down.
	 */
	private static boolean readyForQuery = false;
	private static boolean readyForXMLAquery = false;
	private static boolean readyForSSLquery = false;
	private static boolean allCubesLoaded = false;

	/**
	 * One-way: nothing here clears the flag again.
	 */
	public static void setAllCubesLoaded() {
		allCubesLoaded = true;
	}

	public static boolean areAllCubesLoaded() {
		return allCubesLoaded;
	}

	public static void setReady4query(boolean tORf) {
		readyForQuery = tORf;
	}

	public static boolean isReady4query() {
		return readyForQuery;
	}

	public static void setReady4XMLAquery(boolean tORf) {
		readyForXMLAquery = tORf;
	}

	public static boolean isReady4XMLAquery() {
		return readyForXMLAquery;
	}

	public static void setReady4SSLquery(boolean tORf) {
		readyForSSLquery = tORf;
	}

	public static boolean isReady4SSLquery() {
		return readyForSSLquery;
	}

	public static void setInactive() {
		active = false;
	}

	/**
	 * Walks every registered session except the excluded one, which is matched by id rather than
	 * by object identity. A session whose last output time is 0 or less is skipped. Otherwise it
	 * is ended when more than timeOut milliseconds have passed since that output and
	 * preventTimingOut() returns true. Example: last output 10000 ms ago with timeOut 5000 gives
	 * an interval of 10000, which is over 5000, so the session is logged and terminated. The map's
	 * enumeration is weakly consistent, so the removals made by terminateSession do not break the
	 * walk.
	 */
	public static void removeStaleConnections(Session excludedS, long timeOut) {
		Session s;
		long id;
		long lastOut;
		Enumeration<Session> all = getAllSessions();
		while (all.hasMoreElements()) {
			s = all.nextElement();
			id = s.getId();
			if (excludedS != null) {
				if (excludedS.getId() == id)
					continue;
			}
			lastOut = s.getLastOutputTime();
			// A last output time of zero or less means the interval cannot be measured, so such
			// sessions are never timed out here.
			if (lastOut > 0) {
				long timeInterval = System.currentTimeMillis() - lastOut;
				if (timeInterval > timeOut && s.preventTimingOut()) {
					String clientIPaddr;
					SocketChannel channel = s.getChannel();
					// The address stays "unknown" when the session has no channel or the socket
					// has no remote address.
					clientIPaddr = "unknown";
					if (channel != null) {
						SocketAddress addr;
						addr = channel.socket().getRemoteSocketAddress();
						if (addr != null) {
							clientIPaddr = addr.toString();
						}
					}
					getLog().print(30, id, clientIPaddr);
					terminateSession(s);
				}
			}
		}
	}

	/**
	 * Set only by initXMLAport and initXMLASslport, and they stay false unless the runHTTP system
	 * property exists.
	 */
	private static boolean runXMLA = false;
	private static boolean runXMLASsl = false;

	public static boolean isRunXMLA() {
		return runXMLA;
	}

	public static boolean isRunXMLASsl() {
		return runXMLASsl;
	}

	/**
	 * True once loadParentProcessPort has parsed the ParentProcessPort property; -1 is the value
	 * meaning "not set".
	 */
	public static boolean isV5Mode() {
		return v5ServerPort != -1;
	}

	public static final int QUERY_CONCURRENCY = -1;
	public static final int ADMIN_CONCURRENCY = -1;

	/**
	 * Thread priorities run from admin down to query: the admin listener gets Thread.MAX_PRIORITY
	 * (10), the admin com worker 9, the query listener 8 and the query com worker 7.
	 */
	public static int getAdminListenerPriority() {
		return Thread.MAX_PRIORITY;
	}

	public static int getAdminComWorkerPriority() {
		return 9;
	}

	public static int getQueryListenerPriority() {
		return 8;
	}

	public static int getQueryComWorkerPriority() {
		return 7;
	}

	public static int getQueryWorkerPriority() {
		return 5;
	}

	public static int getCronWorkerPriority() {
		return 7;
	}

	public static int getLogWorkerPriority() {
		return 6;
	}

	/**
	 * Set by the constructor. Every static accessor below dereferences it, so they throw
	 * NullPointerException until a ComCommon has been constructed.
	 */
	private static Common common;

	public Common getCommon() {
		return common;
	}

	public static SecCommon getSec() {
		return common.getSec();
	}

	public static CSProvider getCubics() {
		return common.getCubics();
	}

	protected static LogCommon getLog() {
		return common.getLog();
	}

	protected static LoaderCommon getLoader() {
		return common.getLoader();
	}

	protected static QueryCommon getQuery() {
		return common.getQuery();
	}

	public static QueryService getQueryService() {
		return getQuery().getQueryService();
	}

	protected static LoaderService getLoaderService() {
		return getLoader().getLoaderService();
	}

	private static boolean traceIt = false;
	/**
	 * One direct buffer backing every per-connection buffer; allocateBuffers slices it.
	 */
	private static ByteBuffer memSeg;
	/**
	 * Slices of memSeg: the query buffers take indexes 0 to queryConcurrency-1 and the admin
	 * buffers follow them.
	 */
	private static ByteBuffer[] memBufs;
	private static ComMsgBox[] comMsgBoxes;
	/**
	 * Query box pool; take() blocks while every box is lent out.
	 */
	private static LinkedBlockingQueue<ComMsgBox> queryPO;
	/**
	 * Admin box pool; poll() returns null rather than waiting when it is empty.
	 */
	private static ConcurrentLinkedQueue<ComMsgBox> adminPO;

	public static boolean traceEnabled() {
		return traceIt;
	}

	public static void enableTrace() {
		traceIt = true;
	}

	public static void disableTrace() {
		traceIt = false;
	}

	/**
	 * The index check is an assert, so without -ea a bad index surfaces as
	 * ArrayIndexOutOfBoundsException or as another pool's buffer.
	 */
	private static ByteBuffer getQueryComBuffer(int idx) {
		assert (idx >= 0 && idx < getQueryComConcurrency());
		return memBufs[idx];
	}

	/**
	 * Admin buffers sit after the query buffers. With 4 query buffers, admin index 1 maps to
	 * memBufs[5].
	 */
	private static ByteBuffer getAdminComBuffer(int idx) {
		assert (idx >= 0 && idx < getAdminComConcurrency());
		return memBufs[getQueryComConcurrency() + idx];
	}

	/**
	 * Both counts are set by initIOConcurrency and size memBufs, comMsgBoxes and the non-blocking
	 * ComService.
	 */
	private static int queryConcurrency;
	private static int adminConcurrency;

	public static int getQueryComConcurrency() {
		return queryConcurrency;
	}

	public static int getAdminComConcurrency() {
		return adminConcurrency;
	}

	private static int bufSize;

	/**
	 * High-water mark of sizes passed to checkBufferSize; shutdown() logs it.
	 */
	public static int maxBufSize = 0;
	/**
	 * Multiplier applied to every delay in getDispatchTimeout; initDispatchTimeout sets it to 10.
	 */
	public static long dispatchTimeout;

	protected static int getBufSize() {
		// bufSize is held in KiB, so the byte size is bufSize * 1024. The fallback in
		// initIOConcurrency sets bufSize to 64, which gives 64 KiB per buffer.
		return bufSize * 1024;
	}

	/**
	 * Keeps the largest size reported so far; smaller sizes leave it unchanged.
	 */
	protected static void checkBufferSize(int size) {
		if (size > maxBufSize)
			maxBufSize = size;
	}

	/**
	 * Peak counts of pending reads per select, updated by getDispatchTimeout and logged at
	 * shutdown for the query side.
	 */
	public static int maxQuerySelected = 0;
	public static int maxAdminSelected = 0;

	/**
	 * Derives the next wait from one select round. Pending reads are selected minus cancelled, and
	 * their peak is kept per query or admin type. On the first tick (tickd equal to
	 * Long.MAX_VALUE) the base is 1000. Otherwise the base is pending plus dispatched squared plus
	 * tickd, capped at 1000. The base is then multiplied by dispatchTimeout. Example: seld 5,
	 * cancd 1, dispd 3, tickd 20 gives 4 + 9 + 20 = 33, returned as 330 with the multiplier 10.
	 */
	protected long getDispatchTimeout(int seld, int dispd, int cancd,
			long tickd, int type) {
		int readPending = seld - cancd;
		if (!Session.isAdminType(type)) {
			if (readPending > maxQuerySelected)
				maxQuerySelected = readPending;
		} else {
			if (readPending > maxAdminSelected)
				maxAdminSelected = readPending;
		}
		// adjust timeout with every tick
		long delay = 0;
		if (tickd == Long.MAX_VALUE) { // first tick?
			delay = (1000); // one second in milliseconds
		} else {
			delay = (readPending + dispd * dispd);
			// Adds tickd only when the sum cannot overflow a long; otherwise the base goes
			// straight to the 1000 cap.
			if (tickd < Long.MAX_VALUE - delay) {
				delay += tickd;
				if (delay > 1000)
					delay = 1000;
			} else {
				delay = 1000;
			}
		}
		return delay * dispatchTimeout;
	}

	/**
	 * Peak station queue lengths sampled by checkQueueSize; shutdown logs the query peak plus one.
	 */
	public static int maxQueryQueueLen = 0;
	public static int maxAdminQueueLen = 0;

	/**
	 * Created by initNonBlocking or initBlocking. checkQueueSize and cancel reach into it, so they
	 * need initialization to have got that far.
	 */
	private static ComService comService;

	public static ComService getComService() {
		return comService;
	}

	/**
	 * Samples the current size of the query or admin station and raises the matching peak when it
	 * is larger.
	 */
	protected static void checkQueueSize(boolean isQuery) {
		int size;
		if (isQuery) {
			size = comService.queryStation.size();
			if (size > maxQueryQueueLen)
				maxQueryQueueLen = size;
		} else {
			size = comService.adminStation.size();
			if (size > maxAdminQueueLen)
				maxAdminQueueLen = size;
		}
	}

	/**
	 * In V5 mode the XMLA and admin ports start at 0 and are replaced by the ports the system
	 * actually bound, while queryPort becomes -1.
	 */
	private static int queryPort;
	private static int xmlaPort;
	private static int xmlaSslPort;
	private static int adminPort;

	/**
	 * One socket, channel, selector, address and selection key per listener. The XMLA ones stay
	 * null unless XMLA is enabled, and the query ones stay null in V5 mode. The SSL socket,
	 * channel and address are assigned only in initBlocking.
	 */
	private static ServerSocket querySocket;
	private static ServerSocket xmlaSocket;
	private static ServerSocket xmlaSslSocket;
	private static ServerSocket adminSocket;
	private static ServerSocketChannel queryChannel;
	private static ServerSocketChannel xmlaChannel;
	private static ServerSocketChannel xmlaSslChannel;
	private static ServerSocketChannel adminChannel;
	private static Selector querySelect;
	private static Selector xmlaSelect;
	private static Selector xmlaSslSelect;
	private static Selector adminSelect;
	private static InetSocketAddress queryAddr;
	private static InetSocketAddress xmlaAddr;
	private static InetSocketAddress xmlaSslAddr;
	private static InetSocketAddress adminAddr;
	private static SelectionKey queryKey;
	private static SelectionKey xmlaKey;
	private static SelectionKey xmlaSslKey;
	private static SelectionKey adminKey;

	/**
	 * Each listener is built with its own small integer (0 admin, 1 query, 2 XMLA), passed as the
	 * second ComListener constructor argument.
	 */
	private static ComListener adminListener;
	private static ComListener queryListener;
	private static ComListener xmlaListener;
	private static ComListener xmlaSslListener;

	public static int getQUERYport() {
		return queryPort;
	}

	public static int getXMLAport() {
		return xmlaPort;
	}

	public static int getXMLASSLport() {
		return xmlaSslPort;
	}

	public static int getADMINport() {
		return adminPort;
	}

	/**
	 * Port of the parent process in V5 mode. loadParentProcessPort must run before initialized(),
	 * or the V5 branches in initNonBlocking are not taken.
	 */
	private static int v5ServerPort = -1;

	protected static ComListener getAdminListener() {
		return adminListener;
	}

	protected static ComListener getQueryListener() {
		return queryListener;
	}

	protected static ComListener getXMLAListener() {
		return xmlaListener;
	}

	protected static ComListener getXMLASslListener() {
		return xmlaListener;
	}

	/**
	 * The XA id is the session id in decimal; a session with id 42 gets "42", both stored on the
	 * session and returned.
	 */
	public String xaOpen(Session s) {
		String xaId = Long.toString(s.getId());
		s.setXAid(xaId);
		return xaId;
	}

	// only validates the session id format
	public void xaClose(String sessId) {
		// Throws NumberFormatException for a non-numeric id, and that exception reaches the
		// caller.
		Long.parseLong(sessId);
		getCommon().getLocal();
	}

	/**
	 * Registry of live sessions keyed by id. It is a concurrent map so that listeners, workers and
	 * removeStaleConnections can add, iterate and remove at the same time.
	 */
	private static final ConcurrentHashMap<Long, Session> allSess = new ConcurrentHashMap<Long, Session>();

	public static int getNumOfSessions() {
		return allSess.size();
	}

	/**
	 * Shared id source for normal and child sessions; it starts at 1, so the first session gets id
	 * 1.
	 */
	private static final AtomicLong sessionId = new AtomicLong(1);
	/**
	 * Template cloned for every new session; its creation time serves as the server start time.
	 */
	private static Session defaultSession;
	private static ComWorker defaultComWorker;

	public static Date getStartTime() {
		return defaultSession.getIDtime();
	}

	/**
	 * Clones the template, assigns the next id and registers the clone. If the id was already
	 * mapped, the new session still replaces the old one, and the log records the new id, -1 and
	 * the displaced session's parent id (or -1 when it was not a child).
	 */
	private static Session produceSession() {

		Session newSession = (Session) defaultSession.clone();
		long newId = sessionId.getAndIncrement();
		newSession.setId(newId);
		Object s = allSess.put(newId, newSession);
		if (s != null) {
			long oldParentId = -1;
			if (((Session) s).isChild())
				oldParentId = ((Session) s).getParent().getId();
			getLog().print(2200, newId, -1, oldParentId);
		}
		return newSession;
	}

	/**
	 * Clones the template worker built in the constructor and binds it to the session; clone()
	 * must give each worker its own session field.
	 */
	protected static ComWorker produceComWorker(Session s) {

		ComWorker newWorker = (ComWorker) defaultComWorker.clone();
		newWorker.setSession(s);
		return newWorker;
	}

	/**
	 * Shared across instances even though it is read and written through instance methods; it
	 * holds the last errExit code.
	 */
	private static int statusCode = 0;

	public int getErrCode() {
		return statusCode;
	}

	private void setErrCode(int p_statusCode) {
		statusCode = p_statusCode;
	}

	/**
	 * Set from the two start calls during init and cleared by shutdown or setInactive.
	 */
	private static boolean active = false;

	public static boolean isActive() {
		return active;
	}

	/**
	 * Volatile so listener and worker threads see the flag as soon as shutdown() sets it; nothing
	 * here clears it.
	 */
	private static volatile boolean shutDown = false;

	public static boolean isShutDown() {
		return shutDown;
	}

	public static void setShutDown() {
		shutDown = true;
	}

	public static final boolean BLOCKING = false;

	// private constructor
	@SuppressWarnings("unused")
	private ComCommon() {
	}

	/**
	 * Only wires shared state: the Common comes first, then the session and worker templates and
	 * fresh, empty box pools. Configuration is read later by initialized().
	 */
	public ComCommon(Common gc) {
		common = gc;
		defaultSession = new Session();
		defaultComWorker = new ComWorker(this);
		queryPO = new LinkedBlockingQueue<ComMsgBox>();
		adminPO = new ConcurrentLinkedQueue<ComMsgBox>();
	}

	/**
	 * Total number of buffers and message boxes, query plus admin.
	 */
	public static int getComConcurrency() {
		return getQueryComConcurrency() + getAdminComConcurrency();
	}

	/**
	 * Allocates bufSize KiB per connection in one direct segment and slices it from the top down.
	 * With bufSize 64 and 3 buffers the segment is 196608 bytes, and the slices are 131072 to
	 * 196608, 65536 to 131072 and 0 to 65536. Going downward keeps each new position under the
	 * current limit; moving up would set a position past the limit and throw. An overflowing int
	 * product that turns negative makes allocateDirect throw, and that becomes rc 97.
	 */
	private static int allocateBuffers() {
		int rc = 0;
		int ioConc = getComConcurrency();
		int sz = getBufSize();
		try {
			memSeg = ByteBuffer.allocateDirect(sz * ioConc);
			memBufs = new ByteBuffer[ioConc];
			for (int i = ioConc - 1, l = memSeg.limit(), p = (ioConc - 1) * sz; i >= 0; i--, p -= sz, l -= sz) {
				memSeg.position(p).limit(l);
				memBufs[i] = memSeg.slice();
			}
		} catch (Exception e) {
			rc = 97;
		}
		return rc;
	}

	/**
	 * Fixed multiplier of 10; this step never fails.
	 */
	private static int initDispatchTimeout() {
		int rc = 0;
		dispatchTimeout = 10;
		return rc;
	}

	/**
	 * Returns 1 when there is no DataSource. A configured query buffer count below 2 is replaced
	 * by the ComInfo default, and the admin count always comes from ComInfo.
	 */
	private static int initIOConcurrency() {
		int rc = 0;
		DataSource ds = common.getDataSource();
		if (ds == null)
			rc = 1;
		if (rc == 0) {
			queryConcurrency = ds.getNumComBufs();
			if (queryConcurrency < 2)
				queryConcurrency = ComInfo.getQueryComConcurrency();
			adminConcurrency = ComInfo.getAdminComConcurrency();
			bufSize = ds.getComBufSize();
			// Any configured size under 8 falls back to 64, which getBufSize turns into 64 KiB.
			if (bufSize < 8)
				bufSize = 64;
		}
		return rc;
	}

	/**
	 * Without a DataSource the current trace flag is kept.
	 */
	private static void initTrace() {
		DataSource ds = common.getDataSource();
		if (ds != null) {
			traceIt = ds.getComSysTrace();
		}
	}

	/**
	 * Does nothing unless the runHTTP system property exists, with any value. XMLA then runs only
	 * when the DataSource does not start the XMLA provider and has HTTP enabled. Returns 1 when
	 * the property is set but there is no DataSource.
	 */
	private static int initXMLAport() {
		int rc = 0;
		DataSource ds = common.getDataSource();
		if (System.getProperty("runHTTP") != null) {
			if (ds != null) {
				runXMLA = !ds.getStartXMLAProvider();
				runXMLA &= ds.getXMLAHttpEnabled();
			} else {
				rc = 1;
			}
		}
		return rc;
	}

	/**
	 * Same rule as the plain XMLA port, using the SSL enable flag.
	 */
	private static int initXMLASslport() {
		int rc = 0;
		DataSource ds = common.getDataSource();
		if (System.getProperty("runHTTP") != null) {
			if (ds != null) {
				runXMLASsl = !ds.getStartXMLAProvider();
				runXMLASsl &= ds.getXMLASslEnabled();
			} else {
				rc = 1;
			}
		}
		return rc;
	}

	/**
	 * The DataSource flags go through the context's one-way setters, so false settings leave
	 * compression off. Returns 1 without a DataSource.
	 */
	private static int initCodec(ServletCtx c) {
		int rc = 0;
		DataSource ds = common.getDataSource();
		if (ds != null) {
			c.allowGzip(ds.getXMLAGzipResponses());
			c.allowDeflate(ds.getXMLADeflateResponses());
		} else {
			rc = 1;
		}
		return rc;
	}

	/**
	 * Copies both XMLA session timeouts into the context; returns 1 without a DataSource.
	 */
	private static int initSessTimeout(ServletCtx c) {
		int rc = 0;
		DataSource ds = common.getDataSource();
		if (ds != null) {
			c.setSessionTO(ds.getXMLASessionTimeout());
			c.setSessionTOonStop(ds.getXMLASessionTimeoutOnStop());
		} else {
			rc = 1;
		}
		return rc;
	}

	/**
	 * Runs setup in a fixed order. Concurrency must precede allocateBuffers, which sizes from it,
	 * and the XMLA flags must precede initNonBlocking, which checks them. Any nonzero step result
	 * goes through errExit and returns false. Otherwise it builds the XMLA servlet and its
	 * handlers and returns whatever initNonBlocking reports.
	 */
	public boolean initialized() {

		int rc = 0;

		// read in ComInfo parameters
		initTrace();

		rc = initIOConcurrency();

		if (rc != 0)
			return errExit(rc);

		rc = initDispatchTimeout();
		if (rc != 0)
			return errExit(rc);

		rc = allocateBuffers();

		if (rc != 0)
			return errExit(rc);

		rc = initXMLAport();

		if (rc != 0)
			return errExit(rc);

		rc = initXMLASslport();

		if (rc != 0)
			return errExit(rc);

		servlets = new HashMap<String, Servlet>();

		// Capacity is the sum of both SOAP action arrays, so each action fits under the addEntry
		// cap.
		ServletCtx servletContext = new ServletCtx("IBMXmlAnalysis",
				ServletCtx.HTTP_XMLA_PROTOCOL_TYPE,
				XMLAMessage.CS_SOAP_ACTIONS.length
						+ XMLAMessage.XQE_SOAP_ACTIONS.length);

		Servlet servlet = new Servlet(this, servletContext);

		if (!addServlet("IBMXmlAnalysis", servlet)) {
			return errExit(96);
		}

		rc = initCodec(servletContext);
		if (rc != 0)
			return errExit(rc);

		rc = initSessTimeout(servletContext);
		if (rc != 0)
			return errExit(rc);

		// below is hardcoding, fix sometime
		IHttpRequestHandler h = new V5RequestHandler(servlet);
		// XQE actions are registered first, with the V5 handler. Because addEntry rejects
		// duplicates, an action listed in both arrays keeps that handler. The boolean results are
		// not checked.
		for (int i = 0; i < XMLAMessage.XQE_SOAP_ACTIONS.length; i++) {
			servletContext.addEntry(XMLAMessage.XQE_SOAP_ACTIONS[i], h);
		}
		h = new XMLARequestHandler(servlet);
		for (int i = 0; i < XMLAMessage.CS_SOAP_ACTIONS.length; i++) {
			servletContext.addEntry(XMLAMessage.CS_SOAP_ACTIONS[i], h);
		}

		// Sockets, selectors and dispatchers are set up only on this non-blocking path.
		return initNonBlocking();

	}

	/**
	 * Blocking-channel setup: it fills the box pools, reads and binds every port straight onto
	 * channels without selectors, sizes ComService from MaxConcConnections, and builds the
	 * listeners around the channels. Each failure returns through errExit with its own code.
	 */
	private boolean initBlocking() {

		comMsgBoxes = new ComMsgBox[getComConcurrency()];

		for (int i = 0; i < getQueryComConcurrency(); i++) {

			comMsgBoxes[i] = new ComMsgBox(getQueryComBuffer(i), this);
			comMsgBoxes[i].setType(Session.FLAGS_QUERY_COM);
			if (!queryPO.offer(comMsgBoxes[i]))
				return errExit(30);
		}

		for (int i = 0; i < getAdminComConcurrency(); i++) {

			comMsgBoxes[i] = new ComMsgBox(getAdminComBuffer(i), this);
			comMsgBoxes[i].setType(Session.FLAGS_ADMIN_COM);
			if (!adminPO.add(comMsgBoxes[i]))
				return errExit(31);
		}

		DataSource ds = common.getDataSource();
		if (ds == null)
			return errExit(1); // null datasource

		try {
			queryPort = ds.getPort();
		} catch (NumberFormatException e) {
			return errExit(2); // query port number not in valid format
		}
		
		try {
			if (isRunXMLA())
				xmlaPort = ds.getXMLAHttpPort();
		} catch (NumberFormatException e) {
			return errExit(102); // XMLA HTTP port number not in valid format
		}
		
		try {
			if (isRunXMLASsl())
				xmlaSslPort = ds.getXMLASslPort();
		} catch (NumberFormatException e) {
			return errExit(103); // XMLA SSL port number not in valid format
		}
		try {
			adminPort = ds.getAdminPort();
		} catch (NumberFormatException e) {
			return errExit(3); // admin port number not in valid format
		}

		try {
			queryChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(4); // could not open query channel
		}

		try {
			if (isRunXMLA())
				xmlaChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(104); // could not open XMLA HTTP channel
		}
		
		try {
			if (isRunXMLASsl())
				xmlaSslChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(105); // could not open XMLA SSL channel
		}

		try {
			adminChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(5); // could not open admin channel
		}

		querySocket = queryChannel.socket();
		
		if (isRunXMLA())
			xmlaSocket = xmlaChannel.socket();
		
		if (isRunXMLASsl())
			xmlaSslSocket = xmlaSslChannel.socket();
		
		adminSocket = adminChannel.socket();

		try {
			queryAddr = new InetSocketAddress(queryPort);
		} catch (IllegalArgumentException e) {
			return errExit(8); // invalid query port
		}
		
		try {
			if (isRunXMLA())
				xmlaAddr = new InetSocketAddress(xmlaPort);
		} catch (IllegalArgumentException e) {
			return errExit(108); // invalid XMLA HTTP port
		}
		
		try {
			if (isRunXMLASsl())
				xmlaSslAddr = new InetSocketAddress(xmlaSslPort);
		} catch (IllegalArgumentException e) {
			return errExit(109); // invalid XMLA SSL port
		}
		
		try {
			adminAddr = new InetSocketAddress(adminPort);
		} catch (IllegalArgumentException e) {
			return errExit(9); // invalid admin port
		}

		try {
			querySocket.bind(queryAddr);
		} catch (IOException e) {
			return errExit(10); // query port in use
		} catch (SecurityException e) {
			return errExit(11); // query security
		} catch (IllegalArgumentException ia) {
			return errExit(12); // query address invalid
		}

		try {
			if (isRunXMLA())
				xmlaSocket.bind(xmlaAddr);
		} catch (IOException e) {
			return errExit(110); // XMLA HTTP port in use
		} catch (SecurityException e) {
			return errExit(111); // XMLA HTTP security
		} catch (IllegalArgumentException ia) {
			return errExit(112); // XMLA HTTP address invalid
		}

		try {
			if (isRunXMLASsl())
				xmlaSslSocket.bind(xmlaSslAddr);
		} catch (IOException e) {
			return errExit(113); // XMLA SSL port in use
		} catch (SecurityException e) {
			return errExit(114); // XMLA SSL security
		} catch (IllegalArgumentException ia) {
			return errExit(115); // XMLA SSL address invalid
		}
		
		try {
			adminSocket.bind(adminAddr);
		} catch (IOException e) {
			return errExit(13); // admin port in use
		} catch (SecurityException e) {
			return errExit(14); // admin security
		} catch (IllegalArgumentException ia) {
			return errExit(15); // admin address invalid
		}

		// A DataSource exception is turned into -2 and reported as code 98, while -1 means "use
		// the ComInfo default".
		int actualConcurrency;
		try {
			actualConcurrency = ds.getMaxConcConnections();
		} catch (Exception e) {
			actualConcurrency = -2;
		}
		if (actualConcurrency == -2)
			return errExit(98); // invalid MaxConcConnections

		if (actualConcurrency == -1)
			actualConcurrency = ComInfo.getQueryComConcurrency();

		// Uses fixed service counts of 2 with the ComInfo active limits and the resolved
		// connection count, unlike the non-blocking path, which sizes both services from the
		// buffer counts.
		comService = new ComService(this, 2,
				ComInfo.COM_QUERY_MAX_ACTIVE, 2000, 2,
				ComInfo.COM_ADMIN_MAX_ACTIVE, 2000, actualConcurrency);

		active = comService.startQueryService();
		if (!active) {
			return errExit(99); // no space for query dispatcher
		}

		active = comService.startAdminService();
		if (!active) {
			return errExit(100); // no space for admin dispatcher
		}

		// Listeners are built from channels here, and no SSL listener is created.
		adminListener = new ComListener(this, 0, adminChannel,
				getAdminListenerPriority());
		queryListener = new ComListener(this, 1, queryChannel,
				getQueryListenerPriority());
		if(isRunXMLA())
			xmlaListener = new ComListener(this, 2, xmlaChannel,
				getQueryListenerPriority());
		
		return active;
	}

	/**
	 * Fills the pools with one box per buffer: the query boxes wrap memBufs 0 to q-1 and the admin
	 * boxes the buffers after them. It then sets up the XMLA listener if enabled, the query
	 * listener unless in V5 mode, and the admin listener. In V5 mode it reports the bound ports to
	 * the parent. Finally it starts both dispatchers and builds the listener objects; their
	 * threads are started later by startListen and startAdminDaemon.
	 */
	private boolean initNonBlocking() {

		comMsgBoxes = new ComMsgBox[getComConcurrency()];

		for (int i = 0; i < getQueryComConcurrency(); i++) {

			comMsgBoxes[i] = new ComMsgBox(getQueryComBuffer(i), this);
			comMsgBoxes[i].setType(Session.FLAGS_QUERY_COM);
			if (!queryPO.offer(comMsgBoxes[i]))
				return errExit(30);
		}

		for (int i = 0; i < getAdminComConcurrency(); i++) {

			comMsgBoxes[i] = new ComMsgBox(getAdminComBuffer(i), this);
			comMsgBoxes[i].setType(Session.FLAGS_ADMIN_COM);
			if (!adminPO.add(comMsgBoxes[i]))
				return errExit(31);
		}

		DataSource ds = common.getDataSource();
		if (ds == null)
			return errExit(1); // null datasource

		if (isRunXMLA()) {
			if(!setupXMLAServiceListener(ds))
				return false;
		}

		if (isV5Mode()) {
			queryPort = -1; // Irrelevant and will never be used.  Setting it to -1 and making an update to data source to avoid any potential issue. 
			ds.setPort(String.valueOf(queryPort));
		} else {
			if(!setupQueryServiceListener(ds))
				return false;
		}
		
		if(!setupAdminServiceListener(ds))
			return false;
		
		// Runs after the XMLA and admin channels are bound, because in V5 mode they bind to port 0
		// and only then do the real ports exist to report.
		if(isV5Mode()) {
			if(!sendBackBoundPortNumbers())
				return false;
		}

		// Both services are sized from the buffer counts of their pools.
		comService = new ComService(this, getQueryComConcurrency(),
				getQueryComConcurrency(), 2000, getAdminComConcurrency(),
				getAdminComConcurrency(), 2000, 0);

		// A failed start stores false in active before errExit, so that call returns false.
		active = comService.startQueryService();
		if (!active) {
			return errExit(99); // no space for query dispatcher
		}

		active = comService.startAdminService();
		if (!active) {
			return errExit(100); // no space for admin dispatcher
		}

		// These listeners wrap selectors; there is no query listener in V5 mode, and nothing runs
		// until startListen.
		adminListener = new ComListener(this, 0,
				adminSelect, getAdminListenerPriority());
		
		if(!isV5Mode())
			queryListener = new ComListener(this, 1,
				querySelect, getQueryListenerPriority());
		
		if (isRunXMLA())
			xmlaListener = new ComListener(this, 2,
					xmlaSelect, getQueryListenerPriority());

		return active;
	}
	
	/**
	 * Connects to v5ServerPort on the loopback address (a null host means loopback) and writes the
	 * XMLA port and then the admin port, each followed by XMLAResponseMessage.CRLF, as
	 * default-charset bytes. xmlaPort is still 0 unless the XMLA listener was set up. Any
	 * exception becomes code 125.
	 */
	private boolean sendBackBoundPortNumbers() {
		Socket socket;
		OutputStream outStream;
		StringBuilder strBldr;
		try {					
			socket = new Socket((String)null, v5ServerPort);
			outStream = new BufferedOutputStream(socket.getOutputStream());
			
			strBldr = new StringBuilder();
			strBldr.append(String.valueOf(xmlaPort));
			strBldr.append(XMLAResponseMessage.CRLF);
			strBldr.append(String.valueOf(adminPort));
			strBldr.append(XMLAResponseMessage.CRLF);
			
			outStream.write(strBldr.toString().getBytes());
			outStream.flush();
			// flush() before close() sends the buffered text, and closing the stream ends the
			// connection; the socket close follows it.
			outStream.close();
			socket.close();
		}
		catch(Exception e) {
			return errExit(125);
		}
		
		return true;
	}

	/**
	 * Leaves V5 mode off when the property is absent; a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public void loadParentProcessPort() {		
		String parentPort = System.getProperty("ParentProcessPort");
		if(parentPort != null)
			v5ServerPort = Integer.parseInt(parentPort);
	}
	
	
	/**
	 * Opens the admin channel and selector, binds the address, switches the channel to
	 * non-blocking and registers it for OP_ACCEPT. Each step has its own error code.
	 */
	private boolean setupAdminServiceListener(DataSource ds) {
		try {
			if(isV5Mode()) // If V5 mode, bind to any free port; the bound port number is read back after binding.
				adminPort = 0;
			else
				adminPort = ds.getAdminPort();			
		} catch (NumberFormatException e) {
			return errExit(3); // admin port number not in valid format
		}

		try {
			adminChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(5); // could not open admin channel
		}

		adminSocket = adminChannel.socket();
		
		try {
			adminSelect = Selector.open();
		} catch (IOException e) {
			return errExit(7);
		}
		
		try {
			adminAddr = new InetSocketAddress(adminPort);
		} catch (IllegalArgumentException e) {
			return errExit(9); // invalid admin port
		}
		try {
			adminSocket.bind(adminAddr);
			// After binding to port 0, getLocalPort gives the port the system chose, and it is
			// written back to the DataSource so later readers see the real value.
			if(isV5Mode()) {
				adminPort = adminSocket.getLocalPort();
				ds.setAdminPort(String.valueOf(adminPort));
			}
		} catch (IOException e) {
			return errExit(13); // admin port in use
		} catch (SecurityException e) {
			return errExit(14); // admin security
		} catch (IllegalArgumentException ia) {
			return errExit(15); // admin address invalid
		}

		try {
			// Must come before register, which throws IllegalBlockingModeException on a blocking
			// channel.
			adminChannel.configureBlocking(false);
		} catch (ClosedChannelException e) {
			return errExit(19); // admin channel closed
		} catch (IOException e) {
			return errExit(18);
		}

		try {
			adminKey = adminChannel.register(adminSelect, SelectionKey.OP_ACCEPT);
		} catch (ClosedChannelException e) {
			return errExit(25); // admin channel closed
		} catch (IllegalBlockingModeException e) {
			return errExit(26); // admin channel is in blocking mode
		} catch (IllegalSelectorException e) {
			return errExit(27);
		} catch (CancelledKeyException e) {
			return errExit(28); // admin key prev canceled
		} catch (IllegalArgumentException e) {
			return errExit(29);
		}
		
		return true;
	}
	
	/**
	 * Mirrors the admin setup with the XMLA codes, including the V5 bind to port 0 and the
	 * write-back of the real port.
	 */
	private boolean setupXMLAServiceListener(DataSource ds) {
		try {
			if(isV5Mode()) // If V5 mode, bind to any free port; the bound port number is read back after binding.
				xmlaPort = 0;
			else
				xmlaPort = ds.getXMLAHttpPort();			
		} catch (NumberFormatException e) {
			return errExit(102); // XMLA HTTP port number not in valid format
		}

		try {
			xmlaChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(104); // could not open XMLA HTTP channel
		}

		xmlaSocket = xmlaChannel.socket();

		try {
			xmlaSelect = Selector.open();
		} catch (IOException e) {
			return errExit(106);
		}

		try {
			xmlaAddr = new InetSocketAddress(xmlaPort);
		} catch (IllegalArgumentException e) {
			return errExit(108); // invalid xmla port
		}

		try {
			xmlaSocket.bind(xmlaAddr);
			if(isV5Mode()) {
				xmlaPort = xmlaSocket.getLocalPort();
				ds.setXMLAHttpPort(String.valueOf(xmlaPort));
			}
		} catch (IOException e) {
			return errExit(110); // XMLA HTTP port in use
		} catch (SecurityException e) {
			return errExit(111); // XMLA HTTP security
		} catch (IllegalArgumentException ia) {
			return errExit(112); // XMLA HTTP address invalid
		}

		try {
			xmlaChannel.configureBlocking(false);
		} catch (ClosedChannelException e) {
			return errExit(117); // XMLA HTTP channel closed
		} catch (IOException e) {
			return errExit(116);
		}

		try {
			xmlaKey = xmlaChannel.register(xmlaSelect, SelectionKey.OP_ACCEPT);
		} catch (ClosedChannelException e) {
			return errExit(120); // XMLA HTTP channel closed
		} catch (IllegalBlockingModeException e) {
			return errExit(121); // XMLA HTTP channel is in blocking mode
		} catch (IllegalSelectorException e) {
			return errExit(122);
		} catch (CancelledKeyException e) {
			return errExit(123); // XMLA HTTP key prev canceled
		} catch (IllegalArgumentException e) {
			return errExit(124);
		}

		return true;
	}
	
	
	/**
	 * No V5 branch is needed here, because initNonBlocking skips the query listener in V5 mode.
	 */
	private boolean setupQueryServiceListener(DataSource ds) {
		try {
			queryPort = ds.getPort();
		} catch (NumberFormatException e) {
			return errExit(2); // query port number not in valid format
		}

		try {
			queryChannel = ServerSocketChannel.open();
		} catch (IOException e) {
			return errExit(4); // could not open query channel
		}

		querySocket = queryChannel.socket();

		try {
			querySelect = Selector.open();
		} catch (IOException e) {
			return errExit(6);
		}

		try {
			queryAddr = new InetSocketAddress(queryPort);
		} catch (IllegalArgumentException e) {
			return errExit(8); // invalid query port
		}

		try {
			querySocket.bind(queryAddr);
		} catch (IOException e) {
			return errExit(10); // query port in use
		} catch (SecurityException e) {
			return errExit(11); // query security
		} catch (IllegalArgumentException ia) {
			return errExit(12); // query address invalid
		}

		try {
			queryChannel.configureBlocking(false);
		} catch (ClosedChannelException e) {
			return errExit(17); // query channel closed
		} catch (IOException e) {
			return errExit(16);
		}

		try {
			queryKey = queryChannel.register(querySelect, SelectionKey.OP_ACCEPT);
		} catch (ClosedChannelException e) {
			return errExit(20); // query channel closed
		} catch (IllegalBlockingModeException e) {
			return errExit(21); // query channel is in blocking mode
		} catch (IllegalSelectorException e) {
			return errExit(22);
		} catch (CancelledKeyException e) {
			return errExit(23); // query key prev canceled
		} catch (IllegalArgumentException e) {
			return errExit(24);
		}

		return true;
	}


	/**
	 * Shared handle that makes startAdminDaemon start the admin thread at most once; later calls
	 * return the same thread, even after it has ended.
	 */
	private static Thread adminDaemon = null;

	/**
	 * Runs adminListener on a daemon thread named "admin-daemon", so it does not keep the JVM
	 * alive. adminListener must already have been built by initialized().
	 */
	public Thread startAdminDaemon() {
		if (adminDaemon == null) {
			Thread t = new Thread(adminListener);
			t.setDaemon(true);
			t.setName("admin-daemon");
			t.start();
			adminDaemon = t;
		}
		return adminDaemon;
	}

	/**
	 * Starts the admin daemon, then runs a listener loop on the calling thread: the XMLA listener
	 * in V5 mode, otherwise the query listener, with XMLA on its own daemon thread. When that loop
	 * returns, it closes every session, drops the pools, clears the ready flags, cancels the keys
	 * and closes the channels and selectors, ignoring close errors. Query objects are skipped in
	 * V5 mode because they were never created.
	 */
	public void startListen() {

		Thread t = startAdminDaemon();
		setReady4query(true);

		// In V5 mode there is no query listener, so the XMLA listener's loop is the one that
		// blocks.
		if (isV5Mode()) {
			setReady4XMLAquery(true);
			xmlaListener.listen();
		}
		else {
			if (isRunXMLA()) {
				t = new Thread(xmlaListener);
				t.setDaemon(true);
				t.setName("xmla-listener");
				t.start();
				setReady4XMLAquery(true);
			}

			queryListener.listen();
		}
		

		getLog().print(2265);
		closeAllSessions();

		// Sessions are closed first, then the boxes and pools are released.
		comMsgBoxes = null;
		queryPO = null;
		adminPO = null;

		setReady4XMLAquery(false);
		setReady4query(false);
		if (!isV5Mode())
			queryKey.cancel();
		if (isRunXMLA())
			xmlaKey.cancel();
		adminKey.cancel();

		if (!isV5Mode()) {
			try {
				queryChannel.close();
			} catch (Exception e) {
			}
		}
		
		try {
			if (isRunXMLA())
				xmlaChannel.close();
		} catch (Exception e) {
		}
		try {
			adminChannel.close();
		} catch (Exception e) {
		}
		
		if (!isV5Mode()) {
			try {
				querySelect.close();
			} catch (Exception e) {
			}
		}
		try {
			if (isRunXMLA())
				xmlaSelect.close();
		} catch (Exception e) {
		}
		try {
			adminSelect.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only while active, so a second call does nothing. It sets the shut-down flag before
	 * waking the selectors, so a select that returns sees the flag. The query service is stopped
	 * with true and the size of the list it returns is logged along with the peaks; the admin
	 * service is stopped with false. The query selector is skipped in V5 mode, where it was never
	 * opened.
	 */
	public static void shutdown() {

		if (active) {
			setShutDown();
			if (!isV5Mode())
				querySelect.wakeup();
			if (isRunXMLA())
				xmlaSelect.wakeup();
			adminSelect.wakeup();

			List queryTasks = comService.stopQueryService(true);
			int numOf = queryTasks.size();
			// The query queue peak is logged plus one.
			getLog().print(2266, numOf, maxQuerySelected,
					maxQueryQueueLen + 1, maxBufSize);

			comService.stopAdminService(false);

			active = false;
		}
	}

	/**
	 * Blocks until a query box is free. If the wait is interrupted on a cancelled session, it
	 * returns null. A null box with no cancellation retries the take up to 100 times.
	 */
	protected ComMsgBox getQueryMsgBox() {

		ComMsgBox cmb = null;
		int i = 0;
		// take() never returns null, so the loop repeats only after an interrupt that is not a
		// cancellation; after 100 such interrupts cmb is still null.
		do {
			try {
				i++;
				cmb = queryPO.take();
			} catch (InterruptedException e) {
				// session could have been cancelled
				Session s = common.getLocal();
				if (s != null && s.isCancelled()) {
					s.resetCubeContext();
					getLog().print(59999, s.getId(), s.getStatmentId(),
							s.getUserName());
					return null;
				}
				// there is no other way of interrupting comWorker thread,
				// it is during shutdown only
				// it might be interrupted while waiting for query PO,
				// if there are no terminating client connections
				getLog().print(2273);
			}
		} while (cmb == null && i < 100);

		// After 100 interrupted attempts the whole communication service is shut down, the thread
		// sleeps one second and null is returned, so callers must handle null.
		if (cmb == null) {
			getLog().print(2274);
			shutdown();
			try {
				Thread.currentThread().sleep(1000); // wait a second
			} catch (InterruptedException e) {
			}
		}
		return cmb;
	}

	/**
	 * poll() gives null when every admin box is lent out; the assert checks this only under -ea,
	 * so callers can receive null.
	 */
	protected ComMsgBox getAdminMsgBox() {

		ComMsgBox cmb = adminPO.poll();
		assert (cmb != null);
		return cmb;
	}

	/**
	 * Returns null for a type that is neither query nor admin, and null from the query pool in the
	 * cases described above.
	 */
	protected ComMsgBox getComMsgBox(int type) {

		ComMsgBox out = null;
		if (Session.isQueryType(type)) {
			out = getQueryMsgBox();
		} else if (Session.isAdminType(type)) {
			out = getAdminMsgBox();
		}
		return out;
	}

	/**
	 * Resets the box before returning it so the next taker gets a clean one. put() is retried on
	 * up to 100 interrupts; if every attempt fails, the box is logged and dropped, leaving the
	 * pool one box short.
	 */
	protected void returnQueryMsgBox(ComMsgBox box) {

		box.reset();
		boolean success = false;
		int i = 0;
		do {
			try {
				i++;
				queryPO.put(box);
				success = true;
			} catch (InterruptedException e) {
			}
			;
		} while (!success && i < 100);
		if (!success) {
			getLog().print(2275); // couldn't put msg box back
		}
	}

	/**
	 * The admin queue is unbounded, so add() puts the reset box straight back.
	 */
	protected void returnAdminMsgBox(ComMsgBox box) {

		box.reset();
		adminPO.add(box);
	}

	/**
	 * Any type that is not a query type goes back to the admin pool.
	 */
	protected void returnMsgBox(ComMsgBox box) {

		if (Session.isQueryType(box.getType())) {
			returnQueryMsgBox(box);
		} else {
			returnAdminMsgBox(box);
		}
	}

	/**
	 * The keyed forms set the selection key that disableRead and enableRead need. The forms
	 * without a key keep whatever key the template clone carries.
	 */
	protected Session getNewQuerySession(SelectionKey key, SocketChannel channel, int type) {

		Session newSess = produceSession();
		newSess.setSelKey(key);
		newSess.setChannel(channel);
		newSess.setStatus(type);
		if (traceEnabled())
			traceQueryConnect(newSess);
		return newSess;
	}

	protected Session getNewQuerySession(SocketChannel channel, int type) {

		Session newSess = produceSession();
		newSess.setChannel(channel);
		newSess.setStatus(type);
		if (traceEnabled())
			traceQueryConnect(newSess);
		return newSess;
	}

	protected Session getNewSession(SelectionKey key, SocketChannel channel, int type) {

		Session newSess = produceSession();
		newSess.setSelKey(key);
		newSess.setChannel(channel);
		newSess.setStatus(type);
		if (traceEnabled())
			traceConnect(newSess);
		return newSess;
	}

	protected Session getNewSession(SocketChannel channel, int type) {

		Session newSess = produceSession();
		newSess.setChannel(channel);
		newSess.setStatus(type);
		if (traceEnabled())
			traceConnect(newSess);
		return newSess;
	}

	/**
	 * Creates and registers a session, then authenticates it as embedded. On failure it removes
	 * the session from the map, terminates it and clears the Common's local session, swallowing
	 * any exception so the AuthenticationFailure is always thrown. Because the map entry is
	 * removed first, terminateSession finds nothing to remove and returns false, which is ignored.
	 */
	public Session getNewSession(String uid, String pwd, String loc, String reqId) 
			throws MDXException.AuthenticationFailure {

		Session newSess = produceSession();
		if (newSess.connectEmbedded(uid, pwd, loc, reqId)) {
			return newSess;
		} else { // get rid of it
			try {
				allSess.remove(newSess.getId());

				getCommon().getCom();
				terminateSession(newSess);
				getCommon().setLocal(null);
			} catch (Exception e) {
			}
			throw new MDXException.AuthenticationFailure(uid);
		}
	}

	/**
	 * Sets no status, so the session keeps the template's status.
	 */
	public Session getUserSession(String userName, int userID) {

		Session newSess = produceSession();
		newSess.setUserName(userName);
		newSess.setUserID(userID);
		if (traceEnabled())
			traceCreateInternalSess(newSess);
		return newSess;
	}

	/**
	 * Uses the system user name and id held by Common.
	 */
	public Session getSystemSession() {

		return getSystemSession(getCommon().getSystemUser(), getCommon()
				.getSysUserID());
	}

	/**
	 * Registers a session with status FLAGS_SYSTEM and the given user.
	 */
	public Session getSystemSession(String userName, int userID) {

		Session newSess = produceSession();
		newSess.setStatus(Session.FLAGS_SYSTEM);
		newSess.setUserName(userName);
		newSess.setUserID(userID);
		if (traceEnabled())
			traceCreateInternalSess(newSess);
		return newSess;
	}

	/**
	 * Clones the parent rather than the template, takes a fresh id from the shared counter, links
	 * both ways through resetChild and addChild, and registers the child. An id clash is logged
	 * with the new parent id and the displaced session's parent id.
	 */
	public Session getChildSession(Session parent, int nth) {

		Session childSession = (Session) parent.clone();
		long newId = sessionId.getAndIncrement();
		childSession.resetChild(newId, nth, parent);
		parent.addChild(childSession);
		Object s = allSess.put(newId, childSession);
		if (s != null) {
			long newParentId = parent.getId();
			long oldParentId = -1;
			if (((Session) s).isChild())
				oldParentId = ((Session) s).getParent().getId();
			getLog().print(2200, newId, newParentId, oldParentId);
		}

		if (traceEnabled())
			traceCreateChildSession(childSession, nth);

		return childSession;
	}

	public Session getSession(long p_id) {

		return allSess.get(p_id);
	}

	/**
	 * Weakly consistent view of the map; sessions added or removed during a walk may or may not
	 * appear.
	 */
	public static Enumeration<Session> getAllSessions() {

		return allSess.elements();
	}

	/**
	 * Marks the session terminated, then hands system sessions to terminateSystemSession.
	 * Otherwise it snapshots the fields before cleanup for logging, detaches the selection key,
	 * closes the channel (errors are logged, not thrown), cleans up and removes the session from
	 * the map. A second call is tolerated: it finds no entry, logs that and returns false.
	 */
	public static boolean terminateSession(Session s) {

		s.setTerminated();

		if (s.isSystem()) {
			return terminateSystemSession(s);
		}

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		// Errored sessions always log, split by query or other and by output or input; clean
		// endings are logged only while tracing.
		if (s.isInError()) {
			if (s.isQuerySession()) {
				if (s.isOutput()) {
					getLog().print(2241, id, sId, status, currentOp, lastError,
							unav, c);
				} else {
					getLog().print(2242, id, sId, status, currentOp, lastError,
							unav, c);
				}
			} else {
				if (s.isOutput()) {
					getLog().print(2243, id, sId, status, currentOp, lastError,
							unav, c);
				} else {
					getLog().print(2244, id, sId, status, currentOp, lastError,
							unav, c);
				}
			}
		} else if (traceEnabled()) {
			if (s.isQuerySession()) {
				getLog().printASCII(2245, id, sId, status, currentOp,
						lastError, unav, c);
			} else {
				getLog().printASCII(2246, id, sId, status, currentOp,
						lastError, unav, c);
			}
		}

		SelectionKey k = s.getSelKey();
		if (k != null) {
			// Clearing the attachment drops the key's reference to this session, so a later
			// selection on the key finds no session object.
			k.attach(null);
		}

		SocketChannel channel = s.getChannel();
		if (channel != null) {
			try {
				channel.close();
			} catch (Exception e) {
				if (s.isQuerySession()) {
					getLog().print(2247, id, sId, status, currentOp, lastError,
							unav);
				} else {
					getLog().print(2248, id, sId, status, currentOp, lastError,
							unav);
				}
			}
		}

		s.cleanup(); // just in case

		Object o = allSess.remove(id);

		if (traceEnabled()) {
			if (s.isQuerySession()) {
				getLog().printASCII(2219, id, sId, status, currentOp, unav,
						lastError, getNumOfSessions());
			} else {
				getLog().printASCII(2220, id, sId, status, currentOp, unav,
						lastError, getNumOfSessions());
			}
		}

		if (o == null) {
			getLog().print(2399, id, sId, status, currentOp, lastError, unav);
			return false;
		}
		return true;
	}

	/**
	 * System sessions have no channel or key, so this only logs and removes the map entry,
	 * returning false if it was already gone.
	 */
	private static boolean terminateSystemSession(Session s) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();

		if (s.isInError()) {
			getLog().print(2283, id, sId, status, currentOp, lastError);
		} else if (traceEnabled()) {
			getLog().printASCII(2284, id, sId, status, currentOp, lastError);
		}

		Object o = allSess.remove(id);

		if (traceEnabled()) {
			getLog().printASCII(2285, id, sId, status, currentOp, lastError,
					getNumOfSessions());
		}

		if (o == null) {
			getLog().print(2398, id, sId, status, currentOp, lastError);
			return false;
		}
		return true;
	}

	/**
	 * Terminates every registered session; used during teardown in startListen.
	 */
	private void closeAllSessions() {

		Session s;
		Enumeration<Session> ss = getAllSessions();
		while (ss.hasMoreElements()) {
			s = ss.nextElement();
			terminateSession(s);
		}
	}

	/**
	 * Ends each session already marked terminated and counts it, including sessions whose
	 * terminateSession call returns false.
	 */
	protected int removeTerminatedSessions() {

		int numRemoved = 0;
		Session s;
		Enumeration<Session> ss = getAllSessions();
		while (ss.hasMoreElements()) {
			s = ss.nextElement();
			if (s.isTerminated()) {
				terminateSession(s);
				numRemoved++;
			}
		}
		return numRemoved;
	}

	/**
	 * Sends the cancel to the query service, the loader service or the com service, depending on
	 * what the session is executing. With term set, it looks the session up again by id because
	 * the caller's object may be stale. If the session is gone, the result turns false even though
	 * the cancel itself succeeded.
	 */
	public boolean cancel(Session sess, boolean term) {

		boolean succ = false;

		if (sess.isExecQuery())
			succ = getQueryService().cancel(sess);
		else if (sess.isExecLoad())
			succ = getLoaderService().cancel(sess);
		else
			succ = getComService().cancel(sess);

		if (succ && term) {
			long sessId = sess.getId();
			// deal with stale session since the client may have
			// disconnected by now and the session may no longer exist
			Session liveSess = getSession(sessId);
			if (liveSess != null) {
				terminateSession(liveSess);
			} else
				succ = false;
		}
		return succ;
	}

	/**
	 * Maps the session under its own id and returns the session it displaced, or null.
	 */
	public Session replaceSessionWithDuplicate(Session s) {
		return allSess.put(s.getId(), s);
	}

	public static long getMDXtimeout() {
		return (getQuery().getTimeout());
	}

	/**
	 * Clears only OP_READ and keeps the other interest bits. The key must be non-null. Invalid or
	 * cancelled key errors are swallowed and trip only an assert under -ea.
	 */
	protected static void disableRead(Session s) {

		SelectionKey key = s.getSelKey();
		try {
			key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
		} catch (IllegalArgumentException ia) {
			assert (false);
		} catch (CancelledKeyException ck) {
			assert (false);
		}
	}

	/**
	 * Sets OP_READ, then wakes the matching selector, because a select already in progress only
	 * picks up the new interest set once woken. XMLA is tested before query, so a session that is
	 * both wakes xmlaSelect.
	 */
	protected static void enableRead(Session s) {

		SelectionKey key = s.getSelKey();
		try {
			key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		} catch (IllegalArgumentException ia) {
			assert (false);
		} catch (CancelledKeyException ck) {
			assert (false);
		}
		// signal selector to pick up additional keys
		if (s.isXMLAquerySession()) {
			xmlaSelect.wakeup();
		} else if (s.isQuerySession()) {
			querySelect.wakeup();
		} else
			adminSelect.wakeup();
	}

	/**
	 * The type argument is ignored and 2 is passed instead.
	 */
	protected static void traceQuerySelect(int type, int selected,
			int dispatched, int cancelled) {

		traceSelect(2, selected, dispatched, cancelled);
	}

	/**
	 * Picks the query or the other message from Session.isQueryType(type).
	 */
	protected static void traceSelect(int type, int selected, int dispatched,
			int cancelled) {

		if (Session.isQueryType(type)) {
			getLog().printASCII(2249, selected, dispatched, cancelled);
		} else {
			getLog().printASCII(2250, selected, dispatched, cancelled);
		}
	}

	/**
	 * The type argument is ignored and 2 is passed, just as in traceQuerySelect.
	 */
	protected static void traceQueryDispatch(int type, int dispatched) {

		traceDispatch(2, dispatched);
	}

	/**
	 * Logs the dispatched count under the query or the other message, chosen by
	 * Session.isQueryType(type).
	 */
	protected static void traceDispatch(int type, int dispatched) {

		if (Session.isQueryType(type)) {
			getLog().printASCII(2277, dispatched);
		} else {
			getLog().printASCII(2278, dispatched);
		}
	}

	/**
	 * Snapshots the session's ids, status, operation, error and unavailable count. A missing
	 * command is logged as "?", and for XMLA query sessions the command is replaced by "XMLA". The
	 * other trace helpers below follow the same pattern.
	 */
	protected static void traceStartOutput(Session s) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2279, id, sId, status, currentOp, unav,
					lastError, c);
		} else {
			getLog().printASCII(2280, id, sId, status, currentOp, unav,
					lastError, c);
		}
	}

	/**
	 * Same fields as traceStartOutput, but lastError is logged before unav rather than after it.
	 */
	protected static void traceStartInput(Session s) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2281, id, sId, status, currentOp, lastError,
					unav, c);
		} else {
			getLog().printASCII(2282, id, sId, status, currentOp, lastError,
					unav, c);
		}
	}

	/**
	 * Query connects share the general connect trace.
	 */
	private static void traceQueryConnect(Session s) {
		traceConnect(s);
	}

	/**
	 * The session must have a channel. The local and remote addresses are cast to
	 * InetSocketAddress and fall back to "unknown" when the socket is unbound or unconnected.
	 */
	private static void traceConnect(Session s) {

		Socket soc = s.getChannel().socket();
		SocketAddress localAddr = soc.getLocalSocketAddress();
		SocketAddress remoteAddr = soc.getRemoteSocketAddress();
		String myAdd;
		if (localAddr != null) {
			myAdd = ((InetSocketAddress) localAddr).getAddress().toString();
		} else {
			myAdd = "unknown";
		}
		String hisAdd;
		if (remoteAddr != null) {
			hisAdd = ((InetSocketAddress) remoteAddr).getAddress().toString();
		} else {
			hisAdd = "unknown";
		}

		if (s.isQuerySession()) {
			getLog().printASCII(2217, s.getId(), hisAdd, myAdd,
					getNumOfSessions());
		} else {
			getLog().printASCII(2218, s.getId(), hisAdd, myAdd,
					getNumOfSessions());
		}
	}

	/**
	 * Logs the id, user name, user id and the current session count for sessions created without a
	 * client connection.
	 */
	private static void traceCreateInternalSess(Session s) {

		getLog().printASCII(1999, s.getId(), s.getUserName(), s.getUserID(),
				getNumOfSessions());
	}

	/**
	 * The child must have a parent, since its id is read first.
	 */
	private static void traceCreateChildSession(Session child, int n) {

		long parentId = child.getParent().getId();
		long id = child.getId();
		int sId = child.getStatmentId();
		int status = child.getStatus();
		int currentOp = child.getOp();
		String command = child.getCommand();
		String c = (command == null) ? "?" : command;

		getLog().printASCII(1998, id, sId, status, currentOp, parentId,
				getNumOfSessions(), c);
	}

	/**
	 * Logs only the session id, split between query and other sessions.
	 */
	protected static void traceAcceptable(Session s) {

		if (s.isQuerySession()) {
			getLog().printASCII(2251, s.getId());
		} else {
			getLog().printASCII(2252, s.getId());
		}
	}

	/**
	 * Logs the session id and statement id, split between query and other sessions.
	 */
	protected static void traceReadable(Session s) {

		if (s.isQuerySession()) {
			getLog().printASCII(2253, s.getId(), s.getStatmentId());
		} else {
			getLog().printASCII(2254, s.getId(), s.getStatmentId());
		}
	}

	/**
	 * When forward is false, a single message is logged whatever isQuery says, and the command is
	 * not replaced by "XMLA" there.
	 */
	protected static void traceQueryInMsg(Session s, boolean forward,
			boolean isQuery) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		if (forward) {
			if (isQuery) {
				if (s.isXMLAquerySession()) {
					c = "XMLA";
				}
				getLog().printASCII(2201, id, sId, status, currentOp,
						lastError, unav, c);
			} else {
				getLog().printASCII(2202, id, sId, status, currentOp,
						lastError, unav, c);
			}
		} else {
			getLog().printASCII(2231, id, sId, status, currentOp, lastError,
					unav, c);
		}
	}

	/**
	 * Admin input has one message with no query or other split.
	 */
	protected static void traceAdminInMsg(Session s) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		getLog().printASCII(2255, id, sId, status, currentOp, lastError, unav,
				c);
	}

	/**
	 * Same snapshot and "XMLA" substitution as the other helpers, for outgoing messages.
	 */
	protected static void traceOutMsg(Session s) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2271, id, sId, status, currentOp, lastError,
					unav, c);
		} else {
			getLog().printASCII(2272, id, sId, status, currentOp, lastError,
					unav, c);
		}
	}

	/**
	 * Start-of-read trace, split between query and other sessions.
	 */
	protected static void traceStartRead(Session s) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2215, id, sId, status, currentOp, lastError,
					unav, c);
		} else {
			getLog().printASCII(2216, id, sId, status, currentOp, lastError,
					unav, c);
		}
	}

	/**
	 * Adds the length read to the usual fields.
	 */
	protected static void traceEndRead(Session s, int len) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2221, id, sId, status, currentOp, lastError,
					unav, len, c);
		} else {
			getLog().printASCII(2222, id, sId, status, currentOp, lastError,
					unav, len, c);
		}
	}

	/**
	 * The message id byte is sign-extended when widened, so 0x90 is logged as -112.
	 */
	protected static void traceUnwrapped(Session s, int len, byte msgId) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;
		int mi = new Byte(msgId).intValue();

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2223, id, sId, status, currentOp, lastError,
					unav, len, mi, c);
		} else {
			getLog().printASCII(2224, id, sId, status, currentOp, lastError,
					unav, len, mi, c);
		}
	}

	/**
	 * Same sign-extended message id as traceUnwrapped, with no length.
	 */
	protected static void traceStartWrite(Session s, byte msgId) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;
		int mi = new Byte(msgId).intValue();
		int unav = s.getTimesUnavailable();

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2225, id, sId, status, currentOp, lastError,
					unav, mi, c);
		} else {
			getLog().printASCII(2226, id, sId, status, currentOp, lastError,
					unav, mi, c);
		}
	}

	/**
	 * Takes msgId before len but logs the length first, then the message id.
	 */
	protected static void traceWrapped(Session s, byte msgId, int len) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;
		int mi = new Byte(msgId).intValue();

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2256, id, sId, status, currentOp, lastError,
					unav, len, mi, c);
		} else {
			getLog().printASCII(2257, id, sId, status, currentOp, lastError,
					unav, len, mi, c);
		}
	}

	/**
	 * End-of-write trace with the sign-extended message id, split between query and other
	 * sessions.
	 */
	protected static void traceEndWrite(Session s, byte msgId) {

		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = (command == null) ? "?" : command;
		int mi = new Byte(msgId).intValue();

		if (s.isQuerySession()) {
			if (s.isXMLAquerySession()) {
				c = "XMLA";
			}
			getLog().printASCII(2258, id, sId, status, currentOp, lastError,
					unav, mi, c);
		} else {
			getLog().printASCII(2259, id, sId, status, currentOp, lastError,
					unav, mi, c);
		}
	}
}

/*
 * Holds the per-client state of one server session: a status bitmask, user identity and
 * credentials, the current statement, a fixed-size tree of child sessions, cancellation state, and
 * the cube lock, cache and reservation context a query runs under. Sign-on goes through connect,
 * connectEmbedded or isAuthenticated4XMLA (which ends in connectHttp); each first makes this the
 * thread's local session in Common and then asks Common's security component to authenticate.
 * Cancellation uses one AtomicBoolean per session as a once-only guard; it spreads down to
 * children eagerly and up from ancestors when isCancelled is asked. Lock, cache and reservation
 * state is dropped together by resetCacheContext, which runs at construction, before each MDX
 * query, on cleanup and when a cancelled session is polled.
 */
package com.ibm.cubeservices.mdx.common;

import com.zalnenex.mdx.ICubeLock;
import com.norbevia.cubics.providers.cubingservices.AbstractCubeCache;
import com.norbevia.cubics.providers.cubingservices.CSConnection;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.bibushandler.IHomicide;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CSInfoData;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.ibm.cubeservices.mdx.comms.Servlet;
import com.ibm.cubeservices.mdx.protocol.ConnectAckMessage;
import com.ibm.cubeservices.mdx.protocol.ConnectMessage;
import com.ibm.cubeservices.mdx.protocol.DecodeBase64;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.SuccessMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAMessage;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.security.SecHelpers;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;

import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Session implements Cloneable, IHomicide
{

	public static final Common getCommon()
	{
		return common;
	}

	public static final Common common = Common.getInstance();

	private CSCube cubeInstance;
	/**
	 * Cube caches for the current query context, keyed by cube; clearCaches empties it and clears
	 * isCubeCacheContextInitialized with it.
	 */
	private ConcurrentHashMap<CSCube, AbstractCubeCache> cubeCacheMap = new ConcurrentHashMap<CSCube, AbstractCubeCache>();
	private boolean isCubeCacheContextInitialized = false;
	/**
	 * Cubes this session holds a reservation on; a synchronized set because reserveCube and
	 * clearReservations may run on different threads than the reader.
	 */
	private Set<CSCube> cubeReservations = Collections.synchronizedSet(new HashSet<CSCube>());

	private static final int MSG_ID_RESERVATION_ACQUIRED = 0x900;
	private static final int MSG_ID_RESERVATION_RELEASED = 0x901;
	private static final int MSG_ID_RESERVATIONS_RELEASED = 0x902;

	private static final String JVM_ARG_LOG_CUBE_RESERVATIONS = "logCubeReservations";
	/**
	 * Reservation logging is on when the JVM property is defined with any value, even an empty
	 * one, and is fixed when the class loads.
	 */
	private static final boolean LOG_CUBE_RESERVATIONS = System.getProperty(JVM_ARG_LOG_CUBE_RESERVATIONS) != null;
	
	
	// implements homicide interface

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#getVictim()
	 */
	public IHomicide getVictim()
	{
		// Returns whatever session Common has bound to the current thread, which connect,
		// connectEmbedded, connectHttp and reassociate set.
		return Common.getLocal();
	}

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#getVictimById(java.lang.Object)
	 */
	public IHomicide getVictimById( final Object uniqueId )
	{
		// A null id passes the cast and is handed to the lookup as null; any non-Long id makes the
		// cast throw and yields null here.
		Long id = null;
		try
		{
			id = (Long) uniqueId;
		}
		catch( Throwable e )
		{
			return null;
		}
		return common.getCom().getSession( id );
	}

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#kill(com.norbevia.xqe.bibushandler.IHomicide)
	 */
	public boolean kill( final IHomicide victim )
	{
		// The victim must be a Session, or the cast throws; the result is false when the victim
		// refuses cancelling or was already cancelled.
		Session s = (Session) victim;
		return s.setCancelled( true );
	}

	private volatile boolean killed = false;

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#commitSuicide()
	 */
	public boolean commitSuicide()
	{
		return kill( this );
	}

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#victimIsDead()
	 */
	public boolean victimIsDead()
	{
		// Only the killed flag is checked, not the parent chain; on a killed session each poll
		// also drops the cube lock, lock context, caches and reservations.
		boolean previous = killed;
		if( previous )
		{
			resetCubeContext();
		}
		return previous;
	}

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#throwExceptionIfVictimIsDead()
	 */
	public void throwExceptionIfVictimIsDead() throws Throwable
	{
		if( victimIsDead() )
		{
			// Same cancel error as throwHomicideExceptionIfDead, but thrown as the checked
			// interpreter exception itself.
			throw new InterpreterException( "X59999", getInfoData().getCancelMsgParms(), 5L );
		}
	}

	/**
	 * @see com.norbevia.xqe.bibushandler.IHomicide#throwExceptionIfVictimIsDead(java.lang.Throwable)
	 */
	public void throwExceptionIfVictimIsDead( Throwable e ) throws Throwable
	{
		if( victimIsDead() )
		{
			throw e;
		}
	}

	public void throwHomicideExceptionIfDead() throws IllegalStateException
	{
		if( victimIsDead() )
		{
			// Wrapped in IllegalStateException so callers without a throws clause can still abort
			// on cancel.
			InterpreterException e = new InterpreterException( "X59999", getInfoData().getCancelMsgParms(),
					5L );
			throw new IllegalStateException( e );
		}

	}

	// shared success result

	public static final Message successMessage = new SuccessMessage();

	public static Message getSuccessMessage()
	{
		return successMessage;
	}

	// flag defines

	public static final int FLAGS_CREATED = 0x00000001;
	/**
	 * Bit values OR-ed into status through setStatus and cleared through resetStatus; several may
	 * be set at once and isStatus tests for any overlap.
	 */
	public static final int FLAGS_QUERY_COM = 0x00000002;
	public static final int FLAGS_ADMIN_COM = 0x00000004;
	public static final int FLAGS_OUTPUT_COM = 0x00000008;
	public static final int FLAGS_IN_ERROR = 0x00000010;
	public static final int FLAGS_CANCELLED = 0x00000020;
	public static final int FLAGS_ACCEPTED = 0x00000040;
	public static final int FLAGS_READ_REQ = 0x00000080;
	public static final int FLAGS_UNWRAPPED = 0x00000100;
	public static final int FLAGS_WRAPPED = 0x00000200;
	public static final int FLAGS_SHUTDOWN = 0x00000400;
	public static final int FLAGS_COM_READ_START = 0x00000800;
	public static final int FLAGS_COM_READ_END = 0x00001000;
	public static final int FLAGS_SIGNON_FAILED = 0x00002000;
	public static final int FLAGS_COM_WRITE_START = 0x00004000;
	public static final int FLAGS_COM_WRITE_END = 0x00008000;
	public static final int FLAGS_QUERY_COMPILE_STARTED = 0x00010000;
	public static final int FLAGS_QUERY_EXEC_STARTED = 0x00020000;
	public static final int FLAGS_QUERY_EXCEPTED = 0x00040000;
	public static final int FLAGS_LOAD_EXEC_STARTED = 0x00080000;
	public static final int FLAGS_LOAD_EXCEPTED = 0x00040000;
	public static final int FLAGS_IN_USE = 0x00100000;
	public static final int FLAGS_TERMINATED = 0x00200000;
	public static final int FLAGS_SYSTEM = 0x00400000;
	public static final int FLAGS_DIM_INIT_SPAWNED = 0x00800000;
	public static final int FLAGS_DIM_INIT_PREPARE = 0x01000000;
	public static final int FLAGS_DIM_INIT_STARTED = 0x02000000;
	public static final int FLAGS_DIM_INIT_ENDED = 0x04000000;
	public static final int FLAGS_HTTP_COM = 0x08000000;
	public static final int FLAGS_HTTP_SSL_COM = 0x10000000;
	public static final int FLAGS_CAN_TIMEOUT = 0x20000000;

	// data members
	private volatile int status;
	private int currentOp;
	private int lastError;
	private long id;
	private Date idTime;
	private Session parent;
	private Session[] children;
	private int maxChildren;
	private AtomicInteger numChildren;
	private int childIdx;
	private SelectionKey selKey;
	private SocketChannel channel;
	private ArrayList arrayList;
	private Object workObject;
	private String xaId;
	private String userName;
	private int userID;
	private String password;
	private Locale clientLocale;
	private boolean admin;
	private boolean keepAlive;
	private ConnectionInfo connInfo;
	private String httpCredentials;
	private volatile String requestId;
	private volatile FutureTask<Session> task;
	private long threadID;
	private CountDownLatch dispatched;
	private long time;
	private long waitTime;
	private long timeDelay;
	private Exception taskException;
	private Message lastInputMessage;
	private Message lastOutputMessage;
	private long lastInputTime;
	private long lastOutputTime;
	private boolean isSeedingQuery;
	private String command;
	private InputStream mV5Stream;
	private String cubeName;
	private volatile boolean runsMDX;
	private volatile boolean runsLOAD;
	private IServerConnection connection;
	private QueryContext cubicsInfoData;
	private volatile int sId;
	private Date sIdTime;

	private IServerResultSet resultSet;

	private int timesUnavailable;

	public String getXAid()
	{
		return xaId;
	}

	public void setXAid( String xaId )
	{
		this.xaId = xaId;
	}

	public void setKeepAlive( boolean trueOrFalse )
	{
		keepAlive = trueOrFalse;
	}

	public boolean getKeepAlive()
	{
		return keepAlive;
	}

	public ConnectionInfo getConnectionInfo()
	{
		return connInfo;
	}

	public ConnectionInfo produceConnection( Servlet servlet, XMLAMessage msg )
	{
		// The connection info is rebuilt only when the message or the servlet object differs from
		// the stored one, so repeated calls for the same request reuse it.
		if( connInfo == null || msg != connInfo.getInputMsg() || servlet != connInfo.getServlet() )
		{
			connInfo = new ConnectionInfo( servlet, msg );
		}
		CSInfoData.produceInfoData( this );
		// the session's connection, and with it the session's calculated members and named sets, lasts from message to message
		if( connection == null || connection.getSession() != this )
		{
			connection = new CSConnection( this );
		}
		return connInfo;
	}

	public String getHttpCredentials()
	{
		return httpCredentials;
	}

	public void setHttpCredentials( String httpCredentials )
	{
		this.httpCredentials = httpCredentials;
	}

	public boolean isAuthenticated4XMLA( String credentials, String refId )
	{

		// Checks run in order: a matching stored request id, then matching stored credentials,
		// then a full decode and sign-on; an empty string counts the same as null for all four
		// inputs.
		boolean hasCredentials = ( credentials != null && credentials.length() > 0 );
		boolean hadCredentials = ( this.httpCredentials != null && this.httpCredentials.length() > 0 );
		boolean hadReference = ( this.requestId != null && this.requestId.length() > 0 );
		boolean hasReference = ( refId != null && refId.length() > 0 );

		// A request id that matches the one stored by an earlier successful call is accepted
		// without looking at credentials.
		if( hadReference == true && hasReference == true )
		{
			if( this.requestId.equals( refId ) )
			{
				return true;
			}
		}

		// Same credential string as a prior success: accepted, and a new non-empty reference id
		// replaces the stored one.
		if( hadCredentials && hasCredentials )
		{
			if( credentials.equals( this.httpCredentials ) )
			{
				if( hasReference )
				{
					this.requestId = refId;
				}
				return true;
			}
		}

		if( hasCredentials == false )
		{
			return false;
		}

		String u = null, p = null;
		String cred = "";
		// The stored credentials are emptied before decoding, so a failed decode or sign-on leaves
		// none for the shortcut above to match later.
		this.httpCredentials = cred;
		try
		{
			cred = DecodeBase64.decode( credentials );
		}
		catch( Exception e )
		{
		}
		if( cred.length() == 0 )
		{
			return false;
		}

		// Splits at the first colon, so a decoded "u1:a:b" gives user "u1" and password "a:b";
		// text without a colon is refused.
		int delimPos = cred.indexOf( ":" );
		if( delimPos < 0 )
		{
			return false;
		}
		u = cred.substring( 0, delimPos );
		p = cred.substring( delimPos + 1 );

		setUserName( u );
		setPassword( p );

		// connectHttp authenticates with the user name and password just set; only on success are
		// the raw credentials and reference id stored for later shortcuts.
		if( connectHttp() )
		{
			if( hasCredentials )
			{
				this.setHttpCredentials( credentials );
			}
			if( hasReference )
			{
				this.setRequestId( refId );
			}
			return true;
		}
		return false;
	}

	public void setRequestId( String rid )
	{
		requestId = rid;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public String toString()
	{
		char sep = ';';
		// Builds one semicolon-separated line: ids, the two times, user, process and thread, com
		// start time, mode letters with status, parent id and command.
		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM,
				Common.getUtilServerLocale() );
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append( getId() ).append( sep );
			sb.append( getStatmentId() ).append( sep );
			sb.append( df.format( getIDtime() ) ).append( sep );
			sb.append( df.format( getSIDtime() ) ).append( sep );
			sb.append( getUserName() ).append( sep );
			sb.append( Common.getServerInfo().lookupProcessID() ).append( sep );
			sb.append( getThreadID() ).append( sep );
			sb.append( df.format( Common.getCom().getStartTime() ) ).append( sep );
			// First letter is A for admin or U; the second is Q for an MDX query, L for a load,
			// else C or c by the output flag.
			char modeChar = ( isAdmin() ) ? 'A' : 'U';
			sb.append( modeChar );
			// Query wins over load, so a session with both flags shows Q.
			if( isExecQuery() )
				modeChar = 'Q';
			else
				if( isExecLoad() )
					modeChar = 'L';
				else
					modeChar = ( isOutput() ) ? 'C' : 'c';
			sb.append( modeChar );
			String rid = this.getRequestId();
			if( rid != null && rid.length() > 0 )
			{
				modeChar = 'X';
				sb.append( modeChar );
				sb.append( rid );
				sb.append( modeChar );
			}
			// Status follows the mode letters directly as eight hex digits, e.g. a non-admin query
			// session with status 0x00100002 gives "UQ00100002".
			sb.append( String.format( "%08x", getStatus() ) ).append( sep );
			Session parentSession = getParent();
			if( parentSession != null )
			{
				sb.append( parentSession.getId() );
			}
			else
			{
				sb.append( "" );
			}
			sb.append( ";" );
			String cmd = getCommand();
			if( cmd != null )
			{
				sb.append( cmd );
			}
			else
			{
				sb.append( "" );
			}
			return sb.toString();
		}
		catch( Exception e )
		{
			// Any failure while formatting, such as a null time, makes the method return null
			// instead of a partial line.
			return null;
		}
	}

	private void setLastInputTime( long t )
	{
		lastInputTime = t;
	}

	public long getLastInputTime()
	{
		return lastInputTime;
	}

	private void setLastOutputTime( long t )
	{
		lastOutputTime = t;
	}

	public long getLastOutputTime()
	{
		return lastOutputTime;
	}

	/**
	 * A null argument keeps the cube name or command already held, while the seeding flag is set
	 * either way.
	 */
	public void setSeedingQuery( String p_cubeName, String p_command )
	{
		isSeedingQuery = true;
		if( p_cubeName != null )
		{
			cubeName = p_cubeName;
		}
		if( p_command != null )
		{
			command = p_command;
		}
	}

	public void resetSeedingQuery()
	{
		isSeedingQuery = false;
		cubeName = null;
		command = null;
		mV5Stream = null;
	}

	/**
	 * The cube name is shared with getCubeName; it is reported here only while a seeding query is
	 * flagged.
	 */
	public String getSeedingCube()
	{
		if( isSeedingQuery == true )
		{
			return cubeName;
		}
		else
		{
			return null;
		}
	}

	public String getSeedingQuery()
	{
		if( isSeedingQuery == true )
		{
			return command;
		}
		else
		{
			return null;
		}
	}

	public void setExecQuery()
	{
		// Drops the lock, caches and reservations of any previous statement before flagging the
		// new query as running.
		resetCacheContext();
		runsMDX = true;
	}

	public void resetExecQuery()
	{
		runsMDX = false;
	}

	public boolean isExecQuery()
	{
		return runsMDX;
	}

	public void setExecLoad()
	{
		runsLOAD = true;
	}

	public void resetExecLoad()
	{
		runsLOAD = false;
	}

	public boolean isExecLoad()
	{
		return runsLOAD;
	}

	public CSProvider getProvider()
	{
		return Common.getCubics();
	}

	public IServerConnection getConnection()
	{
		return connection;
	}

	public void setConnection( IServerConnection cnct )
	{
		connection = cnct;
	}

	public void setInfoData( QueryContext queryLocalInfo )
	{
		cubicsInfoData = queryLocalInfo;
		setInfoDataCancel();
	}

	public QueryContext getInfoData()
	{
		// Pushes a pending cancel into the query context before handing it out, so the consumer
		// sees the flag even if it was set before the context existed.
		setInfoDataCancel();
		return cubicsInfoData;
	}

	private void setInfoDataCancel()
	{
		if( cubicsInfoData != null )
		{
			if( isFlaggedCancelled() )
			{
				cubicsInfoData.setCanceled( true );
			}
		}
	}

	private void resetInfoDataCancel()
	{
		if( cubicsInfoData != null )
		{
			cubicsInfoData.setCanceled( false );
		}
	}

	public IServerResultSet getResultSet()
	{
		return resultSet;
	}

	public void setResultSet( IServerResultSet resultSet )
	{
		this.resultSet = resultSet;
	}

	/**
	 * Largest tick whose square still fits in a long; floor(sqrt(Long.MAX_VALUE)) is 3037000499,
	 * so LMAX is 3037000498.
	 */
	private static final long LMAX = ( (long) Math.sqrt( (double) Long.MAX_VALUE ) ) - 1;
	private long comTick;

	private volatile boolean isEmbedded = false;

	/**
	 * Replaced by initTimeOutControl rather than shared, so a clone gets its own timeout switch.
	 */
	private AtomicBoolean timeOutAllowed; // init true
	private volatile AtomicBoolean cancelled; // init false
	private volatile boolean zombieSet;
	private volatile boolean zombie; // init false
	private volatile boolean cantCancel; // init false
	private volatile Statement mStatement; // init null

	private static final int cacheInitSZ = 10;
	private static final int cacheExtSZ = 10;
	private int cacheSZ;
	private int cacheIX;
	private String[] secCache;

	private boolean finishLoad;

	public volatile Session dupSess;
	private volatile ICubeLock ctxCubeLock;
	private volatile boolean ctxPerm;
	private String lockContext;

	protected volatile boolean isVirtualCubeLock;
	protected volatile String virtualCubeName;

	private boolean isLoadingSecurity;

	/**
	 * Starts with only FLAGS_CREATED set, the server locale, no access grants, timeout allowed and
	 * a fresh uncancelled mutex.
	 */
	public Session()
	{
		setStatus( FLAGS_CREATED );
		clearAccessGrants();
		lastError = 0;
		currentOp = 0;
		comTick = 0;
		timeDelay = 0;
		waitTime = 0;
		time = 0;
		threadID = 0;
		id = 0;
		childIdx = 0;
		maxChildren = 0;
		sId = 0;
		idTime = sIdTime = new Date();
		numChildren = null;
		arrayList = null;
		selKey = null;
		channel = null;
		requestId = null;
		cubeName = null;
		command = null;
		httpCredentials = null;
		password = null;
		userName = null;
		mV5Stream = null;
		clientLocale = Common.getUtilServerLocale();
		userID = Common.getNoUserID();
		killed = false;
		finishLoad = false;
		cantCancel = false;
		zombie = false;
		zombieSet = false;
		runsLOAD = false;
		runsMDX = false;
		isSeedingQuery = false;
		admin = false;
		initTimeOutControl( true );
		setCancelMutex( new AtomicBoolean( false ) );
		cubicsInfoData = null;
		task = null;
		parent = null;
		children = null;
		dispatched = null;
		taskException = null;
		lastOutputMessage = null;
		lastInputMessage = null;
		lastOutputTime = -1;
		lastInputTime = -1;
		resultSet = null;
		timesUnavailable = 0;
		workObject = null;
		mStatement = null;
		dupSess = null;
		resetCacheContext();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		try
		{
			// The shallow copy would share the cancel mutex, the timeout switch, the cache map and
			// the reservation set; each is replaced below so the copy can change them alone.
			Session newSess = (Session) super.clone();
			newSess.setIDtime( new Date() );
			newSess.initTimeOutControl( getTimeOutControl() );
			newSess.setCancelMutex( new AtomicBoolean( false ) );
			resetInfoDataCancel();
			// New containers filled with the same entries, so later puts or removes on either
			// session do not reach the other.
			newSess.cubeCacheMap = new ConcurrentHashMap<CSCube, AbstractCubeCache>();
			newSess.cubeCacheMap.putAll( cubeCacheMap );
			newSess.cubeReservations = Collections.synchronizedSet(new HashSet<CSCube>());
			newSess.cubeReservations.addAll( cubeReservations );
			return newSess;
		}
		catch( CloneNotSupportedException e )
		{
			throw new InternalError( e.toString() );
		}
	}

	public void setStatus( int p_status )
	{
		// OR-ing adds bits without touching others; to clear a bit use resetStatus.
		status |= p_status;
	}

	public int getStatus()
	{
		return status;
	}

	public void resetStatus( int p_status )
	{
		// Clears only the given bits, e.g. status 0x00100042 with FLAGS_IN_USE gives 0x00000042.
		status &= (~p_status);
	}

	private void initTimeOutControl( boolean trueOrFalse )
	{
		timeOutAllowed = new AtomicBoolean( trueOrFalse );
	}

	private boolean getTimeOutControl()
	{
		return timeOutAllowed.get();
	}

	private void allowTimingOut()
	{
		// Only HTTP or SSL XMLA sessions get the timeout flag and have their switch turned back
		// on.
		if( isHttpXMLASession() || isSSLXMLASession() )
		{
			setStatus( FLAGS_CAN_TIMEOUT );
			timeOutAllowed.set( true );
		}
	}

	public boolean preventTimingOut()
	{
		// Where timeouts apply, the compareAndSet lets exactly one caller turn them off; a later
		// caller gets false until allowTimingOut runs. Sessions without the flag always get true.
		if( isStatus( FLAGS_CAN_TIMEOUT ) == true )
		{
			if( timeOutAllowed.compareAndSet( true, false ) == false )
			{
				return false;
			}
		}
		return true;
	}

	public void zeroutStatus()
	{
		timesUnavailable = 0;
		command = null;
		mV5Stream = null;
		killed = false;
		finishLoad = false;
		cantCancel = false;
		zombie = false;
		zombieSet = false;
		runsLOAD = false;
		runsMDX = false;
		isSeedingQuery = false;
		// The mutex is cleared in place, so a duplicate sharing it is reset as well.
		if( cancelled != null )
		{
			cancelled.set( false );
		}
		mStatement = null;
		resetCacheContext();
		resetCubeInstance();
		allowTimingOut();
		// Keeps only the transport and session-type bits, e.g. 0x08000042 becomes 0x08000002.
		status &= ( FLAGS_HTTP_COM | FLAGS_HTTP_SSL_COM | FLAGS_QUERY_COM | FLAGS_ADMIN_COM );
	}

	public boolean isStatus( int p_status )
	{
		return ( ( status & p_status ) != 0 );
	}

	public boolean isQuerySession()
	{
		return isStatus( FLAGS_QUERY_COM );
	}

	public boolean isHttpXMLASession()
	{
		return isStatus( FLAGS_HTTP_COM );
	}

	public boolean isSSLXMLASession()
	{
		return isStatus( FLAGS_HTTP_SSL_COM );
	}

	public boolean isXMLASession()
	{
		return ( isHttpXMLASession() || isSSLXMLASession() );
	}

	public boolean isXMLAquerySession()
	{
		return ( isXMLASession() & isQuerySession() );
	}

	public boolean isAdminSession()
	{
		return isStatus( FLAGS_ADMIN_COM );
	}

	public boolean isSystem()
	{
		return isStatus( FLAGS_SYSTEM );
	}

	/**
	 * Exact comparison, so a combined value such as FLAGS_QUERY_COM | FLAGS_SYSTEM is not a query
	 * type.
	 */
	public static boolean isQueryType( int type )
	{
		return ( type == FLAGS_QUERY_COM );
	}

	public static boolean isAdminType( int type )
	{
		return ( type == FLAGS_ADMIN_COM );
	}

	public static boolean isSystemType( int type )
	{
		return ( type == FLAGS_SYSTEM );
	}

	public void setSystem()
	{
		setStatus( FLAGS_SYSTEM );
	}

	public boolean isInError()
	{
		return isStatus( FLAGS_IN_ERROR );
	}

	public boolean isShutdown()
	{
		return isStatus( FLAGS_SHUTDOWN );
	}

	public boolean isExcepted()
	{
		return isStatus( FLAGS_QUERY_EXCEPTED );
	}

	public void setExcepted()
	{
		setStatus( FLAGS_QUERY_EXCEPTED );
	}

	public void setExcepted( Exception e )
	{
		setStatus( FLAGS_QUERY_EXCEPTED );
		setTaskException( e );
	}

	public void resetExcepted()
	{
		resetStatus( FLAGS_QUERY_EXCEPTED );
	}

	private void flagCancelled()
	{
		// Sets both the status bit and the killed flag read by victimIsDead, then forwards the
		// cancel to the query context if one exists.
		setStatus( FLAGS_CANCELLED );
		killed = true;
		setInfoDataCancel();
	}

	public boolean isFlaggedCancelled()
	{
		boolean fc = isStatus( FLAGS_CANCELLED );
		return fc;
	}

	public void preventCancel()
	{
		cantCancel = true;
	}

	public void allowCancel()
	{
		cantCancel = false;
	}

	public boolean cannotCancel()
	{
		return cantCancel;
	}

	public void setCancelMutex( AtomicBoolean mutex )
	{
		cancelled = mutex;
	}

	public AtomicBoolean getCancelMutex()
	{
		return cancelled;
	}

	public boolean setCancelled( boolean immediate )
	{

		// A session marked not cancellable logs the refused attempt and reports failure without
		// touching any state.
		if( cannotCancel() )
		{
			Common.getLog().print( 59990, getId(), getStatmentId(), getUserName() );
			return false;
		}

		// The compareAndSet makes only the first caller do the work; later calls, including from a
		// duplicate sharing the mutex, return false.
		if( cancelled.compareAndSet( false, true ) )
		{
			flagCancelled();
			if( immediate )
			{
				// zombie is written before zombieSet, and both are volatile, so isZombie cannot
				// read zombie before its final value.
				zombie = true;
			}
			zombieSet = true;

			// Children are cancelled with the same mode; each child's own mutex keeps it from
			// being cancelled twice.
			Session[] chldrn = getChildren();
			if( chldrn != null )
			{
				for( int i = 0; i < chldrn.length; i++ )
				{
					Session chld = chldrn[i];
					if( chld != null )
					{
						chld.setCancelled( immediate );
					}
				}
			}
			return true;
		}
		else
		{
			return false;
		}

	}

	private boolean getCancelled()
	{
		return cancelled.get();
	}

	public boolean isZombie()
	{
		// Between the mutex flip and zombieSet another thread may look, so it spins until
		// setCancelled has recorded the mode.
		if( getCancelled() )
		{
			while( zombieSet == false )
			{
				Thread.yield();
			}
			return zombie;
		}
		return false;
	}

	public boolean isCancelled()
	{
		Session p = this;
		boolean immediate = false;
		boolean reply = false;
		// Walks up from this session to the first ancestor with the cancelled bit set, or to the
		// root if none has it.
		while( !reply && p != null )
		{
			if( p.isFlaggedCancelled() )
			{
				reply = true;
				immediate = p.isZombie();
			}
			if( !reply )
			{
				p = p.getParent();
			}
		}
		// An ancestor's cancel is copied onto this session with the ancestor's immediate mode,
		// which also cancels this session's children.
		if( reply && p != this )
		{
			setCancelled( immediate );
		}
		return reply;
	}

	public void setSQLstatement( Statement jdbcStmnt )
	{
		mStatement = jdbcStmnt;
	}

	public Statement getSQLstatement()
	{
		return mStatement;
	}

	public void setTerminated()
	{
		setStatus( FLAGS_TERMINATED );
		// A terminated session is also marked free, so it no longer counts as in use.
		setFree();
	}

	public boolean isTerminated()
	{
		return isStatus( FLAGS_TERMINATED );
	}

	public boolean inUse()
	{
		return isStatus( FLAGS_IN_USE );
	}

	public void setUsed()
	{
		setStatus( FLAGS_IN_USE );
	}

	public void setFree()
	{
		resetStatus( FLAGS_IN_USE );
	}

	public boolean isOutput()
	{
		return isStatus( FLAGS_OUTPUT_COM );
	}

	public void setOutput( boolean flag )
	{
		if( flag )
		{
			setStatus( FLAGS_OUTPUT_COM );
		}
		else
		{
			resetStatus( FLAGS_OUTPUT_COM );
		}
	}

	public int getOp()
	{
		return currentOp;
	}

	public void setOp( int op )
	{
		currentOp = op;
	}

	public int getError()
	{
		return lastError;
	}

	public void setError( int code )
	{
		lastError = code;
	}

	public void setSessError( int op, int err )
	{
		setOp( op );
		setError( err );
		setStatus( FLAGS_IN_ERROR );
	}

	public long getThreadID()
	{
		return threadID;
	}

	public void setThreadID( long tid )
	{
		threadID = tid;
	}

	public boolean isChild()
	{
		return ( parent != null );
	}

	public boolean isParent()
	{
		return ( children != null );
	}

	public Session getParent()
	{
		return parent;
	}

	public void setParent( Session p_parent )
	{
		parent = p_parent;
	}

	public Session[] getChildren()
	{
		return children;
	}

	public int getChildIdx()
	{
		return childIdx;
	}

	public void setChildIdx( int p_childIdx )
	{
		childIdx = p_childIdx;
	}

	public Session getChild( int idx )
	{
		// Indexes run from zero to maxChildren minus one and setChildren must have run first; the
		// assert checks this only when assertions are on.
		assert ( children != null && idx >= 0 && idx < maxChildren );
		return children[idx];
	}

	public void setChildren( int p_maxChildren )
	{
		assert ( p_maxChildren > 0 );
		maxChildren = p_maxChildren;
		// The child array has a fixed size; addChild cannot grow it.
		children = new Session[maxChildren];
		numChildren = new AtomicInteger( 0 );
	}

	/**
	 * Turns this session into the child at the given slot of daddy, dropping its socket binding
	 * and any children of its own.
	 */
	public void resetChild( long childId, int childIdx, Session daddy )
	{
		setId( childId );
		setChildIdx( childIdx );
		setParent( daddy );
		setSelKey( null );
		setChannel( null );
		maxChildren = 0;
		children = null;
		numChildren = null;
	}

	public int addChild( Session p_child )
	{
		int idx = p_child.getChildIdx();
		assert ( children != null && idx >= 0 && idx < maxChildren );
		// The child goes into the slot named by its own childIdx; the count rises even when the
		// slot was already filled.
		children[idx] = p_child;
		return numChildren.incrementAndGet();
	}

	public int removeChild( int idx )
	{
		assert ( children != null && idx >= 0 && idx < maxChildren );
		// Clearing an empty slot returns -1 and leaves the count alone, so removing twice does not
		// double-decrement.
		if( children[idx] != null )
		{
			children[idx] = null;
			return numChildren.decrementAndGet();
		}
		else
		{
			return -1;
		}
	}

	public int getMaxChildren()
	{
		return maxChildren;
	}

	public int getNumChildren()
	{
		// Throws if setChildren was never called, because the counter is only created there.
		return numChildren.get();
	}

	public void removeChild( Session child )
	{
		removeChild( child.getChildIdx() );
	}

	public void removeThisChild()
	{
		// Must be called on a child; a root has no parent to remove itself from.
		getParent().removeChild( childIdx );
	}

	public Session getRoot()
	{
		Session root = this;
		// Climbs parent links until a session without a parent is reached.
		while( root.isChild() )
		{
			root = root.getParent();
		}
		return root;
	}

	public boolean isSibling( Session s )
	{
		// A root is never a sibling, even of another root, because isChild is checked first.
		return ( isChild() && ( getParent() == s.getParent() ) );
	}

	public ArrayList getArrayList()
	{
		return arrayList;
	}

	public void setArrayList( ArrayList p_arrayList )
	{
		arrayList = p_arrayList;
	}

	public Object getWorkObject()
	{
		return workObject;
	}

	public void setWorkObject( Object o )
	{
		workObject = o;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime( long t )
	{
		time = t;
	}

	public long getWaitTime()
	{
		return waitTime;
	}

	public void setWaitTime( long t )
	{
		waitTime = t;
	}

	public long getDelay()
	{
		return timeDelay;
	}

	public void setDelay( long t )
	{
		timeDelay = t;
	}

	public long getId()
	{
		return id;
	}

	public void setId( long p_id )
	{
		id = p_id;
	}

	private void setIDtime( Date t )
	{
		idTime = t;
	}

	public Date getIDtime()
	{
		return idTime;
	}

	public int getStatmentId()
	{
		return sId;
	}

	private void setSIDtime( Date t )
	{
		sIdTime = t;
	}

	public Date getSIDtime()
	{
		return sIdTime;
	}

	public void incrementStatementId()
	{
		// Each new statement gets the next id and a new timestamp; when security asks for it,
		// grants cached for the previous statement are discarded.
		sId++;
		setSIDtime( new Date() );
		if( Common.getInstance().getSec().secRequest() == true )
		{
			clearAccessGrants();
		}
	}

	public SelectionKey getSelKey()
	{
		return selKey;
	}

	public void setSelKey( SelectionKey p_selKey )
	{
		selKey = p_selKey;
	}

	public SocketChannel getChannel()
	{
		return channel;
	}

	public void setChannel( SocketChannel p_channel )
	{
		channel = p_channel;
	}

	public FutureTask<Session> getTask()
	{
		return task;
	}

	public void setTask( FutureTask<Session> p_task )
	{
		task = p_task;
	}

	public Message getLastInputMessage()
	{
		return lastInputMessage;
	}

	public void setLastInputMessage( Message msg )
	{
		lastInputMessage = msg;
		setLastInputTime( System.currentTimeMillis() );
	}

	public Message getLastOutputMessage()
	{
		return lastOutputMessage;
	}

	public void setLastOutputMessage( Message msg )
	{
		lastOutputMessage = msg;
		setLastOutputTime( System.currentTimeMillis() );
	}

	public String getUserName()
	{
		if( userName == null )
		{
			return "";
		}
		else
		{
			return userName;
		}
	}

	public String getPassword()
	{
		if( password == null )
		{
			return "";
		}
		else
		{
			return password;
		}
	}

	public void setUserName( String name )
	{
		userName = name;
	}

	public void setPassword( String pwd )
	{
		// The value kept is whatever SecHelpers.save returns, and getPassword hands that kept
		// value back.
		password = SecHelpers.save( pwd );
	}

	public int getUserID()
	{
		return userID;
	}

	public void setUserID( int id )
	{
		userID = id;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	private void setAdmin()
	{
		admin = true;
	}

	public Locale getClientLocale()
	{
		return clientLocale;
	}

	private void setClientLocale( Locale loc )
	{
		clientLocale = loc;
	}

	public Locale getServerLocale()
	{
		return Common.getUtilServerLocale();
	}

	public String getCommand()
	{
		if( command == null )
		{
			return "";
		}
		else
		{
			return command;
		}
	}

	public void setCommand( String cmd )
	{
		command = cmd;
		// The command must not be null; commands starting with "+" are never written to the MDX
		// trace.
		if( !( command.startsWith( "+" ) ) )
		{
			if( Common.getQuery().mdxTraceEnabled() )
			{
				Common.getLog().print( 2400, command );
			}
		}
	}

	public InputStream getCommandStream()
	{
		return mV5Stream;
	}

	public void setCommandStream( InputStream v5Stream )
	{
		mV5Stream = v5Stream;
	}

	public boolean hasV5Query()
	{
		return ( mV5Stream != null );
	}

	public String getCubeName()
	{
		return cubeName;
	}

	public void setCubeName( String cubeName )
	{
		this.cubeName = cubeName;
	}

	public Exception getTaskException()
	{
		return taskException;
	}

	public void setTaskException( Exception e )
	{
		taskException = e;
	}

	public void setDispatched( CountDownLatch p_dispatched )
	{
		// Handing over a latch also marks the session in use.
		dispatched = p_dispatched;
		setUsed();
	}

	public CountDownLatch getDispatched()
	{
		return dispatched;
	}

	public int setNotDispatched()
	{
		timesUnavailable++;
		return timesUnavailable;
	}

	public void setRunning()
	{
		if( dispatched != null )
		{
			// Counting down releases the thread waiting for this session to start; the latch is
			// dropped so a second call does nothing.
			dispatched.countDown();
		}
		dispatched = null;
	}

	public int getTimesUnavailable()
	{
		return timesUnavailable;
	}

	public void addTick()
	{
		// Once saturated at Long.MAX_VALUE the tick stays there until removeTick.
		if( comTick == Long.MAX_VALUE )
		{
			return;
		}
		// The stored value is squared each time: 0 becomes 1, then 4, then 25, then 676; since
		// tick stays below LMAX the square cannot overflow.
		long tick = comTick + 1;
		if( tick >= LMAX )
		{
			comTick = Long.MAX_VALUE;
		}
		else
		{
			comTick = tick * tick;
		}
	}

	public long getTick()
	{
		// Zero after construction or removeTick, otherwise the last squared value or
		// Long.MAX_VALUE.
		return comTick;
	}

	public void removeTick()
	{
		comTick = 0;
	}

	public void setSessionFailed( int op, int err )
	{

		// The latch is released on failure too, so a thread waiting for dispatch does not block
		// forever.
		if( dispatched != null )
		{
			dispatched.countDown();
		}
		dispatched = null;
		setSessError( op, err );

	}

	public static String getDataSourceProductIdentifier()
	{
		return "5724-E34 IBM InfoSphere Warehouse Version 9.7.2.0 5724DWECS Cubing Services Version 2.0.3 "
				+ CubeServerConstants.buildNumber;
	}

	public static String getServerVersion()
	{
		return "2.0.3 " + CubeServerConstants.buildNumber;
	}

	public ConnectAckMessage connect( ConnectMessage msg )
	{

		Common.setLocal( this );

		String locale = msg.getLocale();
		String user = msg.getUid();
		String passwd = msg.getPwd();

		setUserName( user );
		setPassword( passwd );
		setUserID( 0 );
		setClientLocale( Common.getClientLocale( locale ) );

		String serverVersion = getServerVersion();
		String serverIdentifier = getDataSourceProductIdentifier();
		String clientLanguage = getClientLocale().toString();
		String sessionId = String.valueOf( getId() );

		ConnectAckMessage omsg = new ConnectAckMessage( serverVersion, serverIdentifier, clientLanguage, sessionId );

		int protocolVersion = msg.getProtocolVersion();
		// Only protocol version 7 is accepted; any other value returns an acknowledgement marked
		// bad version, with no authentication.
		if( protocolVersion != 7 )
		{
			omsg.setBadVersion();
			Common.getLog().print( 1081, user, omsg.getReason() );
			return omsg;
		}

		if( Common.getSec().isActive() == true )
		{
			int state = 0;
			// The admin flag is set before authenticating, so it stays set even when admin sign-on
			// fails.
			if( msg.isAdmin() == true )
			{
				setAdmin();
				state = Common.getSec().authenticateAdminConnection();
			}
			else
			{
				state = Common.getSec().authenticateUserConnection();
			}
			if( state < 0 )
			{
				setStatus( FLAGS_SIGNON_FAILED );
				// -5 maps to a bad user, -6 to a bad role, and every other negative state to bad
				// authentication.
				if( state == -5 )
				{
					omsg.setBadUser();
				}
				else
				{
					if( state == -6 )
					{
						omsg.setBadRole();
					}
					else
					{
						omsg.setBadAuthentication();
					}
				}
				Common.getLog().print( 1081, user, omsg.getReason() );
				return omsg;
			}

		}

		// Reached when security is inactive or authentication returned zero or more; a flag left
		// by an earlier failed sign-on is cleared.
		resetStatus( FLAGS_SIGNON_FAILED );

		// The info data and connection are bound to this session only after sign-on succeeds.
		CSInfoData.produceInfoData( this );

		connection = new CSConnection( this );

		Common.getLog().print( 1082, user, getId(), getClientLocale().toString() );

		return omsg;

	}

	public boolean connectEmbedded( String user, String passwd, String locale, String reqId )
	{

		Common.setLocal( this );

		setUserName( user );
		setPassword( passwd );
		setUserID( 0 );
		setClientLocale( Common.getClientLocale( locale ) );
		// Unlike connect, no protocol check is made and admin sign-on is never attempted.
		setRequestId( reqId );
		setEmbedded( true );

		if( Common.getSec().isActive() == true )
		{
			int state = 0;
			state = Common.getSec().authenticateUserConnection();
			if( state < 0 )
			{
				setStatus( FLAGS_SIGNON_FAILED );
				int reason;
				// Failure reasons are logged as 2 for a bad user, 3 for a bad role and 4
				// otherwise, and the caller only gets false.
				if( state == -5 )
				{
					reason = 2;
				}
				else
				{
					if( state == -6 )
					{
						reason = 3;
					}
					else
					{
						reason = 4;
					}
				}
				Common.getLog().print( 1081, user, reason );
				return false;
			}
		}

		resetStatus( FLAGS_SIGNON_FAILED );

		CSInfoData.produceInfoData( this );

		connection = new CSConnection( this );

		Common.getLog().print( 1082, user, getId(), getClientLocale().toString() );

		return true;

	}

	private boolean connectHttp()
	{

		// Uses the user name and password already set on the session, forces the en_US locale and,
		// unlike the other two sign-ons, builds no connection.
		Common.setLocal( this );

		setUserID( 0 );
		setClientLocale( Common.getClientLocale( "en_US" ) );
		setEmbedded( true );

		if( Common.getSec().isActive() == true )
		{
			int state = 0;
			state = Common.getSec().authenticateUserConnection();
			if( state < 0 )
			{
				setStatus( FLAGS_SIGNON_FAILED );
				int reason;
				if( state == -5 )
				{
					reason = 2;
				}
				else
				{
					if( state == -6 )
					{
						reason = 3;
					}
					else
					{
						reason = 4;
					}
				}
				Common.getLog().print( 1081, getUserName(), reason );
				return false;
			}
		}

		resetStatus( FLAGS_SIGNON_FAILED );

		Common.getLog().print( 1082, getUserName(), getId(), getClientLocale().toString() );

		return true;

	}

	public void reassociate( String locale )
	{

		// Rebinds this session to the current thread, which may differ from the one that signed
		// on.
		if( Common.getLocal() != this )
		{
			Common.setLocal( this );
		}

		if( Common.getClientLocale( locale ).equals( getClientLocale() ) == false )
		{
			setClientLocale( Common.getClientLocale( locale ) );
		}

		// The info data is rebuilt when missing or when it belongs to another session, such as
		// after a clone copied the reference.
		if( cubicsInfoData == null || ((CSInfoData) cubicsInfoData).getCSSession() != this )
		{
			CSInfoData.produceInfoData( this );
		}

		// Only connections of this concrete type are checked and rebuilt when tied to another
		// session.
		if( connection instanceof CSConnection )
		{
			if( connection.getSession() != this )
			{
				setConnection( new CSConnection( this ) );
			}
		}

	}

	public String getLogID()
	{
		// Formats "(user,id,statementId[,parentId],cube)"; e.g. root 7 on statement 3 with cube C
		// gives "(u1,7,3,C)" and a child of 2 with no cube gives "(u1,7,3,2,)".
		String logId = "(";
		if( userName != null )
		{
			logId = logId + userName;
		}

		if( isChild() )
		{
			long pId = parent.getId();
			if( cubeName != null )
			{
				logId = logId + "," + id + "," + sId + "," + pId + "," + cubeName + ")";
			}
			else
			{
				logId = logId + "," + id + "," + sId + "," + pId + "," + ")";
			}
		}
		else
		{
			if( cubeName != null )
			{
				logId = logId + "," + id + "," + sId + "," + cubeName + ")";
			}
			else
			{
				logId = logId + "," + id + "," + sId + ")";
			}
		}
		return logId;
	}

	public boolean isEmbedded()
	{
		return isEmbedded;
	}

	public void setEmbedded( boolean isEmbedded )
	{
		this.isEmbedded = isEmbedded;
	}

	public void setFinishLoad()
	{
		finishLoad = true;
	}

	public boolean canFinishLoad()
	{
		return finishLoad;
	}

	public void clearAccessGrants()
	{
		cacheSZ = 0;
		cacheIX = -1;
		secCache = null;
	}

	public void grantAccess( String resName )
	{

		// The first grant allocates 10 slots; cacheIX counts the filled slots and starts at -1
		// after a clear.
		if( secCache == null )
		{
			secCache = new String[cacheInitSZ];
			cacheSZ = cacheInitSZ;
			cacheIX = 0;
		}
		else
		{
			// A full cache grows by 10 with the entries copied over, so the 11th grant moves to a
			// 20-slot array.
			if( cacheIX == cacheSZ )
			{
				String[] oldCache = secCache;
				secCache = new String[cacheSZ + cacheExtSZ];
				int i;
				for( i = 0; i < cacheIX; i++ )
				{
					secCache[i] = oldCache[i];
				}
				cacheSZ = cacheSZ + cacheExtSZ;
				oldCache = null;
			}
		}
		// Duplicates are not checked, so granting a name twice uses two slots.
		secCache[cacheIX++] = resName;

	}

	public boolean accessGranted( String resName )
	{
		boolean granted = false;
		// Linear search that stops at the first match; with no grants cacheIX is -1 or 0 and the
		// loop never runs.
		for( int i = 0; ( granted == false && i < cacheIX ); i++ )
		{
			if( secCache[i].equals( resName ) )
			{
				granted = true;
			}
		}
		return granted;
	}

	public void cleanup()
	{
		// Clears embedded mode and access grants, then resets the run state; the transport and
		// type bits survive.
		isEmbedded = false;
		clearAccessGrants();
		zeroutStatus();
	}

	public Session duplicate()
	{
		// Starts from clone, then keeps the original creation time and gives the copy its own info
		// data and connection.
		Date oldDate = getIDtime();
		AtomicBoolean oldCancelMutex = getCancelMutex();
		Session dup = (Session) clone();
		dup.setIDtime( oldDate );
		// The copy shares this session's cancel mutex, so whichever of the two is cancelled first
		// wins the compareAndSet and a cancel on the other is refused.
		dup.setCancelMutex( oldCancelMutex );
		CSInfoData.produceInfoData( dup );
		dup.setConnection( new CSConnection( dup ) );
		return dup;
	}

	public void setSession( Session dup )
	{
		dupSess = dup;
	}

	public Session getSession()
	{
		return dupSess;
	}

	public void setCacheContext( AbstractCubeCache cc, ICubeLock cl, String ctx )
	{
		// While a virtual cube lock is held the cube lock and its context are kept, and only the
		// cube's cache is added and the name changed.
		if( ( ctxCubeLock != null ) && ( isVirtualCubeLock == false ) )
		{
			freeCacheLock();
		}
		addCache(cc.getCube(), cc);
		if( isVirtualCubeLock == false )
		{
			ctxCubeLock = cl;
		}
		// Permanence follows whether a lock was passed, even when a virtual lock kept the old one
		// in place.
		ctxPerm = ( cl != null );
		setCubeName( cc.getCube().getName() );
		if( isVirtualCubeLock == false )
		{
			if( ctx != null )
			{
				lockContext = ctx;
			}
			else
			{
				lockContext = "";
			}
		}
	}

	public void setCacheContext( String virtualCubeName, ICubeLock cl, String ctx )
	{
		// Any lock already held, virtual or not, is released before the virtual one replaces it.
		if( ctxCubeLock != null )
		{
			freeCacheLock();
		}
		ctxCubeLock = cl;
		isVirtualCubeLock = true;
		ctxPerm = ( cl != null );
		setCubeName( virtualCubeName );
		this.virtualCubeName = virtualCubeName;
		if( ctx != null )
		{
			lockContext = ctx;
		}
		else
		{
			lockContext = "";
		}
	}

	public boolean ctxIsPerm()
	{
		return ctxPerm;
	}

	public ICubeLock getCubeLock()
	{
		return ctxCubeLock;
	}

	public void eraseCubeCache()
	{
		clearCaches();
	}

	public void eraseCubeLock()
	{
		ctxCubeLock = null;
	}

	public void eraseLockCtx()
	{
		lockContext = "";
	}

	public void resetCubeContext()
	{
		resetCacheContext();
	}

	public void resetCacheContext()
	{
		ctxPerm = false;
		freeCacheLock();
		eraseLockCtx();
		eraseCubeCache();
	}

	public void freeCacheLock()
	{
		// Lock and context are copied and cleared before the release, so they end up cleared even
		// if releaseLock throws; the exception is swallowed and only skips the trace.
		ICubeLock cl = ctxCubeLock;
		String ctx = lockContext;
		Exception ex = null;
		eraseCubeLock();
		eraseLockCtx();
		if( ctx == null )
		{
			ctx = "";
		}
		if( cl != null )
		{
			try
			{
				cl.releaseLock();
			}
			catch( Exception e )
			{
				ex = e;
			}
			// trace on success
			if( ex == null )
			{
				if( Common.getLoader().traceEnabled() )
				{
					if( isVirtualCubeLock == false )
					{
						Common.getLoader().traceReadLockReleased( getCubeName(), cl, ctx );
					}
					else{
						Common.getLoader().traceReadLockReleased( virtualCubeName, cl, ctx );
					}
				}
			}
			// Virtual-lock state is reset only when a lock was actually held.
			isVirtualCubeLock = false;
			virtualCubeName = null;
		}
		// Reservations are dropped on every call, with or without a lock.
		clearReservations();
	}

	public boolean isLoadingSecurity()
	{
		return isLoadingSecurity;
	}

	public void setLoadingSecurity( boolean isLoadingSecurity )
	{
		this.isLoadingSecurity = isLoadingSecurity;
	}

	public void addCache( CSCube cube, AbstractCubeCache cache )
	{
		// Null cubes or caches are ignored instead of stored, since the map does not accept null
		// keys or values.
		if( ( cube != null )&&( cache != null ) )
		{
			this.cubeCacheMap.put( cube, cache );
		}
	}

	public AbstractCubeCache getCache( CSCube cube )
	{
		if( cube == null )
		{
			return null;
		}
		return this.cubeCacheMap.get( cube );
	}

	private void clearCaches()
	{
		this.cubeCacheMap.clear();
		// The initialized flag is cleared together with the map, so the context is rebuilt before
		// the caches are used again.
		this.isCubeCacheContextInitialized = false;
	}

	public boolean isCubeCacheContextInitialized()
	{
		return this.isCubeCacheContextInitialized;
	}

	public void setCubeCacheContextInitialized( boolean isInitialized )
	{
		this.isCubeCacheContextInitialized = isInitialized;
	}

	public boolean hasReservationForCube( CSCube cube )
	{
		return cubeReservations.contains( cube );
	}
	
	public void reserveCube( CSCube cube )
	{
		if( cube!= null )
		{
			// add returns false for a cube already reserved, so only a new reservation is logged.
			if (cubeReservations.add( cube ) && LOG_CUBE_RESERVATIONS)
			{
				Common.getLog().printASCII( MSG_ID_RESERVATION_ACQUIRED, cube.getName(), getId() );
			}
		}
	}
	
	public void removeReservationForCube( CSCube cube )
	{
		if (cubeReservations.remove( cube ) && LOG_CUBE_RESERVATIONS)
		{
			Common.getLog().printASCII( MSG_ID_RESERVATION_RELEASED, cube.getName(),  getId() );
		}
	}
	
	public void clearReservations()
	{
		// The release message is logged only when something was actually reserved.
		if (cubeReservations.size() > 0)
		{
			cubeReservations.clear();
			if (LOG_CUBE_RESERVATIONS)
			{
				Common.getLog().printASCII( MSG_ID_RESERVATIONS_RELEASED, getId() );
			}
		}
	}
	
	public CSCube getCubeInstance()
	{
		return this.cubeInstance;
	}
	
	public void setCubeInstance( CSCube cube ) 
	{
		this.cubeInstance = cube;
	}
	
	private void resetCubeInstance()
	{
		this.cubeInstance = null;
	}
	
}

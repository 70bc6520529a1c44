package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.LoggingConstants;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.ParameterMapCM;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.usage.UsageTrackingService;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.dom4j.Element;

/**
 * Holds the state of a session: its data source cache, registered resources, expression caches and the link to the
 * current MultiRequestContext. Observers are notified when the session is released.
 * 
 */
public class SessionContext extends Observable {
	final static String LOGMSG_STACK_TRACE = "; Stack Trace: "; //$NON-NLS-1$
	private static final String NULL_MULTI_REQUEST_CONTEXT = "null == multiRequestContext"; //$NON-NLS-1$

	private final String mSessionContextID;
	private RequestEnvironment mRequestEnvironment;
	protected final CancelableRequestRegistry mCancelableRequestRegistry;

	private final Map<String, IDataSource> mDataSourceCache;

	private ParameterMapCM mCMMap;
	private final HashMapLongObject<Object> mReferencesById;
	private final List<IReleasable> mResources;

	private MultiRequestContext mMultiRequestContext;
	private MultiRequestContext.RequestProcessing requestProcessing;

	private boolean mReleased;

	// LastAccessTime and LastKeepAliveTime are read and written by multiple threads
	private volatile boolean mInUse;
	private volatile long mLastAccessTime;
	private volatile long mLastKeepAliveTime;

	private Map<String, IXQEQueryNode> v5cache = null; // Cache of compiled v5 expressions
	private Map<String, SimpleNode> newV5cache = null; // Cache of compiled v5Exp expressions

	private static final XQELogger SESSION_LOGGER = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Resources.Session", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Most recently received SOAP header element
	 */
	private Element mHeader;

	/** Logs directory for the related report */
	private File mReportLogsDir = null;
	private Object mSequentialLockObject = new Object();

	/**
	 * Constructor for a SessionContext.
	 * 
	 * @param sessionContextID - identifies the context. May be non-null.
	 */
	public SessionContext(String sessionContextID) {
		this(sessionContextID, null);
	}

	/**
	 * Constructor for a SessionContext synchronized with a RequestEnvironment.
	 * 
	 * @param sessionContextID - identifies the context. May be non-null.
	 * @param requestEnv - enclosing request environment setting up the session context. May be non-null.
	 * @noinspection ThisEscapedInObjectConstruction
	 */
	public SessionContext(String sessionContextID, RequestEnvironment requestEnv) {
		mCancelableRequestRegistry = new CancelableRequestRegistry();
		// A TreeMap, so data sources are kept in key order; callers must synchronize access to it.
		mDataSourceCache = new TreeMap<String, IDataSource>();
		mReferencesById = new HashMapLongObject<Object>();
		mResources = new LinkedList<IReleasable>();
		v5cache = new HashMap<String, IXQEQueryNode>();
		newV5cache = new HashMap<String, SimpleNode>();

		mCMMap = null;

		mSessionContextID = sessionContextID;
		mRequestEnvironment = requestEnv;
		mMultiRequestContext = null;
		mReleased = false;
		mInUse = false;
		mLastAccessTime = System.currentTimeMillis();
		// Zero means no keep-alive was ever received; toString checks for this value.
		mLastKeepAliveTime = 0;
		requestProcessing = MultiRequestContext.RequestProcessing.DEFAULT;

		if (SESSION_LOGGER.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Created SessionContext:").append(getIDSString()); //$NON-NLS-1$
			SESSION_LOGGER.log(LogLevel.INFO, buffer.toString());
		}

	}

	/**
	 * Retrieve the ParameterMap associated with this context (by CMDatasourcePlugIn). May be null.
	 * 
	 * @return - the ParameterMap associated with this context (by CMDatasourcePlugIn). May be null.
	 */
	ParameterMapCM getCmMap() {
		assertNotReleased();
		return mCMMap;
	}

	/**
	 * Set the ParameterMap associated with this context (by CMDatasourcePlugIn). May be null.
	 * 
	 * @pre SessionContext object not released, otherwise exception is thrown.
	 */
	void setCmMap(ParameterMapCM cmMap) {
		assertNotReleased();
		mCMMap = cmMap;
	}

	/**
	 * Accessor for the Map from dataSourceClassName to IDataSource. Returns a live reference, and accesses must be synchronized.
	 * 
	 * @return this SessionContext's DataSourceCache.
	 * @pre SessionContext object not released, otherwise exception is thrown.
	 */
	Map<String, IDataSource> getDataSourceCache() {
		assertNotReleased();
		return mDataSourceCache;
	}

	/**
	 * Accessor for the ReferencesById for this SessionContext. Returns a live reference, and accesses must be synchronized.
	 * 
	 * @pre SessionContext object not released, otherwise exception is thrown.
	 */
	HashMapLongObject<Object> getReferencesById() {
		assertNotReleased();
		return mReferencesById;
	}

	/**
	 * Add a resource which will be released when this SessionContext is released. Optional.
	 * 
	 * @param resource - non-null an object implementing IReleasable.
	 * @pre SessionContext object not released, otherwise exception is thrown.
	 */
	public void registerResource(IReleasable resource) {
		assertNotReleased();
		// The null check comes after assertNotReleased, so on a released session the released
		// error is thrown first.
		if (resource == null) {
			throw new IllegalStateException("resource == null"); //$NON-NLS-1$
		}
		mResources.add(resource);
	}

	/**
	 * Unregister a resource from this SessionContext so it will never be released when it would otherwise be.
	 * 
	 * @param resource - non-null an object implementing IReleasable.
	 * @pre SessionContext object not released, otherwise exception is thrown.
	 */
	public void unregisterResource(IReleasable resource) {
		assertNotReleased();
		if (resource == null) {
			throw new IllegalStateException("resource == null "); //$NON-NLS-1$
		}
		// Removes one matching entry; a resource registered twice stays registered once.
		mResources.remove(resource);
	}

	MultiRequestContext getMultiRequestContext() {
		return mMultiRequestContext;
	}

	void linkMultiRequestContext(MultiRequestContext multiRequestContext) throws XQERuntimeException {
		if (null == multiRequestContext) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					NULL_MULTI_REQUEST_CONTEXT);
		}
		// Only one context may be linked at a time; it must be unlinked before another is linked.
		if (null != mMultiRequestContext) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"null != mMultiRequestContext"); //$NON-NLS-1$
		}
		mMultiRequestContext = multiRequestContext;
		// The new context takes the processing mode kept from the previous link, or DEFAULT for a
		// fresh session.
		mMultiRequestContext.setRequestProcessing(requestProcessing);
	}

	void unlinkMultiRequestContext(MultiRequestContext multiRequestContext) throws XQERuntimeException {
		// Once released, mMultiRequestContext is already null, so an unlink arriving after release
		// is accepted whatever argument it has.
		if (mReleased) {
			if (null != mMultiRequestContext) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"null != multiRequestContext"); //$NON-NLS-1$
			}
		} else {
			if (null == multiRequestContext) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						NULL_MULTI_REQUEST_CONTEXT);
			}
			// Only the context that was linked may be unlinked; identity is compared, not equals.
			if (multiRequestContext != mMultiRequestContext) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"multiRequestContext != mMultiRequestContext"); //$NON-NLS-1$
			}
			// The processing mode is copied back before unlinking, so the next linked context
			// starts with the mode the last one ended with.
			requestProcessing = mMultiRequestContext.getRequestProcessing();
			mMultiRequestContext = null;
		}
	}

	/**
	 * Returns the SessionContextID of this SessionContext. Returns a reference to an internal live object, although the value cannot be changed.
	 * 
	 * @return the SessionContextID of this SessionContext.
	 */
	public String getSessionContextID() {
		return mSessionContextID;
	}

	public String getRequestID() {
		if (mRequestEnvironment == null) {
			return null;
		}
		return mRequestEnvironment.getRequestID();
	}

	/**
	 * Sets the RequestEnvironment associated with this SessionContext. This refers to the enclosing request environment setting up this SessionContext.
	 */
	public void setRequestEnvironment(RequestEnvironment reqEnv) {
		mRequestEnvironment = reqEnv;
	}

	/**
	 * Accesses the RequestEnvironment associated with this SessionContext. Returns a reference to an internal live object, although the value cannot be changed.
	 * 
	 * @return the RequestEnvironment associated with this SessionContext, maybe null. This RequestContext refers to the enclosing request environment setting up this
	 *         SessionContext.
	 */
	public RequestEnvironment getRequestEnvironment() {
		return mRequestEnvironment;
	}

	/**
	 * Returns the ReportName of this SessionContext, or an empty string when there is no RequestEnvironment.
	 * 
	 * @return the ReportName of this SessionContext, or an empty string when there is no RequestEnvironment.
	 */
	public String getReportName() {
		if (mRequestEnvironment == null) {
			return ""; //$NON-NLS-1$
		}
		return mRequestEnvironment.getReportName();
	}

	/**
	 * Indicates if this session context is currently being accessed by a thread.
	 * 
	 * @return true if active, else false.
	 */
	public boolean isInUse() {
		return mInUse;
	}

	public void setInUse(boolean inUse) {
		mInUse = inUse;
	}

	/**
	 * Get the last time this {@link SessionContext} was accessed as System.currentTimeMillis
	 * 
	 * @return Long of ms since epoch - see System.currentTimeMillis
	 */
	long getLastAccessTime() {
		return mLastAccessTime;
	}

	/**
	 * Set the time this {@link SessionContext} was last access as System.currentTimeMillis
	 * 
	 * @param lastAccessTime Long of ms since epoch - see System.currentTimeMillis
	 */
	void setLastAccessTime(final long lastAccessTime) {
		mLastAccessTime = lastAccessTime;
	}

	/**
	 * Gets the time of this session's last keep-alive ping.
	 * 
	 * @return Timestamp ms since epoch
	 */
	long getLastKeepAliveTime() {
		return mLastKeepAliveTime;
	}

	/**
	 * Sets the time of this session's last keep-alive ping.
	 * 
	 * @param lastKeepAliveTime Timestamp, ms since epoch
	 */
	void setLastKeepAliveTime(final long lastKeepAliveTime) {
		mLastKeepAliveTime = lastKeepAliveTime;
	}

	/**
	 * Indicates whether this session has been either accessed or kept alive since the timestamp.
	 * 
	 * @param timeStamp Timestamp, ms since epoch
	 * @return true indicates it was accessed or kept alive since then, false otherwise.
	 */
	public boolean accessedOrKeptAliveSince(final long timeStamp) {
		// Each volatile field is read once, so the comparison and the log message use the same
		// values even when other threads update them meanwhile.
		final long accTime = mLastAccessTime;
		final long keepTime = mLastKeepAliveTime;

		// Example: with timeStamp 1000, accTime 900 and keepTime 1200 the session is still live
		// because of the keep-alive.
		final boolean live = accTime >= timeStamp || keepTime >= timeStamp;

		if (!live) {
			final long currTime = System.currentTimeMillis();
			final String str = String
					.format(
							"Session %s is expiring:\n" + "  Current time: %s (%,d ms)\n" + "  Last valid time: %s (%,d ms)\n" + "  Last accessed: %s (%,d ms)\n"
									+ "  Last keep-alive: %s (%,d ms)", mSessionContextID, LoggingConstants.TIMESTAMP_FORMAT.format(currTime), currTime,
							LoggingConstants.TIMESTAMP_FORMAT.format(timeStamp), timeStamp, LoggingConstants.TIMESTAMP_FORMAT.format(accTime), accTime,
							LoggingConstants.TIMESTAMP_FORMAT.format(keepTime), keepTime);
			// A session that is not live is logged at ERROR with all four times, each shown both
			// formatted and as raw milliseconds.
			SESSION_LOGGER.log(LogLevel.ERROR, str);
		}

		return live;
	}

	/**
	 * Prints out String to uniquely identify this session context. Typically, this is the SessionContextID and RequestID.
	 * 
	 * @return the String identifying this SessionContext.
	 */
	public String getIDSString() {
		String reqID = null;
		if (mRequestEnvironment != null) {
			reqID = mRequestEnvironment.getRequestID();
		}
		StringBuilder builder = new StringBuilder();
		// With no RequestEnvironment this appends "null", as in "abc:null".
		builder.append(mSessionContextID).append(':').append(reqID);

		return builder.toString();
	}

	/**
	 * Cancel this SessionContext, and release resources associated with it. After an object is released, accessors that check the released state throw an
	 * XQERuntimeException.
	 * 
	 * @cspi Releases all resources.
	 * @pre None.
	 */
	public void release() {
		// A second call returns here, so observers are notified, usage is logged and resources are
		// released at most once per session.
		if (mReleased == true) {
			return;
		}
		try {
			StringBuilder buffer = new StringBuilder();

			if (SESSION_LOGGER.isOn(LogLevel.INFO)) {
				buffer.append("Releasing SessionContext with id=").append(getIDSString()); //$NON-NLS-1$
				SESSION_LOGGER.log(LogLevel.INFO, buffer.toString());
			}

			// notify listeners that the session is ending before
			// releasing all the resources that it may use
			try {
				// Observable only delivers to observers after setChanged, and this happens before
				// any resource is released so observers can still use the session's state.
				setChanged();
				notifyObservers();
				CollectXQELogs l = new CollectXQELogs(this.getReportLogsDir());
				l.logUsage(UsageTrackingService.getReportName(this));
			} catch (Throwable ex) {
				buffer.delete(0, buffer.length()).append("An error occurred while notifying observers of SessionContext with id=").append(getIDSString()).append(
						LOGMSG_STACK_TRACE);
				SESSION_LOGGER.log(LogLevel.ERROR, buffer.toString(), ex);
			}

			// force any additional cleanup required
			final IReleasable[] resourcesArray = mResources.toArray(new IReleasable[0]);
			for (IReleasable resource : resourcesArray) {
				try {
					resource.release();
				} catch (Throwable ex) {
					buffer.delete(0, buffer.length()).append("An error occurred while releasing a resource from SessionContext with id=").append(getIDSString())
							.append(LOGMSG_STACK_TRACE);
					SESSION_LOGGER.log(LogLevel.ERROR, buffer.toString(), ex);
				}
			}
		} finally {
			// Runs even if notification or release throws, so the session always ends up marked
			// released with its caches emptied; newV5cache is not cleared here and keeps its
			// entries.
			mDataSourceCache.clear();
			mReferencesById.clear();
			mResources.clear();
			v5cache.clear();
			mCMMap = null;
			mMultiRequestContext = null;
			mReleased = true;
			// After this, getV5 and cacheV5 depend on assertNotReleased throwing first; reaching
			// v5cache directly would give a NullPointerException.
			v5cache = null;
		}
	}

	/**
	 * Throws an XQERuntimeException if this SessionContext has been released.
	 */
	private void assertNotReleased() {
		if (mReleased) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
		}
	}

	/**
	 * Accessor for the CancelableRequestRegistry object associated with this SessionContext. Returns a reference to an internal live object, although the value cannot be
	 * changed.
	 * 
	 * @return the CancelableRequestRegistry object associated with this SessionContext.
	 */
	public CancelableRequestRegistry getCancelableRequestRegistry() {
		return mCancelableRequestRegistry;
	}

	/**
	 * Gets the last header element that was sent to an {@link XQEBusRequestHandler}.
	 * 
	 * @return Element containing last header element sent to an XQEBusRequestHandler.
	 */
	public Element getBIBusHeader() {
		return mHeader;
	}

	/**
	 * Sets the header element that was recently processed by an {@link XQEBusRequestHandler}.
	 * 
	 * @param header The header element.
	 */
	public void setBIBusHeader(final Element header) {
		mHeader = header;
	}

	/**
	 * Returns the cached result of compiling an expression
	 * 
	 * @param expression the expression that's been compiled
	 * @return the abstract syntax tree representing the compiled expression
	 */
	public IXQEQueryNode getV5(String expression) {
		assertNotReleased();
		return v5cache.get(expression);
	}

	/**
	 * Caches the abstract syntax tree of a compiled expression
	 * 
	 * @param expression the expression that is being compiled
	 * @param node the abstract syntax tree representing the compiled expression
	 */
	public void cacheV5(String expression, IXQEQueryNode node) {
		assertNotReleased();
		v5cache.put(expression, node);
	}

	/**
	 * Returns the cached result of compiling a new v5 expression
	 * 
	 * @param expression the compiled expression
	 * @return the abstract syntax tree representing the compiled expression
	 */
	public SimpleNode getNewV5(String expression) {
		assertNotReleased();
		return newV5cache.get(expression);
	}

	/**
	 * Caches the abstract syntax tree of a compiled v5 expression
	 * 
	 * @param expression the expression to be cached
	 * @param node the abstract syntax tree representing the compiled expression
	 */
	public void cacheNewV5(String expression, SimpleNode node) {
		assertNotReleased();
		newV5cache.put(expression, node);
	}

	@Override
	public String toString() {
		long now = System.currentTimeMillis();
		String keepAliveTime = "<no keepalive sent>"; //$NON-NLS-1$
		// Zero is the initial value meaning no keep-alive has been recorded.
		if (mLastKeepAliveTime != 0) {
			keepAliveTime = String.format("%s (ms)", now - mLastKeepAliveTime); //$NON-NLS-1$
		}
		String msg = String.format("SessionContext %s:\n" + "   In use: %s\n" + "   Time since last access: %d (ms)\n" + "   Time since last keepalive: %s\n",
				mSessionContextID, Boolean.toString(mInUse), (now - mLastAccessTime), keepAliveTime);
		return msg;
	}

	/**
	 * Sets the report logs directory for the related report.
	 * 
	 * @param logDirectory The report logs directory.
	 */
	public void setReportLogsDir(File logDirectory) {
		mReportLogsDir = logDirectory;
	}

	/**
	 * Returns the report logs directory for the related report.
	 * 
	 * @return File object, can be null.
	 */
	public File getReportLogsDir() {
		return mReportLogsDir;
	}

	public Object getSequentailLockObject() {
		return mSequentialLockObject;
	}
}

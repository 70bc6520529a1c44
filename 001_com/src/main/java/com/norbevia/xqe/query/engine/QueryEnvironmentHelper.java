package com.norbevia.xqe.query.engine;

import com.norbevia.mfw4j.utilities.IMFWCMRequestExecutor;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestMetrics;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ContextTransfer;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.rmi.server.UID;
import java.util.concurrent.Callable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressWarnings("unused")
public final class QueryEnvironmentHelper
{
    private static final String SETUP_NOT_CALLED = "XQE environment was not setup.";

    private Element mRequestHeader = null;
    private BIBusEnvelope mRequestEnvelope = null;
    private IMFWCMRequestExecutor mCMRequestExecutor = null;
    private Element mConnectionSpec = null;

    private String mProductLocale = null;
    private String mRunLocale = null;
    private String mExpressionLocale = null;
    private String mSessionContextId = null;
    private String mRequestId = null;
    private boolean mManagingMRC = false;

    private ExecutionEnvironment mExecutionEnvironment = null;
    private IDataSource mExecutionDataSource = null;
    private CancelManager mExecutionCancelManager = null;

    private String mReportName = null;
    private String mPackageName = null;

    private ROLAPContext mMRCRolapContext = null;
    private RequestParameters mMRCRequestParameters = null;
    HashMapLongObject<Object> mMRCReferencesById =null;

    private RequestEnvironment mRequestEnvironment = null;
    private ExecutionEnvironmentContext mExecEnvContext = null;
    private TestEnvironmentOptions mTestEnvOptions = null;
    private XQETrace mExecutionTrace = null;
    private RequestMetrics mRequestMetrics = null;
    private boolean mSetup = false;


    private boolean mInternalUse = false;

    protected IEnvironmentFactory mEnvironmentFactory = null;

    /**
    *
    * @param theRequestHeader the xml bibus header
    */
   public void setRequestHeader(Element theRequestHeader)
   {
       mRequestHeader = theRequestHeader;
   }

    /**
     *
     * @param theRequestEnvelope the request envelope
     */
    public void setRequestEnvelope(BIBusEnvelope theRequestEnvelope)
    {
        mRequestEnvelope = theRequestEnvelope;
    }

   
    /** 
     * @param requestExecutor the CMRequestExecutor to use
     */
    public void setCMRequestExecutor(IMFWCMRequestExecutor requestExecutor)
    {
        mCMRequestExecutor = requestExecutor;
    }

    /**
    *
    * @param theConnectionSpec a connection specification
    */
   public void setConnectionSpec(Element theConnectionSpec)
   {
       mConnectionSpec = theConnectionSpec;
   }
   
   /**
   *
   * @param theProductLocale the product locale
   */
  public void setProductLocale(String theProductLocale)
  {
      mProductLocale = theProductLocale;
  }

  /**
   *
   * @param theRunLocale The run locale
   */
  public void setRunLocale(String theRunLocale)
  {
      mRunLocale = theRunLocale;
  }

  /**
   *
   * @param theExpressionLocale The expression locale
   */
  public void setExpressionLocale(String theExpressionLocale)
  {
      mExpressionLocale = theExpressionLocale;
  }

  /**
   *
   * @param theSessionContextId The session context id
   */
  public void setSessionContextId(String theSessionContextId)
  {
      mSessionContextId = theSessionContextId;
  }

  /**
  *
  * @param theRequestId The request id
  */
 public void setRequestId(String theRequestId)
 {
     mRequestId = theRequestId;
 }

 /**
  *
  * @param dataSource The execution data source
  */
 public void setExecutionDataSource(IDataSource dataSource)
 {
     mExecutionDataSource = dataSource;
 }

 /**
  *
  * @return The execution data source
  */
 public IDataSource getExecutionDataSource()
 {
     return mExecutionDataSource;
 }
 
 /**
 *
 * @param cancelManager The cancel manager for the execution environment
 */
public void setCancelManager(CancelManager cancelManager)
{
	mExecutionCancelManager = cancelManager;
}

 /**
  *
  * @param reportName report name for RequestEnvironment
  */
 public void setRequestEnvironmentReportName(String reportName)
 {
     mReportName = reportName;
 }

 /**
  *
  * @param packageName package name for RequestEnvironment
  */
 public void setRequestEnvironmentPackageName(String packageName)
 {
     mPackageName = packageName;
 }

 /**
  *
  * @param context The ROLAP context for the multi request context
  */
 public void setMRCRolapContext(ROLAPContext context)
 {
     mMRCRolapContext = context;
 }

 public void setMRCRequestParameters(RequestParameters requestParameters)
 {
     mMRCRequestParameters = requestParameters;
 }
 private void setMRCReferencesById(HashMapLongObject<Object> mReferencesById)
    {
     mMRCReferencesById = mReferencesById;
    }


/**
 *
 * @param internalUse true to mark a newly created ROLAP context for internal use
 */
public void setInternalUse(boolean internalUse)
{
    mInternalUse = internalUse;
}

/**
 * Calling this method is optional
 * @param trace The trace
 */
public void setExecutionTrace(XQETrace trace)
{
    mExecutionTrace = trace;
}

/**
 * Calling this method is optional
 * @param metrics The metrics
 */
public void setRequestMetrics(RequestMetrics metrics)
{
    mRequestMetrics = metrics;
}

/**
 * Calling this method is optional
 * @param teo The test environment options
 */
public void setTestEnvironmentOptions(TestEnvironmentOptions teo)
{
	mTestEnvOptions = teo;
}

/**
 * @return The execution environment
 */
public ExecutionEnvironment getExecutionEnvironment()
{
	if (! mSetup)
		throw new IllegalStateException(SETUP_NOT_CALLED);
	
    return mExecutionEnvironment;
}

/**
 * @return The request environment
 */
public RequestEnvironment getRequestEnvironment()
{
	if (! mSetup)
		throw new IllegalStateException(SETUP_NOT_CALLED);
	
    return mRequestEnvironment;
}

/**
 * Calls the full setUpEnvironment method with copying of reference ids enabled and monitorResources set to false
 * @param standalone true to create a standalone environment
 */
public void setUpEnvironment(boolean standalone)
{
	this.setUpEnvironment(standalone, true, false);
}

/**
 * Call this method to setup the environment.
 * 
 * @param standalone true to create a standalone environment
 * @param monitorResources true to monitor resources of the request
 */
public void setUpEnvironment(boolean standalone, boolean monitorResources)
{
	this.setUpEnvironment(standalone, true, monitorResources);
}

/**
 * Call this method to setup the environment.
 * 
 * @param standalone true to create a standalone environment
 * @param copyReferenceIds true to copy reference ids in MRC cache map on creation
 * @param monitorResources true to monitor resources of the request
 */
public void setUpEnvironment(boolean standalone, boolean copyReferenceIds, boolean monitorResources)
{
	if (mSetup)
		throw new IllegalStateException("XQE environment was already setup - call tearDownEnvironment() first.");
	
    // Starts false so that only the standalone branch, which creates and owns a new multi request
    // context, later sets it true; a duplicated thread-bound environment never touches the
    // reference count.
    mManagingMRC = false;
    @SuppressWarnings("deprecation")
    ExecutionEnvironment threadBoundExecEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
    // A new environment is built when the caller asks for one, when no environment is bound to
    // this thread, or when the bound one has no request environment; otherwise the bound
    // environment is duplicated.
    if (standalone || null == threadBoundExecEnv || null == threadBoundExecEnv.getRequestEnvironment())
    {
        // create a new standalone environment
        // - request environment
        // - bibus header (or envelope)
        // - connection specification
        // - set request global state information

        if (mCMRequestExecutor != null)
        {
            // When a CM request executor is set, any envelope or header given earlier is replaced
            // by an empty envelope and the request environment is built from the executor alone.
            mRequestEnvelope = new BIBusEnvelope();
            mRequestEnvironment = new RequestEnvironment(mCMRequestExecutor);
        }
        else
        {
            if (null == mRequestEnvelope)
            {
                // With no executor, either an envelope or a header must have been set; a header
                // alone is wrapped in a new envelope, and having neither throws.
                if (null == mRequestHeader)
	            {
	                throw new XQERuntimeException(
	                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Either a valid BIBusEnvelope is required to setup an XQE Environment.");
	            }
                mRequestEnvelope = new BIBusEnvelope();
                mRequestEnvelope.setBIBusHeader(mRequestHeader);
            }
            mRequestEnvironment = new RequestEnvironment(mRequestEnvelope);
        }

        if (null == mConnectionSpec)
        {
            // With no connection spec, an empty "connection" element is used, so the execution
            // environment always gets a non-null connection element.
            mConnectionSpec = DocumentHelper.createElement("connection");
        }

        if (null != mEnvironmentFactory)
            mRequestEnvironment.setEnvFactory(mEnvironmentFactory);
        if (null != mProductLocale)
        {
            mRequestEnvironment.setProductLocale(mProductLocale);
        }
        if (null != mRunLocale)
        {
            mRequestEnvironment.setRunLocale(mRunLocale);
        }
        if (null != mExpressionLocale)
        {
            mRequestEnvironment.setExpressionLocale(mExpressionLocale);
        }
        if (null != mRequestId)
        {
            mRequestEnvironment.setRequestID(mRequestId);
        }
        else
        {
            // Request and session context ids fall back to fresh UIDs, so two setups without
            // explicit ids never share an id.
            mRequestEnvironment.setRequestID(new UID().toString());
        }
        if (null != mSessionContextId)
        {
            mRequestEnvironment.setSessionContextID(mSessionContextId);
        }
        else
        {
            mRequestEnvironment.setSessionContextID(new UID().toString());
        }
        if (null != mReportName)
        {
            mRequestEnvironment.setReportName(mReportName);
        }
        if (null != mPackageName)
        {
            mRequestEnvironment.setPackageName(mPackageName);
        }
        if (null != mRequestMetrics)
        {
            mRequestEnvironment.setRequestMetrics(mRequestMetrics);
        }

        // Every environment created here is marked internal; this does not depend on mInternalUse,
        // which only affects the ROLAP context below.
        mRequestEnvironment.setInternal(true);
        mRequestEnvironment.setMonitorResources(monitorResources);
        QueryEngine.getInstance().configureRequestEnvironment(mRequestEnvironment);

        mExecutionEnvironment = mRequestEnvironment.getExecutionEnvironment();
        mExecutionEnvironment.setConnectionElement(mConnectionSpec);
        if (null != mExecutionTrace)
        {
        	mExecutionEnvironment.setTrace(mExecutionTrace);
        }
        if (null != mExecutionDataSource)
        {
            mExecutionEnvironment.setDataSource(mExecutionDataSource);
        }
        if (null != mExecutionCancelManager)
        {
            mExecutionEnvironment.setCancelManager(mExecutionCancelManager);
        }
        if (null != mTestEnvOptions)
        {
        	mExecutionEnvironment.setTestEnvironmentOptions(mTestEnvOptions);
        }
        
        // The multi request context must exist before the ROLAP context, request parameters,
        // reference ids and cancel registry below are attached to it.
        QueryEngine.getInstance().configureMultiRequestContext(mRequestEnvironment, null);
        
        // A supplied ROLAP context wins over mInternalUse; the internal flag is applied only when
        // this method creates the context itself.
        if (null != mMRCRolapContext)
        {
            mExecutionEnvironment.getMultiRequestContext().setRolapContext(mMRCRolapContext);
        }
        else if (mInternalUse)
        {
            // Create the ROLAPContext here so the internal use flag can be set
            // before it is attached to the MRC.
            ROLAPContext rolapContext = ROLAPContext.get(mExecutionEnvironment);
            rolapContext.setInternalUse();
            mExecutionEnvironment.getMultiRequestContext().setRolapContext(rolapContext);
        }
        if (null != mMRCRequestParameters && mMRCRequestParameters.hasParameters())
        {
            mExecutionEnvironment.getMultiRequestContext().setRequestParameters(mMRCRequestParameters);
        }
        // Copies entries into the new session's reference map instead of replacing the map. The
        // decorated Callable passes copyReferenceIds as false, so its tasks start without them.
        if (copyReferenceIds && null != mMRCReferencesById && !mMRCReferencesById.isEmpty())
        {
            mExecutionEnvironment.getMultiRequestContext().getSessionContext().getReferencesById().putAll(mMRCReferencesById);
        }
        CancelableRequestRegistry cancelableRequestRegistry =  mExecutionEnvironment.getMultiRequestContext().getCancelableRequestRegistry();
        if (cancelableRequestRegistry != null)
        {
        	// Registers this request's cancel manager under its request id so it can be cancelled
        	// through the multi request context.
        	cancelableRequestRegistry.registerCancelable( mRequestEnvironment.getRequestID(), mExecutionEnvironment.getCancelManager());
        }
        
        mManagingMRC = true;
    }
    else
    {
    	
        // The thread-bound request environment is duplicated, not shared, and the bound execution
        // environment is copied onto the new one. This way settings changed here stay off the
        // bound environment, while the multi request context is left for the owner to count and
        // release.
        mRequestEnvironment = threadBoundExecEnv.getRequestEnvironment().duplicate();
        mExecutionEnvironment = mRequestEnvironment.getExecutionEnvironment();
        threadBoundExecEnv.copyTo(mExecutionEnvironment);
        mExecutionEnvironment.setRequestEnvironment(mRequestEnvironment);
        // Called only for its side effect; the returned context is not used.
        mExecutionEnvironment.getMultiRequestContext();
    }
    

    if (mManagingMRC)
    {
        // This helper must be the first and only holder of a context it created; any other count
        // means it is shared and setup fails. After such a failure mSetup stays false, so
        // tearDownEnvironment cannot release it.
        int numRefs = mExecutionEnvironment.getMultiRequestContext().incrementRefCount();
        if (1 != numRefs)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Expected ref count 1, but found " + mExecutionEnvironment.getMultiRequestContext().getRefCount());
        }
    }

    // Binds the environment to the current thread; tearDownEnvironment exits this binding.
    mExecEnvContext = ExecutionEnvironmentContext.enter(mExecutionEnvironment);

    
    mSetup = true;
}

/**
 * Call this method to tear down the environment.
 */
public void tearDownEnvironment()
{
	// Teardown is allowed only after a successful setup, and a second teardown throws because
	// mSetup is reset below.
	if (! mSetup)
		throw new IllegalStateException(SETUP_NOT_CALLED);
	
    try
    {
        // Releases the reference taken in setup; a count other than 0 means someone else still
        // holds the context, which is reported as an internal error.
        if (mManagingMRC)
        {
            int numRefs = mExecutionEnvironment.getMultiRequestContext().decrementRefCount();
            if (0 != numRefs)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Expected ref count 0, but found " + mExecutionEnvironment.getMultiRequestContext().getRefCount());
            }
        }
    }
    finally
    {
        // Runs even when the count check throws, so the thread binding and setup state are always
        // cleared. Setters' values are kept, so the same helper can be set up again.
        if (mExecEnvContext != null)
        {
            mExecEnvContext.exit();
            mExecEnvContext = null;
        }
       
        mExecutionEnvironment = null;
        mRequestEnvironment = null;
        mSetup = false;
    }
}

/**
 * Decorate the runnable with code that sets up and tears down the environment.
 * @param task The runnable to decorate.
 * @param isStandalone true to create a standalone environment
 * @return A runnable decorator that sets up and tears down the environment.
 */
public Runnable decorateRunnable(final Runnable task, boolean isStandalone)
{
    return new RunnableDecorator(task, isStandalone);
}

/**
 * Decorate the callable with code that sets up and tears down the environment.
 * @param task The callable to decorate.
 * @param isStandalone true to create a standalone environment
 * @return A callable decorator that sets up and tears down the environment.
 */
public <V> Callable<V> decorateCallable(final Callable<V> task, boolean isStandalone, String zipiAction, String zipiObjPath, int zipiStepsToJumpFactor)
{
    Callable<V> decorated = new CallableDecorator<V>(task, isStandalone);
    // with no Zipi bridge the bridge gives null: the task runs decorated only
    Callable<V> wrapped = ZipiBridge.wrapCallable(decorated, zipiAction, zipiObjPath, zipiStepsToJumpFactor);
    return wrapped != null ? wrapped : decorated;
}

/**
 * Decorate the callable with code that sets up and tears down the environment.
 * @param task The callable to decorate.
 * @param isStandalone true to create a standalone environment
 * @return A callable decorator that sets up and tears down the environment.
 */
public <V> Callable<V> decorateCallable(final Callable<V> task, boolean isStandalone)
{
    return new CallableDecorator<V>(task, isStandalone);
}


/**
 * Sets up the environment around the task on the executing thread and tears it down afterwards.
 * The trace context is captured at construction, on the creating thread.
 */
private final class RunnableDecorator implements Runnable
{
    private final Runnable mDelegate;
    private final boolean mStandalone;
    
    private final ContextTransfer mTraceCtxTransfer;
    
    RunnableDecorator(Runnable delegate, boolean isStandalone)
    {
        mDelegate = delegate;
        mStandalone = isStandalone;
        mTraceCtxTransfer = TraceContext.createTransfer();
    }

    @Override
    public void run()
    {
        mTraceCtxTransfer.push();
        try
        {
            // Uses the one-argument overload, so reference ids are copied and resources are not
            // monitored.
            QueryEnvironmentHelper.this.setUpEnvironment(mStandalone);
            try
            {
                mDelegate.run();
            }
            finally
            {
                QueryEnvironmentHelper.this.tearDownEnvironment();
            }
        }
        finally
        {
            // Popped last, so the trace context covers both setup and teardown.
            mTraceCtxTransfer.pop();
        }
    }
}

/**
 * Like RunnableDecorator, but reference ids are not copied. Because both decorators share this
 * helper's state, running two decorated tasks from one helper at the same time throws "already
 * setup".
 */
private final class CallableDecorator<V> implements Callable<V>
{
    private final Callable<V> mDelegate;
    private final boolean mStandalone;
    
    private final ContextTransfer mTraceCtxTransfer;
    
    CallableDecorator(Callable<V> delegate, boolean isStandalone)
    {
        mDelegate = delegate;
        mStandalone = isStandalone;
        mTraceCtxTransfer = TraceContext.createTransfer();
    }

    @Override
    public V call() throws Exception
    {
        mTraceCtxTransfer.push();
        try
        {
            QueryEnvironmentHelper.this.setUpEnvironment(mStandalone, false, false);
            try
            {
                return mDelegate.call();
            }
            finally
            {
                QueryEnvironmentHelper.this.tearDownEnvironment();
            }
        }
        finally
        {
            mTraceCtxTransfer.pop();
        }
    }

    @Override
    public String toString()
    {
        return mDelegate.toString();
    }
}

public void setEnvironmentFactory(IEnvironmentFactory environmentFactory)
{
    mEnvironmentFactory = environmentFactory;
}

/**
 * Fills this helper's setters from the environment bound to the current thread, so a later
 * setUpEnvironment on another thread can rebuild a similar one. Throws if no environment is bound.
 */
public void copyRequestEnvironmentInfo()
{
    ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
    RequestEnvironment reqEnv = env.getRequestEnvironment();
    

    if (reqEnv.isCMRequestExecutorDefined())
    {
        setCMRequestExecutor(reqEnv.getCMRequestExecutor());
    }
    else
    {
        Element header = reqEnv.getBibusHeader();
        // The header is cloned so the new envelope does not share the element with the source
        // request.
        setRequestHeader((Element)header.clone());
    }
    setExecutionDataSource(env.getDataSource());
    setCancelManager(env.getCancelManager());
    setRequestEnvironmentReportName( reqEnv.getReportName() );
    setRequestEnvironmentPackageName(reqEnv.getPackageName() );
    setRequestMetrics(reqEnv.getRequestMetrics());
    setEnvironmentFactory( reqEnv.getEnvFactory());
    setRequestId(reqEnv.getRequestID());
    setExecutionTrace(env.getTrace());
    setTestEnvironmentOptions(env.getTestEnvironmentOptions());
    MultiRequestContext mrc = env.getMultiRequestContextNoThrow();
    if (mrc != null)
    {
        setMRCRolapContext(mrc.getRolapContext());
        RequestParameters requestParameters = mrc.getRequestParameters();
        // Request parameters and reference ids are taken only when non-empty; otherwise earlier
        // values set on this helper stay.
        if (requestParameters != null && requestParameters.hasParameters())
        {
            setMRCRequestParameters(requestParameters);
        }
        HashMapLongObject<Object> mReferencesById = mrc.getSessionContext().getReferencesById();
        if (mReferencesById != null && !mReferencesById.isEmpty() )
        {
            // Keeps a reference to the source session's map; its entries are copied only at setup
            // time.
            setMRCReferencesById(mReferencesById);
        }
    }
}

public void copyRequestEnvironmentInfo(boolean cloneRequestParams )
{
	copyRequestEnvironmentInfo();
	if (cloneRequestParams && mMRCRequestParameters != null)
	{			
		// Replaces the shared parameters with a copy built from them, so changes in the new
		// environment are kept out of the source context.
		setMRCRequestParameters(new RequestParameters(mMRCRequestParameters));
	}
}

/**
 * Captures the current thread binding for transfer, then leaves it on this thread. mManagingMRC is
 * cleared so tearDownEnvironment will not decrement the count. mExecEnvContext must still be set,
 * so this must run after setup and before teardown.
 */
public ContextTransfer getContextTransfer()
{
    ContextTransfer contextTransfer = ExecutionEnvironmentContext.createTransfer();
    mExecEnvContext.exit();
    mExecEnvContext = null;
    mManagingMRC = false;
    return contextTransfer;
}




}

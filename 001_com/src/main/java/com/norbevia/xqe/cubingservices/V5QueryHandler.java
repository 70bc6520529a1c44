package com.norbevia.xqe.cubingservices;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.PogoLogkitManager;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.SOAPException;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;
import com.norbevia.pogo.util.Version;
import com.norbevia.xqe.bibushandler.CancelRequestAdapter;
import com.norbevia.xqe.bibushandler.ConfigureRequestAdapter;
import com.norbevia.xqe.bibushandler.DescribeDataSourceQueryRequestAdapter;
import com.norbevia.xqe.bibushandler.ExecuteDetailQueryRequestAdapter;
import com.norbevia.xqe.bibushandler.ExecuteMetadataRequestAdapter;
import com.norbevia.xqe.bibushandler.ExecuteRequestAdapter;
import com.norbevia.xqe.bibushandler.GetDetailQueriesRequestAdapter;
import com.norbevia.xqe.bibushandler.GetParametersRequestAdapter;
import com.norbevia.xqe.bibushandler.GetPartialDatasetRequestAdapter;
import com.norbevia.xqe.bibushandler.GetServerRequestAdapter;
import com.norbevia.xqe.bibushandler.ReleaseDatasetRequestAdapter;
import com.norbevia.xqe.bibushandler.ReleaseSessionRequestAdapter;
import com.norbevia.xqe.bibushandler.RequestAdapter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.bibushandler.SOAPFaultResponseAdapter;
import com.norbevia.xqe.bibushandler.ShutDownRequestAdapter;
import com.norbevia.xqe.bibushandler.TestDataSourceConnectionRequestAdapter;
import com.norbevia.xqe.bibushandler.UpdateRequestAdapter;
import com.norbevia.xqe.bibushandler.ValidateRequestAdapter;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.ISOAPFault;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.context.Context;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class is the entry point for the query service (XQE).  It maintains a singleton instance which handles all of the incoming V5 requests.
 * Incoming requests are dispatched by their request type to a registered request adapter, and the results are communicated back up.
 */
public class V5QueryHandler implements IV5Provider { 	

	public static final String QUERY_SERVICE_SESSION_CONTEXT = "queryServiceSessionContext";
	public static final String ID = "id";
	public static final String CREATE = "create";

	//strings used for logging
	private static final String STR_FOR_REPORT = " for report ";
	private static final String STR_DOT = ".";
	private static final String STR_REQUEST = "\" request";

	private static final String DISP_SERVICE_ID = "DISP";  
	private static final int DEFAULT_DISP_SAX_POOL_SIZE = 10; 
	private XQELogger mErrorLogger = null;
	private XQELogger mV5RequestLogger = null;
	private XQELogger mV5ResponseLogger = null;

	/**
	 * The check on leftover context stacks runs only when this flag is false.
	 */
	private boolean mTesting = false;//when set, the context stacks are not checked for leftovers at the end of a request
	
	/** The request type look up used for dispatching.   This table holds all of the possible request type handlers which is used by the dispatcher to pick what to do */
	protected Map<String,RequestAdapter> requestTypeLookup = null;

	private IShutdownListener mShutdownListener;
	/**
	 * The instance is created lazily by getInstance and cleared by release.
	 */
	private static V5QueryHandler instance = null;
	private static XQELogger  ipfAuditLogger  =  null;

	/*
	 * Note: setup logging.  Setup the request adapters for dispatching.
	 */
	public V5QueryHandler()
	{	
		// initialize XQE Service
		XQEService.initialize(); 

		// prepare the pool of sax readers
		SAXReaderPool.prepare(true, DEFAULT_DISP_SAX_POOL_SIZE);
		ICCLConfiguration cclConfig = null;
		try 
		{				
			//access CCLConfiguration for services init
			cclConfig = CCLConfigurationFactory.getInstance();

			// The internal dispatcher value sets the content manager node ID before any request is
			// served.
			String localDispatcher = cclConfig.getValue("internalDispatcher", false);

			NodeIdGuidMapper.setContentManagerNID(NodeID.getNodeID(localDispatcher));
		}
		catch(CCLConfigurationException ce)
		{
			throw new XQERuntimeException( ce );
		}

		//set up the dispatcher logging
		try {
			LoggingRealmFactory.createInstance(DISP_SERVICE_ID, DISP_SERVICE_ID, Version.getVersion());
			PogoLogkitManager pogoLogger = new PogoLogkitManager(cclConfig);
			// The path is resolved relative to the configuration location. A missing file aborts
			// construction with a runtime exception.
			String dispatcherConfig = cclConfig.resolveEffectivePath("../webapps/p2pd/WEB-INF/QueryServicePogoLogkitConfig.xml");
			FileInputStream stream = new FileInputStream(dispatcherConfig);
			pogoLogger.configure(stream);
		}
		catch(FileNotFoundException fe)
		{
			throw new XQERuntimeException( fe );
		}

		//create our private logging
		mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE","Exception",LogLevel.ERROR);
		mV5RequestLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE","RequestAdapter.V5Request",LogLevel.INFO);
		mV5ResponseLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE","RequestAdapter.V5Response",LogLevel.INFO);
		ipfAuditLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService", LogLevel.INFO);
		
		//register our request handlers
		setupAdapters(QueryEngine.getInstance());		
	}

	public void setTesting(boolean testing) {
		mTesting = testing;
	}
	
	/**
	 * Get the singleton instance for this class.
	 * 
	 */
	public static synchronized V5QueryHandler getInstance()
	{
		if ( instance == null )
		{
			instance = new V5QueryHandler();
		}
		return instance;
	}
	

	/**
	 * The entry call into the V5QueryHandler.  The request type is determined from the first element
	 * of the BIBUS body node and the request is delegated to the adapter registered for that type.
	 * 
	 * @param bis incoming InputStream from which we read the V5 request
	 * @return will return a ResponseAdapter
	 */
	public ResponseAdapter execute( InputStream bis )
	{		
		ResponseAdapter responseAdapter = null;	
		BIBusEnvelope requestEnvelope = null;
		boolean  canReceiveDetailedErrors = false;

		// Block 'try/catch' used as a catch for exceptions in this method 
		// other than SOAPFaultExceptions which are handled inside this method. 
		try 
		{
			String planKey = null;
			try
			{
				// ----------------------------------------------------------------------------------
				// Take the bytes from the input stream and turn it into the body element we're 
				// hanging for a request type in the first child element
				// ----------------------------------------------------------------------------------
				V5QueryPlanKeyBuilder bisKeyBuilder = new V5QueryPlanKeyBuilder(bis);
			
				// Create and initialize a BIBusEnvelope.  The SAX events pass through the key builder
				// while the envelope is loaded, so the plan key is built at the same time.
				requestEnvelope = new BIBusEnvelope(bisKeyBuilder);
				//get the plankey
				planKey = bisKeyBuilder.getPlanKey();				
			}			
			catch( SOAPException e )
			{
				//unable to do anything with an invalid request
				throw new V5ServerProcessException( XQEMessageKeys.GEN_UnableToParseRequest);
			} 

			// Extract the request type from the body.  This BIBus body at this point should only have one child which is the request type
			Element requestTypeElement = (Element) requestEnvelope.getBody().elementIterator().next();
			// The plan key is appended as a child element of the request element. This lets
			// request adapters read it from the body they receive.
			if(planKey != null)
			{				
				Element keyElement = DocumentHelper.createElement("V5CommandPlanKey");	
				keyElement.addAttribute("value", planKey);
				requestTypeElement.add(keyElement);
			}

			String requestType = requestTypeElement.getName();
			RequestAdapter requestAdapter = getRequestAdapter(requestType);

			// Process the V5 request for QueryService-specific (QueryService) fields 
			// from the V5 request element.
			Element queryServiceSessionContextElement = extractQueryServiceSessionContextElement(requestEnvelope);
			boolean isSessionContextManagedByUser = null != queryServiceSessionContextElement;
			String sessionContextID = extractIDAttribute(queryServiceSessionContextElement);
			boolean createSessionContext = extractCreateAttribute(queryServiceSessionContextElement);
			
			// Extract the BIBus header.
			Element header = requestEnvelope.getBIBusHeader();

			// *** Norbevia QueryService specific optimization ***
			// If the BIBus header is empty (i.e., new BIBusHeaderElement()),
			// it is treated as if the header is missing all together.
			boolean bReceivedEmptyHeader = header.elements().size() == 0;

			// If there is a query service state ID extracted from the queryServiceData
			// then cache or reuse the cached BIBusHeader (*** Norbevia QueryService specific optimization). 
			SessionContext sc = null;
			// A session context is used only when the body carries a queryServiceSessionContext
			// element. Otherwise the request is stateless, and sc stays null for the rest of the
			// method.
			if (isSessionContextManagedByUser)
			{
				// Get an existing session context or create a new one as indicated.
				sc = QueryEngine.getInstance().createOrGetSessionContext(sessionContextID, createSessionContext);

				// Cache or resore the corresponding BIBus header.
				if (bReceivedEmptyHeader)
				{
					header = sc.getBIBusHeader();
					if (header == null)
					{
						throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"Received empty header and session context does not contain a cached header");
					}

					// The cached element is detached before it is re-parented into this envelope.
					// The session context keeps its own reference to it.
					header.detach();
					requestEnvelope.setBIBusHeader(header);
				}
				else
				{
					// Cache the BIBusHeader.
					// This is a real BIBusHeader. Cache it in the session context.
					sc.setBIBusHeader(header);
				}
				
				// The passport check runs only for session-managed requests. It runs after the
				// header restore, so a cached header can supply the passport.
				V5QueryHandler.sanityCheckForCAMPassport(requestEnvelope);
			}


			RequestEnvironment reqEnv = createRequestEnvironment(requestEnvelope, sc, requestType);

			// Start metrics collection for this request. metrics collection endRequest is invoked below.
			MetricsService.startRequest(reqEnv);

			/////////////////////////////////////////////////////////////
			// 
			// Per-request execution environment initialization. 
			//
			/////////////////////////////////////////////////////////////

			/*
			 * Enter the ExecutionEnvironment context for this request. It is exited again
			 * in the finally block below.
			 */
			
			SOAPFaultResponseAdapter soapFaultResponseAdapter = null;
			
			ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
			ExecutionEnvironmentContext executionEnvironmentContext = 
				ExecutionEnvironmentContext.enter(executionEnvironment);
			try
			{
				/////////////////////////////////////////////////////////////
				// 
				// Multirequest context configuration and lifecycle.
				//
				/////////////////////////////////////////////////////////////

				/*
				 * For a user-managed session context, configure the session and its multirequest
				 * context for the current request. The multirequest context, if any, is then
				 * marked in use and reference counted; both are undone at the end of the request.
				 */
				if (isSessionContextManagedByUser)
				{
					QueryEngine.getInstance().configureSessionAndMultiRequestContext(reqEnv, sc, requestAdapter.requiresMultiRequestContext());
				}

				MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContextNoThrow();
				if (null!=multiRequestContext)
				{
					// Concurrent use is only logged here, not rejected. The flag is set again
					// below, so a second overlapping request still runs.
					if (multiRequestContext.isInUse())
					{
						// TODO: report error
						mErrorLogger.log(LogLevel.ERROR, "Detected concurrent access to MultiRequestContext with id=" +
								multiRequestContext.getIDSString());
					}
					// The in-use flag and the reference count are always reset in the matching
					// finally block below. They must stay paired: an exception thrown between
					// setting and clearing them would otherwise leave the context marked busy.
					multiRequestContext.setInUse(true);
					multiRequestContext.incrementRefCount();
				}

				try
				{
					// Determine if the user may receive detailed error information.
					canReceiveDetailedErrors = canReceiveDetailedErrors(requestEnvelope);

					// Make the request cancelable (add it to the pool of cancelable requests.)
					requestAdapter.registerCancelable(reqEnv);

					Element connectionElement = requestTypeElement.element("connection");
					reqEnv.getExecutionEnvironment().setConnectionElement(connectionElement);


					try
					{
						try
						{
							logV5Request(reqEnv, requestTypeElement.getName());
		
							// Any Throwable from execution, including Errors, is turned into a
							// SOAP fault response rather than propagated. The metrics finally
							// block still runs before that fault is returned.
							responseAdapter = executeRequestInSequence(requestAdapter, reqEnv, isSessionContextManagedByUser);
							
							if (isSessionContextManagedByUser)
								insertSessionContextID(responseAdapter.getSOAPResponse(), sessionContextID);
						}
						catch( Throwable throwable )
						{
							//log the error
							soapFaultResponseAdapter = logThrowableAndBuildSOAPFault(throwable, canReceiveDetailedErrors);
							// After this return the outer finally blocks still run. They exit the
							// execution context and may replace this fault only if the context
							// stacks check also fails, and even then they keep this fault.
							return logV5Response(reqEnv, requestType, soapFaultResponseAdapter, throwable);					
						}
					}
					finally
					{
						// Stop metrics collection.
						MetricsService.endRequest(reqEnv);
						
					}
		
					/////////////////////////////////////////////////////////////
					// 
					// Endrequest
					//
					/////////////////////////////////////////////////////////////
		
					if (null == responseAdapter)
					{
						//log the error
						XQERuntimeException faultExcep = new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"XQEDispatchHandler.invokeImpl requires responseAdapter (requestAdapter class: " + 
								requestAdapter.getClass() + ")");
						Fault fault = faultExcep.getFault();
						soapFaultResponseAdapter = new SOAPFaultResponseAdapter(fault, canReceiveDetailedErrors);
						return logV5Response(reqEnv, requestType, soapFaultResponseAdapter, faultExcep);
					}
		
					// Make sure there is a response envelope.
					BIBusEnvelope responseEnvelope = (BIBusEnvelope) responseAdapter.getSOAPResponse();
					if( responseEnvelope == null)
						responseEnvelope = new BIBusEnvelope();
		
					// preserve the header.
					if (!bReceivedEmptyHeader)
					{
						header = requestEnvelope.getBIBusHeader();
						header.detach();
						responseEnvelope.setBIBusHeader(header);
					}
				}
				finally
				{
					// Any MultiRequestContext must be not in use state upon return.
					
					if (null!=multiRequestContext)
					{
						// Cleanup runs on every path out of the try, including the early fault
						// returns above, so the reference count stays balanced with the increment.
						multiRequestContext.setInUse(false);
						multiRequestContext.decrementRefCount();
					}
				}
				
				//log the response and return
				responseAdapter = logV5Response(reqEnv, requestType, responseAdapter, null);
			}
			finally 
			{
				try
				{
					try
					{
						// Export the execution environment context from this thread.
						executionEnvironmentContext.exit();
					}
					catch (XQERuntimeException exitException)
					{
						// If the request already failed, that fault is kept and the exit failure
						// is only logged with it. Otherwise the exit failure becomes the response,
						// so an unbalanced context is never reported as a success.
						if (null == soapFaultResponseAdapter)
						{
							Fault fault = exitException.getFault();
							setupFaultLocale(fault, reqEnv.getProductLocale());
							soapFaultResponseAdapter = new SOAPFaultResponseAdapter(fault, canReceiveDetailedErrors);
						}
						// This return overrides a successful response computed above, because it
						// runs inside the finally block.
						return logV5Response(reqEnv, requestType, soapFaultResponseAdapter, exitException);
					}
				}
				finally
				{
					if (!mTesting) {
						// Context.emptyAll() clears every per-thread context stack and returns a
						// description of the stacks that still held entries, or null if all were
						// empty. Without this, leftovers from one request would stay on the pooled
						// thread and reach the next request it serves. Tests can turn the check
						// off through setTesting.
						String nonEmptyStacks = Context.emptyAll();
						if (null != nonEmptyStacks)
						{
							String errorDetail = "Non empty context stacks: " + nonEmptyStacks;
							XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
			    					"XQE", "Resources", LogLevel.ERROR);
							logger.log(errorDetail);

							// A fault built earlier keeps priority, so the caller sees the first
							// failure. The leftover-stack error then only reaches the log.
							if (null == soapFaultResponseAdapter)
							{
								XQERuntimeException xre = new XQERuntimeException(
										XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
										errorDetail);
								Fault fault = xre.getFault();
								setupFaultLocale(fault, reqEnv.getProductLocale());
								soapFaultResponseAdapter = new SOAPFaultResponseAdapter(fault, canReceiveDetailedErrors);
							}

							// Report an error to the caller if a non-empty Context stack is detected.
							return logV5Response(reqEnv, requestType, soapFaultResponseAdapter, null);
						}
					}
				}
			}
			
			// Shutdown is handled only after all per-request cleanup, so the shutdown response has
			// been built first. Without a listener the JVM exits here, and this method never
			// returns.
			if( "shutdown".equals( requestType ) )
			{
				if( mShutdownListener == null )
				{
					mErrorLogger.log("V5QueryHandler shutdown listener has not been installed.");
					try
					{
						XQEService.terminate();
					}
					finally
					{
						// System.exit runs in a finally block, so the process stops even if
						// terminate() throws.
						System.exit( 0 );
					}
				}
				else
				{
					mShutdownListener.shutdown();
				}
			}
			return responseAdapter;
		}
		catch( Throwable throwable )
		{
			//log the error
			responseAdapter = logThrowableAndBuildSOAPFault(throwable, canReceiveDetailedErrors);
			return responseAdapter;
		}  
	}
	
	
	/**
	 * Given a request adapter will execute the request, potentially synchronizing to a sessionContext if one exists
	 * and is an allowed request to be synchronized.
	 * 
	 * @param requestAdapter the request adapter to run the request with
	 * @param reqEnv the RequestEnvironment that holds all of the base information for a request being executed
	 * @param isSessionContextManagedByUser boolean whether or not this session context is session or user managed
	 * @return the ResponseAdapter if there is one
	 * @throws IOException
	 * @throws XQEException
	 */
	private static ResponseAdapter executeRequestInSequence(RequestAdapter requestAdapter, RequestEnvironment reqEnv,
			boolean isSessionContextManagedByUser)
			throws IOException, XQEException {
		// Serialization applies only when all three conditions hold. Other requests in the same
		// session may run concurrently with serialized ones, because only serialized requests lock
		// the session.
		boolean sequentializeRequest =
			isSessionContextManagedByUser
			&& requestAdapter.requiresMultiRequestContext()
			&& requestAdapter.sequentializeRequestsInSession();
		
		ResponseAdapter responseAdapter;
		// Serialize the requests within the same session context.
		if (sequentializeRequest)
		{
			// The lock is the session context object itself, so any other code synchronizing on it
			// also blocks these requests.
			SessionContext sessionContext = reqEnv.getExecutionEnvironment().getMultiRequestContext().getSessionContext();
			synchronized (sessionContext)
			{
			 	responseAdapter = requestAdapter.executeRequest(reqEnv);
			}
		}
		else
		{
			responseAdapter = requestAdapter.executeRequest(reqEnv);
		}
		return responseAdapter;
	}
	
	
	/**
	 * From the request type extracted from the body of the BIBUS request get the valid adapter for handling the incoming request.
	 * 
	 * @param requestType takes the reqest type being used for the dispatching
	 * @return returns a RequestAdapter 
	 * @throws XQERuntimeException if we fail to handle this request
	 */
	private RequestAdapter getRequestAdapter(String requestType ) throws XQERuntimeException
	{
		// Lookup is by the exact element name of the request. Unknown types fail with an
		// internal-error fault instead of a null adapter.
		RequestAdapter requestAdapter = (RequestAdapter) requestTypeLookup.get( requestType );
		if( null == requestAdapter )
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"No adapter for " + requestType );
		}
		return requestAdapter;
	}


	/**
	 * <p>Retrieves the V5 request QueryService-specific session context
	 * <code>&lt;queryServiceSessionContext&gt;</code> element.
	 *  
	 * @param requestEnvelope the BIBusEnvelope that was passed in, it should at this point
	 *                        be loadeed
	 * @return returns queryServiceSessionContext element or null if it has not been passed in
	 */
	private static Element extractQueryServiceSessionContextElement(BIBusEnvelope requestEnvelope)
	{
		Element queryServiceSessionContextElement;
		
		Element bodyElement = requestEnvelope.getBody();
		if (null != bodyElement)
			queryServiceSessionContextElement = requestEnvelope.getBody().element(QUERY_SERVICE_SESSION_CONTEXT);
		else
			queryServiceSessionContextElement = null;
		return queryServiceSessionContextElement;	
	}	
	
	
	/**
	 * In the queryServiceSessionContextElement pulls out the id String and returns it back. 
	 * 
	 * @param queryServiceSessionContextElement the Element that contains the <queryServiceSessionContext> element
	 * @return returns the String found in the id
	 */
	private static String extractIDAttribute(Element queryServiceSessionContextElement)
	{
		String sessionContextID;
		if (null != queryServiceSessionContextElement)
		{
			// A present element must carry a non-empty id. A missing or empty id fails the request
			// rather than falling back to a stateless one.
			sessionContextID = queryServiceSessionContextElement.attributeValue(ID);
			if (null == sessionContextID)
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "null == sessionContextID");
			
			if (0 == sessionContextID.length())
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "0 == sessionContextID.length()");
		}
		else
		{
			sessionContextID = null;	
		}		
		return sessionContextID;
	}
	
    
	/**
	 * Check the create flag in the queryServiceSessionContextElement to see if we need to create this session. 
	 * 
	 * @param queryServiceSessionContextElement the Element that contains <queryServiceSessionContext> element
	 * @return if we need to create a new request session context
	 */
	private static boolean extractCreateAttribute(Element queryServiceSessionContextElement)
	{
		boolean createAttribute;
		if (null != queryServiceSessionContextElement)
		{
			String createAttributeString = queryServiceSessionContextElement.attributeValue(CREATE);
			if (null != createAttributeString)
			{	
				// An empty create value is rejected. Any value other than exactly "true",
				// including "TRUE", means false.
				if (0 == createAttributeString.length())
				{	
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"0 == createAttributeString.length()");
				}
				createAttribute = createAttributeString.equals("true");
			}
			else
			{
				// The queryServiceSessionContext element has no "create" attribute? 
				createAttribute = false;					
			}
		}
		else
		{
			// There is no queryServiceSessionContext element.
			createAttribute = false;
		}
		return createAttribute;
	}
	
	
	/**
	 * Insert the QueryService session context ID into the body of the outgoing envelope so that subsequent
	 * requests can refer to the same session context.
	 * 
	 * @param responseEnvelope the SOAPEnvelope that holds the response to be sent back
	 * @param queryServiceSessionContextID the session context ID to insert
	 */
	private static void insertSessionContextID(SOAPEnvelope responseEnvelope, String queryServiceSessionContextID)
	{
		if (null != responseEnvelope)
		{
			Element bodyElement = responseEnvelope.getBody();
			if (null != bodyElement)
			{
				Element sessionContextElement = bodyElement.addElement(QUERY_SERVICE_SESSION_CONTEXT);
				sessionContextElement.addAttribute(ID, queryServiceSessionContextID);
			}
		}
	}
	
	
	/**
	 * Determine the log level of a Throwable; ERROR unless the exception carries its own level.
	 */
	private static LogLevel getExceptionLogLevel(Throwable throwable)
	{
		LogLevel logLevel = LogLevel.ERROR;
		if (throwable instanceof XQEException)
			logLevel = ((XQEException)throwable).getLogLevel();
		else if (throwable instanceof XQERuntimeException)
			logLevel = ((XQERuntimeException)throwable).getLogLevel();			
		return logLevel;
	}	


	/**
	 * Builds a SOAPFaultResponseAdapter from a Throwable instance.
	 * 
	 * @param throwable the Throwable to handle
	 * @param canReceiveDetailedErrors whether detailed error information may be returned to the client
	 * 
	 * @return the SOAPFaultResponseAdapter
	 */
	private SOAPFaultResponseAdapter logThrowableAndBuildSOAPFault(Throwable throwable, boolean canReceiveDetailedErrors)
	{
		// log the error if its log level is enabled
		if (mErrorLogger.isOn(V5QueryHandler.getExceptionLogLevel(throwable)))
				mErrorLogger.log("Caught error in V5QueryHandler: ", throwable);

		// Only ISOAPFault instances can provide a Fault, so anything else is wrapped as an
		// unexpected exception before the cast below.
		if( !(throwable instanceof ISOAPFault))
		{
			// wrap the throwable since we don't know what it is
			throwable = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, throwable);
		}

		// if it's an internal exception and the client may not receive detailed errors
		// then scrub the message sent back to the client.
		if (!canReceiveDetailedErrors && XQEMessages.isInternalException((Throwable) throwable))
			throwable = new XQERuntimeException(XQEMessageKeys.GEN_InternalException);				

		Fault fault = ((ISOAPFault) throwable).getFault();
		return new SOAPFaultResponseAdapter( fault, canReceiveDetailedErrors); 
	}


	/**
	 * Creating the RequestEnvironment which holds all of the stuff for this request.  Note that we can either be stateful or stateless
	 * depending on whether a session context is given.
	 * 
	 * @param requestEnvelope holds the SOAP request envelop
	 * @param sessionContext holds the stateful information around this execution
	 * @param requestType takes the reqest type being used for the dispatching
	 * @return RequestEnvironment create a new instance and returns it
	 */
	private static RequestEnvironment createRequestEnvironment(BIBusEnvelope requestEnvelope, SessionContext sessionContext, String requestType)
	{
		Element requestBody = requestEnvelope.getBody();
		Element commandElement = RequestEnvironment.getCommandElement(requestBody);
		RequestEnvironment reqEnv;
		if (sessionContext != null)
		{
			reqEnv = new RequestEnvironment(requestEnvelope, sessionContext.getCancelableRequestRegistry());
			reqEnv.setSessionContextID(sessionContext.getSessionContextID());
		}
		else
		{
			reqEnv = new RequestEnvironment(requestEnvelope);
		}
		reqEnv.setOperationName(requestType);
		
		// ----------------------------------------------------------------------------------
		// Configure the QueryEngine's per-request resources.
		// ----------------------------------------------------------------------------------
		QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
				
				
		// ----------------------------------------------------------------------------------
		// Extract the parameters from the encapsulated report in the command element.
		// ----------------------------------------------------------------------------------
		reqEnv.extractParametersFromCommand(requestEnvelope, commandElement);
				
		if (sessionContext != null)
		{
			// ----------------------------------------------------------------------------------
			// Store the request ID of this request in the session context.
			//-----------------------------------------------------------------------------------
			sessionContext.setRequestID(reqEnv.getRequestID());
		}
		// ----------------------------------------------------------------------------------
		// Keep a detached copy of the info element of the request.
		// ----------------------------------------------------------------------------------
		Element info = requestEnvelope.getBody().element("info");
		if (info!=null)
		{
			// The info element is cloned and detached, so the request environment keeps it
			// independent of later changes to the request body, such as header moves.
			info = (Element)info.clone();
			info.detach();
			reqEnv.setInfo(info);
		}
		
		return reqEnv;
	}

	
	/**
	 * Set the locale in the fault so it will localized correctly.
	 */
	private static void setupFaultLocale(Fault aFault, Locale aLocale)
	{
		// A new message context carrying only the locale is attached, so the fault message is
		// localized for the product locale.
		MessageContext messageContext = new MessageContextImpl();
		messageContext.setProperty( "locale", aLocale );
		aFault.setMessageContext(messageContext);
   	}

    /**
     * This is static state set through an instance method. All instances share it, and it stays
     * null until setServerURL is called.
     */
    private static String serverURL = null;
	/**
	 * Set the server URL.
	 * 
	 * @param url 
	 */
	public void setServerURL( String url )
	{
		serverURL = url;
	}

	/**
	 * Get the server URL.
	 * 
	 * @return String -- server URL.
	 */
	public static String getServerURL( )
	{
		return serverURL;
	}

	/**
	 * Log basic information around the V5 request.
	 * @param reqEnv reqEnv caputure the environment around this specific request
	 * @param requestType hold the requestType string information
	 */
	private void logV5Request(RequestEnvironment reqEnv, String requestType)
	{
		// The message is built only if either logger is on for INFO. The request recorder below is
		// notified unconditionally.
		if (ipfAuditLogger.isOn(LogLevel.INFO) || mV5RequestLogger.isOn(LogLevel.INFO))
		{
			String reportName = reqEnv.getReportName();			
			StringBuilder buffer = new StringBuilder("Started executing ");
			buffer.append('"');
			buffer.append(requestType);
			buffer.append(STR_REQUEST);
			buffer.append(STR_FOR_REPORT);
			buffer.append(reportName);
			buffer.append(STR_DOT);
			String data = buffer.toString();						
			ipfAuditLogger.log(LogLevel.INFO, OperationEnum.REQUEST, XQEMessageKeys.ADT_ReceivedRequest, requestType, reportName );
			mV5RequestLogger.log(LogLevel.INFO, OperationEnum.START, data);
	
			if (ipfAuditLogger.isOn(LogLevel.TRACE) || mV5RequestLogger.isOn(LogLevel.TRACE))
			{
				String request = null;
				// Any failure while serializing the envelope only suppresses the trace output; it
				// never fails the request.
				try {
					request = reqEnv.getRequestEnvelope().getAsString();
				} catch (Throwable t) {
				}
				if (request != null){
					ipfAuditLogger.log(LogLevel.TRACE,OperationEnum.REQUEST, request);
					mV5RequestLogger.log(LogLevel.TRACE,request);
				}
			}
		}
		
		//Recorder 
		QueryEngine.getInstance().getRequestRecorder().startRequest(requestType, reqEnv.getRequestID(), reqEnv.getRequestEnvelope() );
	}	

	
	
	/**
	 * Log basic information around the V5 response once it is known what the response was.  Also the trace dump out of the response if applicable.
	 * 
	 * @param reqEnv reqEnv caputure the environment around this specific request
	 * @param requestType hold the requestType string information
	 */
	private ResponseAdapter logV5Response(RequestEnvironment reqEnv, String requestType, ResponseAdapter responseAdapter, Throwable faultException) 
	{
		StringBuilder buffer = new StringBuilder();
		boolean isFault = responseAdapter instanceof SOAPFaultResponseAdapter;
		if( isFault )
		{
			SOAPFaultResponseAdapter adapter = (SOAPFaultResponseAdapter)responseAdapter;
			if (ipfAuditLogger.isOn(LogLevel.INFO))
			{
				String reportName = reqEnv.getReportName();
				String message = adapter.getLocalizedMessage(XQEMessages.getCurrProductLocale());
				ipfAuditLogger.log(LogLevel.INFO, OperationEnum.RESPONSE, XQEMessageKeys.ADT_ReturnSOAPFault, message, requestType, reportName);
			}			
			 
			// A fault with no exception is logged at ERROR. Otherwise the exception's own level
			// decides whether the fault is logged.
			LogLevel exceptionFaultLogLevel = LogLevel.ERROR;
			if (null != faultException)
			{
				exceptionFaultLogLevel = getExceptionLogLevel( faultException );
			}
			
			if (mV5ResponseLogger.isOn(exceptionFaultLogLevel))
			{
				buffer.append("V5QueryHandler returning SOAP Fault for request type ");
				buffer.append('\"').append(requestType).append('\"');
				if (mV5ResponseLogger.isOn(LogLevel.INFO))
				{
					mV5ResponseLogger.log(LogLevel.ERROR, OperationEnum.END, buffer.toString());
				}
				else
				{
					mV5ResponseLogger.log(LogLevel.ERROR, buffer.toString());
				}
				if (null != responseAdapter.getSOAPResponse())
					mV5ResponseLogger.log(LogLevel.ERROR, responseAdapter.getSOAPResponse().toString()); 
			}
		}
		else
		{
			if (ipfAuditLogger.isOn(LogLevel.INFO))
			{
				String reportName = reqEnv.getReportName();
				ipfAuditLogger.log(LogLevel.INFO, OperationEnum.RESPONSE, XQEMessageKeys.ADT_ReturnResponse, requestType, reportName);
			}

			if (mV5ResponseLogger.isOn(LogLevel.INFO))
			{								
				buffer.append("V5QueryHandler returning normally for request type ");
				buffer.append('\"').append(requestType).append('\"');
				mV5ResponseLogger.log(LogLevel.INFO, OperationEnum.END, buffer.toString());
			}

			if (mV5ResponseLogger.isOn(LogLevel.TRACE) && null != responseAdapter.getSOAPResponse())
			{
				mV5ResponseLogger.log(LogLevel.TRACE,responseAdapter.getSOAPResponse().toString()); 
			}
		}
		// The value returned by the recorder is what the caller receives, so the recorder may
		// substitute the response.
		return QueryEngine.getInstance().getRequestRecorder().endRequest( responseAdapter, isFault );
	}

	
	/**
	 * Register the various request adapters or handlers that execute for each given request type and form and unmodifiable collection for the
	 * dispatcher to look up the right handlers for the incoming request to hand it off.
	 *
	 */
	protected void setupAdapters(QueryEngine engine) 
	{		
		// Each adapter is keyed by its own operation name. A duplicate name would silently replace
		// the earlier adapter.
		Map<String,RequestAdapter> tempMap = new HashMap<String,RequestAdapter>();
		RequestAdapter adapter = null;
        
		//registers the incoming request types and links to the specific execution adapters
		adapter = new ExecuteRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );
           
		//registers the incoming request types and links to the specific execution adapters
		adapter = new ValidateRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );
		
		//registers the incoming request types and links to the specific execution adapters
		adapter = new CancelRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );        

		//registers the incoming request types and links to the specific execution adapters
		adapter = new TestDataSourceConnectionRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );

		//registers the incoming request types and links to the specific execution adapters
		adapter = new GetPartialDatasetRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );        

		//registers the incoming request types and links to the specific execution adapters
		adapter = new ReleaseDatasetRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );        

		//registers the incoming request types and links to the specific execution adapters
		adapter = new GetDetailQueriesRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );        

		//registers the incoming request types and links to the specific execution adapters
		adapter = new ExecuteDetailQueryRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );  
           
		//registers the incoming request types and links to the specific execution adapters
		adapter = new GetParametersRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );

		//registers the incoming request types and links to the specific execution adapters
		adapter = new ExecuteMetadataRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );
                  
		//registers the incoming request types and links to the specific execution adapters
		adapter = new DescribeDataSourceQueryRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter ); 
               
		adapter = new UpdateRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );
	
 		adapter = new ConfigureRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );
      
		adapter = new GetServerRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );

		//registers the incoming request types and links to the specific execution adapters
		adapter = new ReleaseSessionRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );

		//registers the incoming request types and links to the specific execution adapters
		adapter = new ShutDownRequestAdapter();
        adapter.setEngine( engine );
        adapter.init();
        tempMap.put( adapter.getOperationName(), adapter );
                       
       
		//resets the local registry to be an unmodifyable collection for the multi-threaded lookups through the dispatcher
		requestTypeLookup = Collections.unmodifiableMap( tempMap );
	}

	
	/**
	 * Sanity-checks that a camPassport was specified in the request envelope.
	 * 
	 * @param requestEnvelope the request envelope to check
	 */
	protected static void sanityCheckForCAMPassport(BIBusEnvelope requestEnvelope) throws XQERuntimeException 
	{
		if (null == requestEnvelope.getPassportID())
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "The CAM passport is not specified");	
	}

	

	/**
	 * Release any resources that this handler owns; this method should be called
	 * only when this instance is no longer to be used as the handler is a singleton
	 */
	public void release()
	{
		// The lock is on the Class object, the same monitor that the static synchronized
		// getInstance uses. A release and a lazy creation therefore cannot interleave.
		synchronized( getClass() )
		{
			if( instance != null )
			{
				XQEService.terminate();
				// After release, the next getInstance builds a fresh handler, which re-runs
				// service initialization.
				instance = null;
			}
		}
	}

	/**
	 * Register a callback for shutting down after we are done with the service executes.
	 * @param listener IShutdownListener 
	 */
	public void registerShutdownListener( IShutdownListener listener )
	{
		mShutdownListener = listener;
	}
	
	/**
	 * @param envelope  the Envelope to inspect.
	 * @return true iff the user capabilities cache contains a "canReceiveDetailedErrors" item.
	 */
	private boolean canReceiveDetailedErrors(BIBusEnvelope envelope)
	{
		Element capCache = envelope.getOptionalUserCapabilitiesCache();
		if( capCache != null )
		{
			@SuppressWarnings("unchecked")
			List<Element> items = CollectionCast.uncheckedCast(capCache.selectNodes(".//item"));
			for (Element elt: items)
			{
				if (elt.getText().equals("canReceiveDetailedErrors"))
					return true;
			}
		}
		
		return false;
	}
}

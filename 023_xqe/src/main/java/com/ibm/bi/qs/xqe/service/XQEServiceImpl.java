package com.ibm.bi.qs.xqe.service;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieImpl;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;
import com.norbevia.xqebifw.cubingservices.V5QueryHandler;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.util.DAASUtils;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.predict.KeyDriverExecutor;
import com.ibm.bi.qs.xqe.predict.PredictExploreExecutor;
import com.ibm.bi.qs.xqe.request.RequestManager;
import com.ibm.bi.qs.xqe.request.RequestStatus;
import com.ibm.bi.qs.xqe.request.WorkloadManager;
import com.ibm.bi.qs.xqe.v5.BaseExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton. Creation and initialization go through SingletonHelper, which calls
 * initialize(), and release calls terminate().
 */
public final class XQEServiceImpl
{
   private static final Logger LOGGER = LoggerFactory.getLogger(XQEServiceImpl.class);

   /**
    * The helper's hooks tie the singleton lifecycle to initialize() and terminate(), so request
    * management starts with the instance and stops when the instance is released.
    */
   private static final SingletonHelper<XQEServiceImpl> SINGLETON_HELPER = 
            new SingletonHelper<XQEServiceImpl>() {
         
         @Override
         protected XQEServiceImpl newInstance()
         {
            return new XQEServiceImpl();
         }
         
         @Override
         protected void initializeImpl(XQEServiceImpl theInstance)
         {
            theInstance.initialize();
         }
         
         @Override
         protected void releaseImpl(XQEServiceImpl theInstance)
         {
            theInstance.terminate();
         }
      };
   
   /**
    * Default timeout value for REST API requests, in seconds.
    */
   private static final int DEFAULT_REST_TIMEOUT = 290;
   /**
    * Predict requests share the general default of 290 seconds unless
    * queryExecution.RESTDefaultPredictTimeout overrides it.
    */
   private static final int DEFAULT_REST_PREDICT_TIMEOUT = DEFAULT_REST_TIMEOUT;

   /**
    * Maximum timeout value for REST API requests, in seconds,
    * used when the configuration item is not specified.
    */
   private static final int DEFAULT_REST_MAX_TIMEOUT = 299;

   /**
    * Upper bound for the configured maximum timeout value, in seconds.
    */
   private static final int MAXIMUM_TIMEOUT_ALLOWED = 299;

   private V5QueryHandler v5QueryHandler;
   /**
    * Volatile because the static request hooks read this without locking. Only
    * startRequestManagement sets it to non-null, under the instance lock.
    */
   private volatile RequestManager requestManager;
   private volatile WorkloadManager workloadManager;
   private ScheduledExecutorService scheduler;
   
   public static XQEServiceImpl getInstance()
   {
      return SINGLETON_HELPER.getInstance();
   }
   
   /**
    * getInstance(true) is the variant the static request hooks use. They treat a null result as
    * "service not running" and do nothing.
    */
   public static XQEServiceImpl getInstanceNoInit()
   {
      return SINGLETON_HELPER.getInstance(true);
   }
   
   public static void releaseInstance()
   {
      SINGLETON_HELPER.releaseInstance();
   }
   
   /**
    * These timeouts are atomics so request threads can read them while refreshTimeoutConfiguration
    * replaces them without a lock. Each value is at least 1 and no larger than maxTimeout.
    */
   private AtomicInteger defaultTimeout = new AtomicInteger();         // in seconds
   private AtomicInteger defaultPredictTimeout = new AtomicInteger();  // in seconds
   private AtomicInteger maxTimeout = new AtomicInteger();            // in seconds

   /**
    * The period of time between attempts to refresh timeout configuration.
    */
   private final Duration configUpdatePeriod = Duration.ofSeconds(10);
   /**
    * Null until the first refresh. While it is null, the next refresh is never throttled.
    */
   private volatile Instant lastConfigurationUpdate;
   
   private XQEServiceImpl()
   {}

   private void initialize()
   {
      if (QueryServiceLogger.isInfoEnabled(this))
      {
         QueryServiceLogger.info(this,"Initializing XQE XQEServiceImpl::initialize()");
      }
      
      // Get V5QueryHandler reference
      v5QueryHandler = V5QueryHandler.getInstance();
      
      // Enable request management if required
      startRequestManagementIfRequired();
      
      if (QueryServiceLogger.isInfoEnabled(this))
      {
         QueryServiceLogger.info(this,"Done initializing XQE.");
      }
   }

   /**
    * Unsynchronized fast path. The null check is repeated inside the synchronized
    * startRequestManagement, so concurrent callers create only one RequestManager.
    */
   private void startRequestManagementIfRequired()
   {
      // Check for request timeout enablement
      if (requestManager != null) return;
      XQEConfiguration configuration = XQEConfigurationManager.getInstance()
               .getConfiguration(ServiceEnumeration.XQE);
      // If the XQE configuration bean is not available then enable request
      // management.
      boolean enableRequestManagement = (configuration == null)
               // Default to true, if not set in the configuration.
               ||configuration.getBooleanProperty("queryExecution.RESTTimeout[@enabled]", true);
      boolean enableWorkloadManagement = (configuration == null)
               // Default to false, if not set in the configuration.
               ||configuration.getBooleanProperty("queryExecution.RESTWorkloadManagement[@enabled]", false);
      // Workload management needs a RequestManager, so enabling either feature creates one.
      // WorkloadManager.executeRequest looks up request status through it.
      if (enableRequestManagement || enableWorkloadManagement)
      {
         startRequestManagement(enableWorkloadManagement);
      }
   }

   /**
    * Second null check under the lock. Without it, two threads passing the unsynchronized check
    * would each build a RequestManager.
    */
   private synchronized void startRequestManagement(boolean enableWorkloadManagement)
   {
      if (requestManager != null) return;
      this.requestManager = new RequestManager(this);

      // Create the scheduler
      setupScheduler();

      // Load timeout configuration
      refreshTimeoutConfiguration();
      // Start the workload manager, if required
      if (enableWorkloadManagement)
      {
         workloadManager = new WorkloadManager(this);
         workloadManager.start();
      }
   }
   
   public int getDefaultTimeout()
   {
      return defaultTimeout.get();
   }

   /**
    * Boxed return type. The stored value is never null, so callers can unbox it without risk.
    */
   public Integer getDefaultPredictTimeout()
   {
      return defaultPredictTimeout.get();
   }

   public Integer getMaxTimeout()
   {
      return maxTimeout.get();
   }

   private void setupScheduler()
   {
      if (scheduler == null)
      {
         // Two daemon threads, so pending scheduled work never keeps the JVM alive after shutdown.
         scheduler = Executors.newScheduledThreadPool(2, (r)->{
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("XQEServiceImpl.Scheduler-" + t.getId());
            return t;
         });
      }
   }

   /**
    * Releases the V5 handler first, then cancels outstanding requests and stops workload
    * management.
    */
   public void terminate()
   {
      if (v5QueryHandler != null)
      {
         v5QueryHandler.release();
      }
      
      if (requestManager != null)
      {
         stopRequestManagement();
      }
   }

   private void stopRequestManagement()
   {
      // The finally block clears requestManager even if cancelling throws. A later
      // startRequestManagementIfRequired can then create a fresh manager.
      try // try / finally
      {
         try
         {
            requestManager.cancelAllRequests();
         }
         catch (Exception ex)
         {
            LOGGER.error("Unexpected error while cancelling all active requests", ex);
         }
      }
      finally
      {
         requestManager = null;
      }
      // The workload manager is stopped after requests are cancelled. Its reference is cleared
      // even when stop fails.
      if (null != workloadManager)
      {
         try
         {
            workloadManager.stop();
         }
         catch (Exception ex)
         {
            LOGGER.error("Unexpected error while stopping workload manager", ex);
         }
         finally
         {
            workloadManager = null;
         }
      }
   }
   
   /**
    * Must be paired with finishRequestPlanning on the same ExecutionEnvironment. The reference
    * count taken here is released only there.
    */
   public static ExecutionEnvironmentContext startRequestPlanning(String requestType,
            RequestEnvironment reqEnv, ExecutionEnvironment execEnv)
   {
      MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();

      ExecutionEnvironmentContext executionEnvironmentContext = 
         ExecutionEnvironmentContext.enter(execEnv);
      multiRequestContext.incrementRefCount();

      return executionEnvironmentContext;
   }

   public static void finishRequestPlanning(RequestEnvironment reqEnv,
            ExecutionEnvironment execEnv, ExecutionEnvironmentContext executionEnvironmentContext, Throwable error) {
      // Reverses startRequestPlanning in the opposite order: the reference count is dropped, then
      // the context entered there is exited.
      MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
      multiRequestContext.decrementRefCount();

      executionEnvironmentContext.exit();
   }
   
   /**
    * Called for every REST request. If the singleton is not initialized, nothing is tracked and no
    * timeout applies.
    */
   public static void startRequestExecution(String requestType, RequestEnvironment requestEnvironment, Integer timeoutSeconds)
   {
      XQEServiceImpl xqeServiceImpl = getInstanceNoInit();
      if (xqeServiceImpl == null)
      {
         return;
      }
 
      // With no manager yet, the configuration is rechecked, so enabling timeouts at runtime takes
      // effect on a later request. Otherwise only the timeout values are refreshed, at most once
      // every ten seconds.
      if (xqeServiceImpl.requestManager == null)
      {
         // Check if we can enable request management based on updated configuration.
         xqeServiceImpl.startRequestManagementIfRequired();
      }
      else
      {
         // Load timeout configuration.
         xqeServiceImpl.refreshTimeoutConfiguration();
      }

      if (xqeServiceImpl.requestManager != null)
      {
         RequestStatus request = xqeServiceImpl.requestManager
                  .createRequest(requestType, requestEnvironment);

         // Determine request timeout.
         int requestTimeout;
         // No timeout from the caller means the per-type default. A larger value is capped, so
         // with maxTimeout 299 a request for 600 runs with 299.
         if (timeoutSeconds == null)
         {
            requestTimeout = xqeServiceImpl.getDefaultRequestTimeout(requestType);
         }
         else if (timeoutSeconds > xqeServiceImpl.getMaxTimeout())
         {
            requestTimeout = xqeServiceImpl.getMaxTimeout();
         }
         else
         {
            requestTimeout = (int)timeoutSeconds;
         }

         xqeServiceImpl.requestManager.startRequest(request, requestTimeout);
      }
   }

   /**
    * With workload management active, execution goes through WorkloadManager using the status
    * created in startRequestExecution. Without it, the executor runs directly on the calling
    * thread.
    */
   public static Object executeRequest(BaseExecutor baseExecutor, RequestEnvironment requestEnvironment) throws Exception
   {
      XQEServiceImpl xqeServiceImpl = getInstanceNoInit();
      if (xqeServiceImpl != null && xqeServiceImpl.workloadManager != null)
      {
         String requestId = requestEnvironment.getRequestID();
         RequestStatus requestStatus = xqeServiceImpl.requestManager.getRequestStatusByRequestId(requestId);
         // A missing status means startRequestExecution was not called for this request ID before
         // execution.
         if (requestStatus == null)
         {
            throw new IllegalStateException("No request status found for requestId: " + requestId);
         }
         return xqeServiceImpl.workloadManager.executeRequest(baseExecutor, requestStatus);
      }

      return baseExecutor.executeImpl();
   }

   /**
    * Ends request tracking. If request management was never enabled, this does nothing.
    */
   public static void finishRequestExecution(RequestEnvironment requestEnvironment, Throwable error)
   {
      String requestId = requestEnvironment.getRequestID();

      XQEServiceImpl xqeServiceImpl = getInstanceNoInit();
      if (xqeServiceImpl == null)
      {
         return;
      }
      
      if (xqeServiceImpl.requestManager != null)
      {
         xqeServiceImpl.requestManager.finishRequest(requestId, error);
      }
   }
   
   public ScheduledExecutorService getScheduler()
   {
      return scheduler;
   }
   
   /**
    * For DAAS operations, there's no CAM environment and no need for a BI BUS envelope.
    * First create an empty BI BUS envelope, then remove the BI BUS header from it.
    * Create and configure an empty BI BUS header for use by the query engine.
    * 
    * @param httpServletRequest HTTP servlet request passed to REST API endpoint
    * @return the newly created query environment helper.  Not expected to be <code>null</code>.
    */
   public static QueryEnvironmentHelper createQueryEnvironmentsNoBIBus(HttpServletRequest httpServletRequest)
   {
      // The header is detached so it can be passed on as a standalone element, separate from the
      // envelope.
      BIBusEnvelope env = new BIBusEnvelope();
      Element biBusElement = env.getBIBusHeader();
      biBusElement.detach();
      
      return createQueryEnvironmentHelper(httpServletRequest, biBusElement, null, null); // TODO: get locales for DaaS
   }
   
   /**
    * Create a BI BUS envelope and add the cam_passport and the other request cookies to it.
    * Without a cam_passport cookie, a logon request is sent to Content Manager instead.
    * Create a BI BUS header Element from the envelope and create and set up a query environment helper to return.
    * 
    * @param httpServletRequest HTTP servlet request passed to REST API endpoint
    * @param contentLocale the content locale
    * @param productLocale the product locale
    * 
    * @return the newly created query environment helper.  Not expected to be <code>null</code>.
    */
   public static  QueryEnvironmentHelper createQueryEnvironments(HttpServletRequest httpServletRequest, String contentLocale, String productLocale)
   {
      final Element datasetServiceBiBusElement;
      // In DAAS mode, cookies and Content Manager are never consulted, and locales are not passed
      // on.
      if (DAASUtils.isDAAS())
      {
         return createQueryEnvironmentsNoBIBus(httpServletRequest);
      }

      Cookie cookies[] = httpServletRequest.getCookies();
      String camPassport = null;
      if (cookies != null)
      {
         // If several cam_passport cookies are present, the last one wins.
         for (Cookie c : cookies)
         {
            if ("cam_passport".equals(c.getName()))
            {
               camPassport = c.getValue();
            }
         }
      }

      // With a passport, the header is built locally with no call to Content Manager.
      if (camPassport != null)
      {
         CAMCookie camCookie = CAMCookieImpl.createCookie(camPassport);
         BIBusEnvelope queryEnvelope = new BIBusEnvelope();
         Element biBusElement = queryEnvelope.getBIBusHeader();
         biBusElement.detach();

         Element camCookieXML;
         try
         {
            camCookieXML = camCookie.asXML();
         }
         catch (DocumentException e)
         {
            throw new XQERuntimeException(e);
         }
         queryEnvelope.setCAM(camCookieXML);
         // Every cookie with a non-null name and value is copied into the envelope, including
         // cam_passport itself.
         for (Cookie c : cookies)
         {
            if (null != c.getName() && null != c.getValue())
            {
               queryEnvelope.setCookie(c.getName(), c.getValue());
            }
         }

         Element queryBiBusHeader = queryEnvelope.getBIBusHeader();
         // The header is cloned after the CAM and cookie data were added, so the returned element
         // carries them and is independent of the envelope.
         datasetServiceBiBusElement = (Element) ((Element) queryBiBusHeader.clone()).detach();
      }
      else
      {
         // Without a passport, an anonymous logon is sent to Content Manager and the header of its
         // response is reused.
         ContentManagerQueryCommand queryCommand = new CMQuery("/");

         try
         {
            // Send a logon request to Content Manager and reuse the header of its response
            BIBusEnvelope queryEnvelope = new BIBusEnvelope();
            queryEnvelope.setCAMaction("logon");

            Element queryBIBusHeader = queryEnvelope.getBIBusHeader();
            queryBIBusHeader.detach();
            queryCommand.setBIBusHeader(queryBIBusHeader);
            // Execute it
            queryCommand.execute();
            BIBusEnvelope responseEnvelope = queryCommand.getResponseEnvelope();
            // The response's request context becomes the conversation context ID, so the header
            // looks like one from a real BI BUS conversation.
            String simulatedBiBusConversationContextID = responseEnvelope.getRequestContext();
            responseEnvelope.setConversationContextID(simulatedBiBusConversationContextID);
            responseEnvelope.setConversationContextNodeID("DatasetService.createQueryEnvironments()FakeNodeId");
            responseEnvelope.setConversationContextProcessID(1234);
            // get the BI BUS header as an Element
            datasetServiceBiBusElement = responseEnvelope.getBIBusHeader();
            datasetServiceBiBusElement.detach();
         }
         catch (SoapFaultException sfe)
         {
            // SOAP faults keep the response envelope, so the fault details reach the caller.
            BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope();
            throw new XQESOAPFaultException(faultEnvelope, sfe);
         }
         catch (Exception ex)
         {
            throw new XQERuntimeException(ex);
         }
      }
      return createQueryEnvironmentHelper(httpServletRequest, datasetServiceBiBusElement, contentLocale, productLocale);
   }

   /**
    * Create a QueryEnvironmentHelper which contains environment information from httpServletRequest.
    * We need to set runLocale and productLocale explicitly.
    * 
    * @param httpServletRequest  HTTP servlet request passed to REST API endpoint
    * @param biBusHeaderElement the BI BUS header
    * @param contentLocale the content locale
    * @param productLocale the product locale
    * @return the newly created query environment helper
    */
   public static QueryEnvironmentHelper createQueryEnvironmentHelper(HttpServletRequest httpServletRequest, Element biBusHeaderElement, String contentLocale, String productLocale)
   {
      // Create a QueryEnvironmentHelper from the BI BUS header Element
      QueryEnvironmentHelper queryEnvironmentHelper = new QueryEnvironmentHelper();
      
      // We need to set runLocale and productLocale explicitly.
      queryEnvironmentHelper.setRunLocale(contentLocale);
      // Locales are set before setUpEnvironment. Null locales are passed through as given.
      queryEnvironmentHelper.setProductLocale(productLocale);

      queryEnvironmentHelper.setRequestHeader(biBusHeaderElement);
      // The request ID comes from the URL-decoded X-CA-Transaction header. It is null when the
      // header or the servlet request is absent.
      queryEnvironmentHelper.setRequestId(getCATransactionHeader(httpServletRequest));

      // Now invoke the method to set up required environments with this helper !
      queryEnvironmentHelper.setUpEnvironment(true);
      // The request environment exists only after setUpEnvironment, so the report name is set
      // afterwards.
      RequestEnvironment reqEnv = queryEnvironmentHelper.getRequestEnvironment();
      reqEnv.setReportName(getDashboardName(httpServletRequest));
      
      return queryEnvironmentHelper;
   }

   private static String getCATransactionHeader(HttpServletRequest httpServletRequest)
   {
      if (httpServletRequest == null)
      {
         return null;
      }
      String transactionHeader = httpServletRequest.getHeader("X-CA-Transaction");
      if (transactionHeader != null)
      {
         try
         {
            transactionHeader = URLDecoder.decode(transactionHeader, "UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            // shouldn't happen, UTF-8 is always supported
         }
      }
      return transactionHeader;
   }

   private static String getDashboardName(HttpServletRequest httpServletRequest)
   {
      if (httpServletRequest == null)
      {
         return null;
      }
      String dashboardName = null;
      String auditDashboardPath = httpServletRequest.getHeader("x-audit-searchPath");
      // A header whose value is the literal text "null", in any case, counts as absent.
      if (auditDashboardPath != null && !auditDashboardPath.equalsIgnoreCase("null"))
      {
         try
         {
            auditDashboardPath = URLDecoder.decode(auditDashboardPath, "UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            // shouldn't happen, UTF-8 is always supported
         }

         // Example: for "HEADER[@name='Sales Dashboard']/DASHBOARD", the start skips the seven
         // marker characters plus the opening quote. The end stops one character before the last
         // "]", which yields "Sales Dashboard". The last "[@name=" is used, so in nested paths the
         // innermost name wins.
         String nameMarker = "[@name=";
         int lastNameIdx = auditDashboardPath.lastIndexOf(nameMarker);
         if (lastNameIdx != -1)
         {
            // string in the form: "HEADER[@name='Sales Dashboard']/DASHBOARD"
            // extract the dashboard name, starting after the first quote, until the second quote
            dashboardName = auditDashboardPath.substring(lastNameIdx + nameMarker.length() + 1,
                     auditDashboardPath.lastIndexOf("]") - 1);
         }
         else
         {
            // A path without a name marker is used whole as the report name.
            dashboardName = auditDashboardPath; // general fallback
         }
      }
      return dashboardName;
   }

   /**
    * Predict explore and key driver requests use the predict timeout, all others the default timeout.
    */
   int getDefaultRequestTimeout(String requestType)
   {
      // Matching on request type: predict explore and key driver requests take the predict
      // default, and everything else takes the general default.
      if (requestType.equals(PredictExploreExecutor.REQUEST_TYPE)
               ||requestType.equals(KeyDriverExecutor.REQUEST_TYPE))
      {
         return getDefaultPredictTimeout();
      }
      else
      {
         return getDefaultTimeout();
      }
   }

   public RequestManager getRequestManager()
   {
      return requestManager;
   }


   /**
    * Query and set the default and maximum timeout configuration values.
    * Do not refresh the configuration values more often than the period specified
    * by the "configUpdatePeriod" field.
    */
   private void refreshTimeoutConfiguration()
   {
      // Throttled: calls within ten seconds of the last refresh return at once and keep the
      // current values.
      if (lastConfigurationUpdate != null)
      {
         Duration timeSinceLastUpdate = Duration.between(lastConfigurationUpdate, Instant.now());
         // Do not update the configuration information more often than the
         // update period specified in the "configUpdatePeriod" field.
         if (timeSinceLastUpdate.compareTo(configUpdatePeriod) < 0)
         {
            return;
         }
      }

      XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
               ServiceEnumeration.XQE);

      // Values below 1 fall back to the built-in default. Example: a configured 0 becomes 290.
      int newDefaultTimeout = configuration == null ? DEFAULT_REST_TIMEOUT
               : configuration.getIntegerProperty("queryExecution.RESTDefaultTimeout[@value]",
               DEFAULT_REST_TIMEOUT);
      // If we do not have a valid configured value for the default timeout, then
      // use the pre-built default value.
      if (newDefaultTimeout < 1)
      {
         newDefaultTimeout = DEFAULT_REST_TIMEOUT;
      }

      int newDefaultPredictTimeout = configuration == null ? DEFAULT_REST_PREDICT_TIMEOUT
               : configuration.getIntegerProperty("queryExecution.RESTDefaultPredictTimeout[@value]",
               DEFAULT_REST_PREDICT_TIMEOUT);
      // If we do not have a valid configured value for the default timeout, then
      // use the pre-built default value.
      if (newDefaultPredictTimeout < 1)
      {
         newDefaultPredictTimeout = DEFAULT_REST_PREDICT_TIMEOUT;
      }

      int newMaxTimeout = configuration == null ? DEFAULT_REST_MAX_TIMEOUT
               : configuration.getIntegerProperty("queryExecution.RESTMaxTimeout[@value]",
               DEFAULT_REST_MAX_TIMEOUT);
      // If we do not have a valid configured value for the maximum timeout, then
      // use the pre-built default value.
      if (newMaxTimeout < 1)
      {
         newMaxTimeout = DEFAULT_REST_MAX_TIMEOUT;
      }
      // The maximum is clamped to between 1 and 299. Example: a configured 500 becomes 299.
      if (newMaxTimeout > MAXIMUM_TIMEOUT_ALLOWED)
      {
         newMaxTimeout = MAXIMUM_TIMEOUT_ALLOWED;
      }

      // We cannot have a default timeout longer than the maximum timeout.
      if (newDefaultTimeout > newMaxTimeout)
      {
         newDefaultTimeout = newMaxTimeout;
      }
      if (newDefaultPredictTimeout > newMaxTimeout)
      {
         newDefaultPredictTimeout = newMaxTimeout;
      }
      // The three values are set one at a time, not atomically. A concurrent reader may briefly
      // see a mix of old and new values.
      defaultTimeout.set(newDefaultTimeout);
      defaultPredictTimeout.set(newDefaultPredictTimeout);
      maxTimeout.set(newMaxTimeout);
      lastConfigurationUpdate = Instant.now();
   }


   /**
    * Each call returns a new random UUID. No state is recorded for it.
    */
   public static String createQueryContext(ServletRequestContext servletRequestContext)
   {
      return UUID.randomUUID().toString();
   }

   public static void deleteQueryContext(String queryContextId, ServletRequestContext servletRequestContext)
   {
   }

   public static boolean cancelRequest(String queryContextId, String requestId, ServletRequestContext servletRequestContext)
   {
      return true;
   }

   /**
    * The result holds only the ID that was passed in, with no requests listed.
    */
   public static JSONObject getQueryContextRequests(String queryContextId, ServletRequestContext servletRequestContext) throws JSONException
   {
      JSONObject queryContextJson = new JSONObject();
      queryContextJson.put("queryContextId", queryContextId);
      return queryContextJson;
   }
}

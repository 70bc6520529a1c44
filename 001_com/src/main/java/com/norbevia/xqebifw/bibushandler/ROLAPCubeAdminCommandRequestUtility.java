package com.norbevia.xqebifw.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DateTimeProp;
import com.norbevia.developer.schemas.bibus._3.HistoryDetail;
import com.norbevia.developer.schemas.bibus._3.MonitorService_PortType;
import com.norbevia.developer.schemas.bibus._3.MonitorService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.SeverityEnum;
import com.norbevia.developer.schemas.bibus._3.SeverityEnumProp;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.dom4j.Element;

/**
 * IBM Norbevia ROLAP - Admin Command Service Utility interfaces.
 * 
 *
 */
public class ROLAPCubeAdminCommandRequestUtility {

	public static final String GET_CUBE_STATE = "getCubeState";
	
	public static final String GET_CUBE_METRICS = "getCubeMetrics";
	
	public static final String REFRESH_CUBE_DATA_CACHE = "refreshCubeDataCache";
	
	public static final String REFRESH_CUBE_MEMBER_CACHE = "refreshCubeMemberCache";

	public static final String REFRESH_CUBE_SECURITY = "refreshCubeSecurity";

	public static final String RESTART_CUBES = "restartCubes";

	public static final String START_CUBES = "startCubes";

	public static final String FORCE_START_CUBES = "forceStartCubes";

	public static final String STOP_CUBES = "stopCubes";

	public static final String FORCE_STOP_CUBES = "forceStopCubes";

	public static final String CLEAR_CUBE_WORKLOAD_LOG = "clearCubeWorkloadLog";

	public static final String PAUSE_CUBES = "pauseCubes";

	public static final String INCREMENTALLY_LOAD_CUBES = "incrementallyLoadCubes";

	private static final String DELIMITER = ", ";

	private static final int CM_STUB_TIMEOUT = 600000;

	private static final XQELogger INFO_LOGGER = ROLAPLog
			.getLogger("ROLAPCubes.Management");

	/**
	 * Static and replaceable through setAdaptor; every request goes through whichever adaptor is
	 * current.
	 */
	private static ROLAPCubeAdminCommandRequestUtlityAdaptor adaptorInst = new ROLAPCubeAdminCommandRequestUtlityAdaptor();

	/**
	 * Method executeRequest
	 * 
	 * @param commandName
	 *            - command name
	 * @param params
	 *            - command parameter(s)
	 */
	public static ResponseAdapter executeRequest(BIBusEnvelope requestEnvelope,
			String commandName, List<String> cubeNames, Object[] params)
			throws XQEException {

		return adaptorInst.executeRequest(commandName, cubeNames, params,
				requestEnvelope);

	}

	public static class ROLAPCubeAdminCommandRequestUtlityAdaptor {

		public SimpleResponseAdapter executeRequest(String commandName,
				List<String> cubeNames, Object[] params,
				BIBusEnvelope requestEnvelope) throws XQEException {

			// Any error while checking capabilities, including configuration or Content Manager
			// failures, is reported as a command failure rather than as missing capabilities.
			boolean hasCapabilities = false;
			try {
				hasCapabilities = hasRequiredCapabilities(requestEnvelope);
			} catch (Exception e) {
				INFO_LOGGER.log(LogLevel.ERROR, getLogMessagePrefix(
						commandName, cubeNames)
						+ "Error.", e);
				throw new XQEException(
						XQEMessageKeys.ROL_CubeAdminCommandFailed, commandName,
						cubeNames.toString());
			}
			
			if (hasCapabilities) {

				// Register a Web Service conversation for asynchronous requests.
				WaitRequestAdapter.registerConversation(requestEnvelope);

				IROLAPCommandResult cubeResult = executeCommand(commandName,
						cubeNames, params);

				BIBusEnvelope responseEnvelope = null;

 				// Only requests whose body has a run element get job history and a possible fault;
 				// other requests go straight to the standard response.
 				Element runElement = requestEnvelope.getBody().element("run");
				if(runElement!=null) {
					responseEnvelope = renderJobResult(requestEnvelope, runElement, cubeResult);
				}
				
				// if rendering not needed or did not work
				if(responseEnvelope == null) {
					ROLAPAsyncBIBusXMLHelper asyncBIBusXMLHelper = new ROLAPAsyncBIBusXMLHelper();
					responseEnvelope = asyncBIBusXMLHelper.createResponseEnvelope(
							requestEnvelope,
							commandName,
							cubeNames,
							cubeResult);
				}

				// The response is cached as well as returned, so a later wait on the same
				// conversation can retrieve it.
				WaitRequestAdapter.cacheResponse(requestEnvelope,
						responseEnvelope);

				logResponseBody(commandName, cubeNames, responseEnvelope);

				return new SimpleResponseAdapter(responseEnvelope,
						Collections.emptyList());

			} else {
				throw new XQEException(
						XQEMessageKeys.ROL_CubeAdminCommandCapabilitiesDoNotExist,
						commandName, cubeNames.toString(),
						"canUseDataSourcesTool, canUseServerAdministrationTool");
			}
		}

		/**
		 * Returns null when every cube succeeded, so the caller falls back to the standard async
		 * response; returns a fault envelope only when at least one cube failed. Casts to
		 * ROLAPCubeCommandResult, so the command result must be of that type whenever the body
		 * holds a run element.
		 */
		private BIBusEnvelope renderJobResult(BIBusEnvelope requestEnvelope, Element runElement, IROLAPCommandResult cubeResult) {
			ROLAPCubeCommandResult result = (ROLAPCubeCommandResult)cubeResult;
			String eventID = null;
			
			// collect event id from requestEnvelope
			Element options = runElement.element("options");
			if (options != null) {
				// Scans the run options for an asynchOptionStringArray named runContext; its
				// nested value elements carry the job event ID.
				for (Iterator iter = options.elementIterator(); iter.hasNext();) {
					Element item = (Element) iter.next();
					String type = item.attributeValue("type");
					if(type!=null && type.endsWith("asynchOptionStringArray")) {
						Element name = item.element("name");
						if(name != null) {
							if("runContext".equals(name.getText())) {
								Element value = item.element("value");
								if(value!=null){
									@SuppressWarnings("rawtypes")
									List values = value.elements("value");
									// get last event id
									for(Object val : values) {
										// Each value overwrites the previous one, so the last
										// value in document order becomes the event ID.
										eventID = ((Element)val).getText();
									}
								}
							}
						}
					}
				}
			}

			// build results array
			Map<String,ROLAPCubeCommandResult.ResultDetails> results = result.getResultMap();
			ArrayList<HistoryDetail> historyEntries = new ArrayList<HistoryDetail>();
			boolean jobFailed = false;
			// One history entry per cube in the result map; any single failure marks the whole job
			// failed.
			for(Map.Entry<String, ROLAPCubeCommandResult.ResultDetails> entry : results.entrySet()) {
				HistoryDetail history = new HistoryDetail();

				SeverityEnumProp sev = new SeverityEnumProp();
				if(entry.getValue().isSuccess()) {
					// information message
					sev.setValue(SeverityEnum.info);
				} else {
					// failed 
					sev.setValue(SeverityEnum.error);
					jobFailed=true;
				}
				history.setSeverity(sev);

				StringProp str= new StringProp();
				str.setValue(entry.getValue().getMessage());
				history.setDetail(str);

				DateTimeProp time = new DateTimeProp();
				// Each entry is stamped with the time it is built here, not the time the cube
				// command ran.
				time.setValue(Calendar.getInstance());
				history.setDetailTime(time);

				historyEntries.add(history);
			}

			// History is posted only when there is at least one entry and an event ID; without an
			// ID the entries are dropped and only an error is logged.
			if(!historyEntries.isEmpty()) {
				if(eventID==null) {
					INFO_LOGGER.log(LogLevel.ERROR, "Job event ID not found");
				} else {
					// post job history to the monitor service
					URL cmURL = null;
					try {

						cmURL = new URL(ROLAPCubeManager.getInstance().getInternalDispatcherURI());

						MonitorService_ServiceLocator monitorServiceLocator = new MonitorService_ServiceLocator();
						MonitorService_PortType monitorService = monitorServiceLocator.getmonitorService(cmURL);
						// The monitor call carries the caller's passport so the history is added
						// under the requesting user's session.
						setUpPassportHeader((Stub) monitorService, requestEnvelope);
						
						AsynchReply reply = monitorService.add(
								eventID,
								historyEntries.toArray(new HistoryDetail[0]),
								new ParameterValue[0],
								new Option[0]);
						
						AsynchReplyStatusEnum replyStatus = reply.getStatus();
						// Polls until the reply leaves the working states, with no timeout or
						// retry limit, so a reply that stays working keeps this thread here.
						while (replyStatus == AsynchReplyStatusEnum.working
								|| replyStatus == AsynchReplyStatusEnum.stillWorking)
						{
							reply = monitorService.wait(reply.getPrimaryRequest(),
									new ParameterValue[0], new Option[0]);
							replyStatus = reply.getStatus();
						}
					} catch (Exception e) {
						INFO_LOGGER.log(LogLevel.ERROR, "Error posting job history", e);
					}
				}
			}

			if(!jobFailed) {
				// everything worked, the default response will be ok
				return null;
			}
			
			// job failed - return a soap Fault
 			String message = XQEMessages.getMessage(XQEMessageKeys.ROL_AdminCommandFailed, XQEMessages.getCurrProductLocale());
			Fault fault = new Fault(message);
			fault.setDetailMessasge(message);
			return fault.generateEnvelope();
		}
		
		/**
		 * Check whether the user specified in the SOAP header has the
		 * capabilities necessary to run the IBM Norbevia ROLAP - Admin Command Service
		 * specified by the input parameters.
		 * 
		 * @param requestEnvelope
		 * @return <CODE>boolean</CODE> true if the user has capabilities.
		 * @throws MalformedURLException
		 *             If there was an error retrieving the internalDispatcher
		 *             URL from the configuration.
		 * @throws CCLConfigurationException
		 *             If there was an error retrieving the internalDispatcher
		 *             URL from the configuration.
		 * @throws ServiceException
		 *             If there was an error retrieving the ContentManager web
		 *             service.
		 * @throws RemoteException
		 *             If there was an error calling query() on the
		 *             ContentManager web service.
		 */
		public static boolean hasRequiredCapabilities(BIBusEnvelope requestEnvelope)
				throws MalformedURLException, CCLConfigurationException,
				ServiceException, RemoteException {

			// Check that the request has the required capabilities.
			BiBusHeader biBusHeader = requestEnvelope.getBiBusHeader();
			UserCapabilityCache userCapabilityCache = biBusHeader
					.getUserCapabilityCache();
			// The header cache is checked first so requests lacking both capabilities are refused
			// without a call to Content Manager. Passing this check is not enough; the capability
			// must also be confirmed by the query below.
			if (!userCapabilityCache.hasItem(
					"canUseDataSourcesTool")
					&& !userCapabilityCache.hasItem(
							"canUseServerAdministrationTool")) {
				return false;
			} else {
				// Query ContentManager to see if the request has the required
				// capabilities.
				UserCapabilityEnum[] capabilities = queryForUserCapabilities(getContentManagerService(requestEnvelope));
				// Either capability is sufficient; the first match ends the search.
				for (UserCapabilityEnum capEnum : capabilities) {
					if (capEnum.getValue().equals(
							"canUseDataSourcesTool")
						|| capEnum.getValue().equals(
								"canUseServerAdministrationTool")) {
						return true;
					}
				}
				return false;
			}
		}

		/**
		 * Get a handle to the ContentManager web service using the
		 * internalDispatcher URL retrieved from the configuration.
		 * 
		 * @return the handle to the ContentManager web service.
		 * @throws MalformedURLException
		 *             If there was an error retrieving the internalDispatcher
		 *             URL from the configuration.
		 * @throws CCLConfigurationException
		 *             If there was an error retrieving the internalDispatcher
		 *             URL from the configuration.
		 * @throws ServiceException
		 *             If there was an error retrieving the ContentManager web
		 *             service.
		 */
		private static ContentManagerService_PortType getContentManagerService(
				BIBusEnvelope requestEnvelope) throws MalformedURLException, CCLConfigurationException, ServiceException {

			// Get the url of internal dispatcher
			ContentManagerService_ServiceLocator serviceLocator = new ContentManagerService_ServiceLocator();
			URL dispUrl = new URL(CCLConfigurationFactory.getInstance().getValue(
							"internalDispatcher",
							false));

			// Get a stub to the webservice and set the timeout.
			ContentManagerService_PortType cmService = serviceLocator
					.getcontentManagerService(dispUrl);
			initializeCMStub((ContentManagerServiceStub) cmService, requestEnvelope);

			return cmService;
		}

		/**
		 * Query ContentManager to get a list of capabilities for the user based
		 * on the Session logon credential information.
		 * 
		 * @param cmService
		 *            A handle to the ContentManager web service.
		 * @return an array of UserCapabilityEnum objects from the
		 *         authenticated user.
		 * @throws RemoteException
		 */
		private static UserCapabilityEnum[] queryForUserCapabilities(
				ContentManagerService_PortType cmService)
				throws RemoteException {

			// Build the query
			SearchPathMultipleObject smo = new SearchPathMultipleObject("~~");
			PropEnum[] props = new PropEnum[] { PropEnum.defaultName,
					PropEnum.userCapabilities };
			QueryOptions options = new QueryOptions();

			// Query ContentManager to get the Session object
			BaseClass[] objs = cmService.query(smo, props, null, options);

			// Extract the Session object and get the userCapabilities property
			// value.
			Session sessionObj = (Session) objs[0];
			UserCapabilityEnumArrayProp capabilites = sessionObj
					.getUserCapabilities();
			return capabilites.getValue();
		}

		/**
		 * Set up the passport header for making requests to the bus
		 * 
		 * @param stub
		 *            The service to set the header for.
		 * @return The passport header.
		 */
		private static com.norbevia.developer.schemas.bibus._3.BiBusHeader setUpPassportHeader(
				Stub stub, BIBusEnvelope requestEnvelope) {

			// Get passport id from BIBusEnvelope
			String passport = requestEnvelope.getBiBusHeader().getCam().getCAMPassport().getId();

			// Initialize and populate the bibusheader as it's required
			com.norbevia.developer.schemas.bibus._3.BiBusHeader header = new com.norbevia.developer.schemas.bibus._3.BiBusHeader();
			CAM cam = new CAM();
			CAMPassport campassport = new CAMPassport();
			// An empty or null passport leaves the CAMPassport id unset, so the header is still
			// attached but carries no identity.
			if (passport != null && passport.length() > 0) {
				campassport.setId(passport);
			}
			cam.setCAMPassport(campassport);
			header.setCAM(cam);
			stub.setHeader(ROLAPCube.BI_BUS_HEADER_QNAME.getNamespaceURI(),
					ROLAPCube.BI_BUS_HEADER_QNAME.getLocalPart(), header);

			return header;
		}

		/**
		 * Initialize the ContentManager service stub.
		 * 
		 * @param stub
		 *            A handle to the ContentManager web service.
		 * @return BiBusHeader header.
		 */
		private static com.norbevia.developer.schemas.bibus._3.BiBusHeader initializeCMStub(
				ContentManagerServiceStub stub, BIBusEnvelope requestEnvelope) {
			
			com.norbevia.developer.schemas.bibus._3.BiBusHeader header = setUpPassportHeader(
					(Stub) stub, requestEnvelope);
			
			// Multi-ref encoding is turned off on the Content Manager stub before any call is
			// made.
			stub._setProperty("sendMultiRefs", Boolean.FALSE);
			((Stub) stub).setTimeout(CM_STUB_TIMEOUT);

			return header;
		}
	}

	/**
	 * Method executeCommand
	 * 
	 * @param commandName
	 *            - command name
	 * @param params
	 *            - command parameter(s)
	 */
	private static IROLAPCommandResult executeCommand(String commandName,
			List<String> cubeNames, Object[] params) {
		IROLAPCommandResult result = null;

		INFO_LOGGER.log(LogLevel.INFO, getLogMessagePrefix(commandName, cubeNames)
				+ "Command execution is starting.");

		try {
			// GET_CUBE_STATE and GET_CUBE_METRICS return their result directly; every other
			// command yields a task that is awaited below.
			if (commandName.equals(GET_CUBE_STATE)) {

				result = ROLAPCubeManager.getInstance().getCubeState(cubeNames);

			} else if (commandName.equals(GET_CUBE_METRICS)) {

				result = ROLAPCubeManager.getInstance().getCubeMetrics(
						cubeNames);

			} else {

				ROLAPCubeManager.AdminCommandManagerTask adminCommandManagerTask = null;
	
				if (commandName.equals(REFRESH_CUBE_DATA_CACHE)) {
	
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.refreshCubeDataCache(cubeNames);
	
				} else if (commandName.equals(REFRESH_CUBE_MEMBER_CACHE)) {
	
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.refreshCubeMemberCache(cubeNames);
	
				} else if (commandName.equals(REFRESH_CUBE_SECURITY)) {
	
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.refreshCubeSecurity(cubeNames);
	
				} else if (commandName.equals(RESTART_CUBES)) {
	
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.restartCubes(cubeNames);
	
				} else if (commandName.equals(START_CUBES)) {
	
					// Only a single non-null Boolean parameter selects the forced path; any other
					// params, including a Boolean.TRUE alongside extra entries, give the normal
					// start.
					boolean force = false;
					if (params != null && params.length == 1
							&& params[0] != null
							&& params[0].getClass() == Boolean.class) {
						force = ((Boolean) params[0]).booleanValue();
					}
					if (force) {
						// The forced start passes false as its second argument.
						adminCommandManagerTask = ROLAPCubeManager.getInstance()
								.forceStartCubes(cubeNames, false);
					} else {
						adminCommandManagerTask = ROLAPCubeManager.getInstance()
								.startCubes(cubeNames);
					}
	
				} else if (commandName.equals(STOP_CUBES)) {
	
					boolean force = false;
					if (params != null && params.length == 1
							&& params[0] != null
							&& params[0].getClass() == Boolean.class) {
						force = ((Boolean) params[0]).booleanValue();
					}
					if (force) {
						adminCommandManagerTask = ROLAPCubeManager.getInstance()
								.forceStopCubes(cubeNames);
					} else {
						adminCommandManagerTask = ROLAPCubeManager.getInstance()
								.stopCubes(cubeNames);
					}
	
				} else if (commandName.equals(PAUSE_CUBES)) {
	
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.pauseCubes(cubeNames);
	
				} else if (commandName.equals(INCREMENTALLY_LOAD_CUBES)) {
	
					String tid = null;
	
					// The single parameter, of any type, is passed on as a string; without exactly
					// one non-null parameter the value passed is null.
					if (params != null && params.length == 1
							&& params[0] != null) {
						tid = params[0].toString();
					}
					
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.incrementallyLoadCubes(cubeNames, tid);
					
				} else if (commandName.equals(CLEAR_CUBE_WORKLOAD_LOG)) {
	
					adminCommandManagerTask = ROLAPCubeManager.getInstance()
							.clearCubeWorkloadLog(cubeNames);
					
				}
	
				// An unrecognised command name leaves the task null, so the method returns a null
				// result instead of throwing.
				if (adminCommandManagerTask != null) {
					// Waits with no upper bound, logging a pending message each time adminWait
					// returns before the task is done.
					while (!adminCommandManagerTask.isDone()) {
						INFO_LOGGER
								.log(LogLevel.INFO, getLogMessagePrefix(commandName,
										cubeNames)
										+ "Command execution is pending.");
						ROLAPCubeManager.adminWait(Long.MAX_VALUE,
								adminCommandManagerTask);
					}
					result = adminCommandManagerTask.getResult();
				}
			}

		} catch (XQERuntimeException e) {

			INFO_LOGGER.log(LogLevel.ERROR, getLogMessagePrefix(commandName,
					cubeNames)
					+ "Command execution failed.", e);
			throw e;
		}

		INFO_LOGGER.log(LogLevel.INFO, getLogMessagePrefix(commandName,
				cubeNames)
				+ "Command execution finished.");

		return result;
	}

	/**
	 * Method toString
	 * 
	 * @param strings
	 * @return String with list of parameters separated with a comma
	 */
	private static String toString(List<String> strings) {

		// Joins the names with ", ", for example [a, b, c] becomes "a, b, c"; an empty list gives
		// "".
		Iterator<String> stringIterator = strings.iterator();
		StringBuilder stringBuffer = new StringBuilder();
		while (stringIterator.hasNext()) {
			stringBuffer.append(stringIterator.next());
			if (stringIterator.hasNext()) {
				stringBuffer.append(DELIMITER);
			}
		}

		return stringBuffer.toString();
	}

	private static String getLogMessagePrefix(String commandName,
			List<String> cubeNames) {
		// For example, command startCubes on cubes a and b gives the prefix "[startCubes(a, b)] ".
		return "[" + commandName + "(" + toString(cubeNames) + ")] ";
	}

	/**
	 * Log the request envelope body.
	 * 
	 * @param requestEnvelope
	 *            The requestEnvelope for this request from the requestInfo.
	 */
	public static void logRequestBody(BIBusEnvelope requestEnvelope) {
		// The body is serialised only when TRACE is on, so the XML conversion costs nothing at
		// lower levels; a serialisation IOException is ignored.
		if (INFO_LOGGER.isOn(LogLevel.TRACE)) {
			try {
				Element requestBody = requestEnvelope.getBody();
				INFO_LOGGER.log(LogLevel.TRACE,
						"Request envelope body: " + XMLUtils.toString(requestBody));
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Log the response envelope body.
	 * 
	 * @param responseEnvelope
	 *            The responseEnvelope for this request.
	 */
	private static void logResponseBody(String commandName,
			List<String> cubeNames, BIBusEnvelope responseEnvelope) {
		if (INFO_LOGGER.isOn(LogLevel.TRACE)) {
			try {
				Element responseBody = responseEnvelope.getBody();
				INFO_LOGGER.log(LogLevel.TRACE, getLogMessagePrefix(
						commandName, cubeNames) + "Response envelope body: "
						+ XMLUtils.toString(responseBody));
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Replace the adaptor used to execute requests.
	 * 
	 * @param adaptor
	 */
	public static void setAdaptor(
			ROLAPCubeAdminCommandRequestUtlityAdaptor adaptor) {
		// Replaces the shared static adaptor used by every later executeRequest call.
		adaptorInst = adaptor;
	}
}

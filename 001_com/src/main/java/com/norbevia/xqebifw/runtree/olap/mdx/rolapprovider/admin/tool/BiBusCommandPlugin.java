/*
 * Sends ROLAP cube administration commands to a remote query service over SOAP, acting as the
 * BiBus-mode command plugin of the admin test tool. The constructor records host, port, wait
 * threshold, capability edits and credentials. executeCommand then calls getQueryService to
 * prepare the stub, issues the request, polls wait until the reply stops working, and hands the
 * reply to processReply, which picks a result type from the details. getQueryService builds a
 * logon header on first use and otherwise reuses the biBusHeader from the latest response,
 * adjusting routing and capabilities before setting it on the stub. The stub and dispatcher URL
 * are created lazily and cached in fields, so later calls continue the same conversation.
 */
package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailMessages;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailROLAPDataSourceState;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.GenericOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.QueryServiceStub;
import com.norbevia.developer.schemas.bibus._3.QueryService_PortType;
import com.norbevia.developer.schemas.bibus._3.QueryService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.RoutingInfo;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityCache;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMetricResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeStateResult;
import com.norbevia.xqebifw.bibushandler.content.LogonCommand;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Holds conversation state across commands: the cached stub keeps the latest response header,
 * which the next getQueryService call reads back and resends.
 */
public class BiBusCommandPlugin implements ROLAPAdminTestTool.ICommandPlugin 
{
    
    // --------------------------------
    // -- BEGIN CONSTANTS DEFINITIONS --
    // --------------------------------
    
    private static final String COLON = ":";

    /**
     * Namespace of the biBusHeader element; the same QName is used both to set the request header
     * and to read the response header.
     */
    private static final String NAMESPACE_URI = "http://"+ "developer.norbevia.com/schemas/bibus/3/";
    private static final QName BI_BUS_HEADER_QNAME = new QName(NAMESPACE_URI, "biBusHeader");

    /**
     * Defaults apply when the constructor receives null for the host or -1 for the port or wait
     * threshold.
     */
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 9300;
    /**
     * Seconds, per the verbose message in executeCommand; sent as both the primary and secondary
     * wait threshold on every request and wait call.
     */
    private static final int DEFAULT_WAIT_THRESHOLD = 5;

    /**
     * When this value is in the remove list, every capability is dropped instead of matching
     * individual values.
     */
    public static final String ALL_CAPABILITIES = "all";
    
    /**
     * Wraps credentials[0] in double quotes before it is passed to LogonCommand.
     */
    private static final String QUOTE = "\"";
    
    // ------------------------------
    // -- END CONSTANTS DEFINITIONS --
    // ------------------------------
    
    private URL dispatcherURL;

    private String serverHost = DEFAULT_HOST;
    private int serverPort = DEFAULT_PORT;
    private int waitThreshold = DEFAULT_WAIT_THRESHOLD;
    /**
     * Filled from the constructor arrays in order; duplicates are kept, and contains() later
     * matches values exactly and case-sensitively.
     */
    private List<String> capabilitiesToRemove = new ArrayList<String>();
    private List<String> capabilitiesToAdd = new ArrayList<String>();

    /**
     * Null until the first getQueryService call; if locating the service fails it stays null.
     */
    private QueryService_PortType queryService;
    /**
     * Passed positionally to LogonCommand, so any override array must hold at least three
     * elements, because buildBiBusHeader reads indexes 0 to 2.
     */
    private String[] credentials = new String[]{"", null, null};

    /**
     * Port and wait threshold use -1 for "no override"; the string and array arguments use null.
     * The capability arrays are copied into the lists, while the credentials array is stored as
     * given.
     */
    public BiBusCommandPlugin(String serverOverride, int portOverride, int waitThresholdOverride, String[] capabilitiesToRemoveOverride, String[] capabilitiesToAddOverride, String[] credentialsOverride)
    {
        if (serverOverride != null) serverHost = serverOverride;
        if (portOverride != -1) serverPort = portOverride;
        
        if (waitThresholdOverride != -1) waitThreshold = waitThresholdOverride;
        
        if (capabilitiesToRemoveOverride != null)
        {
            for (String capabilityToRemove: capabilitiesToRemoveOverride) {
                capabilitiesToRemove.add(capabilityToRemove);
            }
        }
        
        if (capabilitiesToAddOverride != null)
        {
            for (String capabilityToAdd: capabilitiesToAddOverride) {
                capabilitiesToAdd.add(capabilityToAdd);
            }
        }
        
        if (credentialsOverride != null) credentials = credentialsOverride;
    }

    // ------------------------
    // -- BEGIN FUNCTIONALITY --
    // ------------------------
    
    public IROLAPCommandResult executeCommand(String command, List<String> cubes, HashMap<String, String> arguments, boolean silent) throws Exception
    {
        // Only the main command uses these names; the getCubeMetrics pre-step below queries with
        // an empty cube list.
        String[] cubeNames = cubes.toArray(new String[cubes.size()]);
        // No parameter values are ever sent; the same empty array is reused for the request and
        // for the wait calls in the main loop.
        ParameterValue[] parameters = new ParameterValue[0];
        
        ArrayList<Option> options = new ArrayList<Option>();
        // Both thresholds take waitThreshold. For example, with the default of 5, each request or
        // wait call carries 5 for the primary and 5 for the secondary threshold.
        AsynchOptionInt primaryWait = new AsynchOptionInt();
        primaryWait.setName(com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum.primaryWaitThreshold);
        primaryWait.setValue(waitThreshold);
        options.add(primaryWait);
        AsynchOptionInt secondaryWait = new AsynchOptionInt();
        secondaryWait.setName(com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum.secondaryWaitThreshold);
        secondaryWait.setValue(waitThreshold);
        options.add(secondaryWait);

        AsynchReply reply = null;

        // The reply from this pre-step is discarded: reply is overwritten by the getCubeMetrics
        // call below, so only its completion matters.
        if ("getCubeMetrics".equals(command))
        {
            // Query the cube state once and wait for it to complete before requesting the metrics.
            this.getQueryService(true);

            // getQueryService(true) has just set the header on the field's stub, so its return
            // value is not needed here.
            reply = queryService.getCubeState(new String[0], parameters, options.toArray(new Option[0]));

            AsynchReplyStatusEnum replyStatus = reply.getStatus();
            while (replyStatus == AsynchReplyStatusEnum.working || replyStatus == AsynchReplyStatusEnum.stillWorking)
            {
                // Polls using the primary request of the previous reply; getQueryService(false)
                // keeps the routing from the last response, so the wait reaches the same server
                // group. These waits send no options.
                reply = getQueryService(false).wait(reply.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
                replyStatus = reply.getStatus();
            }
        }

        if (! silent) {
            ROLAPAdminTestTool.println(String.format("Executing command '%s' on cube(s) %s", new Object[]{command, cubes.toString()}));
        }
        
        // Create a new conversation with the query service.
        this.getQueryService(true);
        
        // The new conversation set up just above re-reads the latest response header, so routing
        // points to the server group that answered the previous call.
        ROLAPAdminTestTool.printVerbose("Sending request to the Query Service to execute the command.");
        // Command names are matched exactly. The force variants reuse startCubes and stopCubes
        // with one extra boolean option added after the two wait options.
        if ("startCubes".equals(command)) {
            reply = queryService.startCubes(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("stopCubes".equals(command)) {
            reply = queryService.stopCubes(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("forceStartCubes".equals(command)) {
            GenericOptionBoolean startCubeAndSources = new GenericOptionBoolean();
            startCubeAndSources.setName("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#startROLAPCubesAndSourceCubes");
            startCubeAndSources.setValue(true);
            options.add(startCubeAndSources);
            reply = queryService.startCubes(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("forceStopCubes".equals(command)) {
            GenericOptionBoolean stopImmediately = new GenericOptionBoolean();
            stopImmediately.setName("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#stopROLAPCubesImmediately");
            stopImmediately.setValue(true);
            options.add(stopImmediately);
            reply = queryService.stopCubes(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("restartCubes".equals(command)) {
            reply = queryService.restartCubes(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("refreshCubeMemberCache".equals(command)) {
            reply = queryService.refreshCubeMemberCache(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("refreshCubeDataCache".equals(command)) {
            reply = queryService.refreshCubeDataCache(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("refreshCubeSecurity".equals(command)) {
            reply = queryService.refreshCubeSecurity(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("clearCubeWorkloadLog".equals(command)) {
            reply = queryService.clearCubeWorkloadLog(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("pauseCubes".equals(command)) {
            reply = queryService.pauseCubes(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("incrementallyLoadCubes".equals(command)) {
            // Add the transaction ID parameter when available.
            if (arguments.containsKey("transactionID")) {
                // arguments is read only in this branch, which is why getCubeStates can pass null
                // for it.
                GenericOptionAnyURI tid = new GenericOptionAnyURI();
                tid.setName("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#transactionID");
                tid.setValue(arguments.get("transactionID"));
                options.add(tid);
            }
            
            reply = queryService.incrementallyLoadCubes(cubeNames, parameters, options.toArray(new Option[0]));
         } else if ("getCubeState".equals(command)) {
            reply = queryService.getCubeState(cubeNames, parameters, options.toArray(new Option[0]));
        } else if ("getCubeMetrics".equals(command)) {
            // Unlike the other commands, this goes through queryServiceCall, which builds the call
            // by hand instead of using a stub method.
            reply = queryServiceCall("getCubeMetrics", cubeNames, parameters, options.toArray(new Option[0]));
        }

        // Loops with no limit until the status is neither working nor stillWorking; each wait call
        // is bounded by the threshold options.
        AsynchReplyStatusEnum replyStatus = reply.getStatus();
        while (replyStatus == AsynchReplyStatusEnum.working || replyStatus == AsynchReplyStatusEnum.stillWorking)
        {
            ROLAPAdminTestTool.printVerbose("The Query Service is " + replyStatus);
            ROLAPAdminTestTool.printVerbose("Waiting " + waitThreshold + " sec for the Query Service to complete execution.");
            // Resends the same options, including any command-specific options such as
            // transactionID, together with a header refreshed from the previous response.
            reply = getQueryService(false).wait(reply.getPrimaryRequest(), parameters, options.toArray(new Option[0]));
            replyStatus = reply.getStatus();
        }
        ROLAPAdminTestTool.printVerbose("The Query Service completed execution.");

        if (! silent) {
            ROLAPAdminTestTool.println(String.format("Finished executing command '%s' on cube(s) %s\n", new Object[]{command, cubes.toString()}));
        }
        
        // processReply may return null when the reply has no details or when the first detail is
        // of an unrecognized type.
        return processReply(reply, silent);
    }
    
    // Describes an operation that is invoked through a manually built call, such as getCubeMetrics.
    private OperationDesc createOperation(String name) {
        // Describes three IN parameters, the cube names, parameter values and options, with their
        // bibus schema types, and an AsynchReply result, using RPC style with encoded use. The
        // parameter order must match the argument array passed to invoke in queryServiceCall.
        OperationDesc oper = new OperationDesc();
        oper.setName(name);
        ParameterDesc param = new ParameterDesc(new QName("",
                "cubeNames"), ParameterDesc.IN,
                new QName("http://developer.norbevia.com/schemas/bibus/3/",
                        "stringArray"), String[].class, false, false);
        oper.addParameter(param);
        param = new ParameterDesc(new QName("", "parameterValues"),
                ParameterDesc.IN, new QName(
                        "http://developer.norbevia.com/schemas/bibus/3/",
                        "parameterValueArray"), ParameterValue[].class, false,
                false);
        oper.addParameter(param);
        param = new ParameterDesc(new QName("", "options"),
                ParameterDesc.IN, new QName(
                        "http://developer.norbevia.com/schemas/bibus/3/",
                        "optionArray"), Option[].class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReply"));
        oper.setReturnClass(AsynchReply.class);
        oper.setReturnQName(new QName("", "result"));
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);

        return oper;
    }

    private AsynchReply queryServiceCall(String command,
            String[] cubeNames, ParameterValue[] parameterValues,
            Option[] options) throws RemoteException,
            javax.xml.rpc.ServiceException  {

        // Requires getQueryService to have run first, so that queryService is set and already
        // carries the current biBusHeader.
        QueryServiceStub qs = (QueryServiceStub) queryService;
        
        // Creates a new Call from the stub's service for each invocation and configures it the way
        // a stub-generated operation would be.
        org.apache.axis.client.Call call = (org.apache.axis.client.Call)qs._getService()
            .createCall();
        call.setOperation(createOperation(command));
        call.setUseSOAPAction(true);
        call
            .setSOAPActionURI("http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.absolute");
        call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        // The operation element uses the queryService namespace, which differs from the bibus
        // namespace of the header and parameter types.
        call.setOperationName(new QName(
                "http://developer.norbevia.com/schemas/queryService/1",
                command));

        // Uses the same cached dispatcher URL that the stub was located with.
        call.setTargetEndpointAddress(getDispatcherURL());

        call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
        call.setPortName(qs.getPortName());

        // send headers
        org.apache.axis.message.SOAPHeaderElement[] sh = qs.getHeaders();
        // Copies the stub's headers onto the hand-built call so that the biBusHeader set by
        // getQueryService is sent; without it the request would carry no header.
        if (sh != null) {
            for (org.apache.axis.message.SOAPHeaderElement elt : sh) {
                call.addHeader(elt);
            }
        }

        // Arguments must follow the parameter order declared in createOperation.
        Object resp = call.invoke(new Object[] { cubeNames,
                parameterValues, options });

        // Axis can return a RemoteException as the response value, so it is rethrown here rather
        // than cast.
        if (resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) resp;
        } else {
            qs.extractAttachments(call);
            try {
                // If the direct cast fails, the ClassCastException is caught and JavaUtils.convert
                // attempts a type conversion to AsynchReply.
                return (AsynchReply) resp;
            } catch (Exception ex) {
                return (AsynchReply) org.apache.axis.utils.JavaUtils
                        .convert(resp, AsynchReply.class);
            }
        }
    }

    /**
     * Passes null arguments, which getCubeState never reads; the cast holds for a null result or a
     * ROLAPCubeStateResult, the type processReply picks for data source state details.
     */
    public ROLAPCubeStateResult getCubeStates(List<String> cubes, boolean silent) throws Exception
    {
        return (ROLAPCubeStateResult)executeCommand("getCubeState", cubes, null, silent);
    }

    /**
     * Always reports the command as unsupported and changes nothing.
     */
    public void setProperty(String propertyName, String propertyValue, List<String> cubes) throws Exception
    {
        ROLAPAdminTestTool.error("The set command is not supported in BiBus mode.");
    }

    /**
     * Built on first success and then cached. The scheme depends on XQEService.isSSLProtocol,
     * followed by host, colon, port and the dispatch servlet path. After a failure the field stays
     * null, so the next call tries again.
     */
    private URL getDispatcherURL()
    {
        StringBuilder httpInfo = new StringBuilder();
        if (dispatcherURL == null)
        {
            String dispatcherURLString = null;
            try
            {
                if (XQEService.isSSLProtocol()) {
                    httpInfo.append("https://");
                } else {
                    httpInfo.append("http://");
                }
                dispatcherURLString = httpInfo + serverHost + COLON + serverPort + "/p2pd/servlet/dispatch";
                ROLAPAdminTestTool.printVerbose("Using the dispatcher: " + dispatcherURLString);
                dispatcherURL = new URL(dispatcherURLString);
            }
            catch (MalformedURLException ex)
            {
                // Reports the string that failed to parse; the field stays null.
                ROLAPAdminTestTool.error(String.format("Error processing dispatcher URL '%s'", dispatcherURLString), ex);
            } catch (CCLConfigurationException e) {
                // isSSLProtocol can throw a configuration exception; the message shows only the
                // scheme prefix gathered so far, which is empty at that point.
                ROLAPAdminTestTool.error(String.format("Configuration error  '%s'", httpInfo), e);
            }
        }

        return dispatcherURL;
    }
    
    /**
     * The result type is chosen from the first detail alone, and then all details are loaded into
     * it. For example, if details[0] is an AsynchDetailMessages, a ROLAPCubeCommandResult receives
     * the whole array.
     */
    private IROLAPCommandResult processReply(AsynchReply reply, boolean silent)
    {
        IROLAPCommandResult result = null;

        ROLAPAdminTestTool.printVerbose("Processing the reply.");
        
        ROLAPAdminTestTool.printVerbose("The reply status is: " + reply.getStatus());
        
        AsynchDetail[] details = reply.getDetails();
        if (details != null && details.length != 0)
        {
            ROLAPAdminTestTool.printVerbose("The reply details are:");

            Object item = details[0];
            if ((item instanceof AsynchDetailROLAPDataSourceState)) {
                result = new ROLAPCubeStateResult();
            } else if ((item instanceof AsynchDetailMessages)) {
                result = new ROLAPCubeCommandResult();
            } else if ((item instanceof AsynchDetailUnstructuredData)) {
                // Unstructured data, as returned for getCubeMetrics, maps to the metric result.
                result = new ROLAPCubeMetricResult();
            }else {
                ROLAPAdminTestTool.printVerbose("The reply is not an instance of AsynchDetailROLAPDataSourceState or AsynchDetailMessages.");
            }

            if (result != null) {
                result.load(details);
            }
        }
        else
        {
            ROLAPAdminTestTool.printVerbose("The reply contained no details.");
        }

        return result;
    }
    
    /**
     * Builds a BiBusHeader by logging on with the configured credentials.
     * 
     * @return BiBusHeader
     */
    private BiBusHeader buildBiBusHeader() {
        // Logs on to obtain a complete header, including its user capability cache, which
        // addRemoveCapabilities later edits.
        LogonCommand logonCommand = new LogonCommand(QUOTE + credentials[0] + QUOTE, credentials[1], credentials[2]);  
        BiBusHeader biBusHeader = logonCommand.buildHeader();
        return biBusHeader;
    }
    
    /**
     * Create the query service, get the existing header, and modify its state.
     * @param isNewConversation
     * @return QueryService_PortType
     */
    private QueryService_PortType getQueryService(boolean isNewConversation) {
        // The stub is located only once; later calls reuse it together with the response header it
        // keeps.
        if (queryService == null) {
            ROLAPAdminTestTool.printVerbose("Creating the Query Service.");
            QueryService_ServiceLocator queryServiceLocator = new QueryService_ServiceLocator();
            try {
                queryService = queryServiceLocator.getqueryService(getDispatcherURL());
            } catch (Exception ex) {
                ROLAPAdminTestTool.error("Error locating Query Service", ex);
            }
        }

        // Reuse the biBusHeader from the latest response of the query service.
        //
        // If no biBusHeader exists, e.g. first time connecting to the query service,
        // build our own biBusHeader.
        BiBusHeader biBusHeader = getBiBusHeaderFromLatestSOAPResponse();
        // A null header means no response has been received yet, or the header could not be
        // converted, so a new one is built by logging on.
        if (biBusHeader == null) {
            ROLAPAdminTestTool.printVerbose("Logging onto CM to create a BiBusHeader.");
            biBusHeader = buildBiBusHeader();
            // A header from a fresh logon carries no routing, so the first request is not pinned
            // to a server group.
            biBusHeader.setRouting(null);
        }
        
        // A biBusHeader already exists in the query service.
        else {
            // For a new conversation, route to the server group reported in the header.
            if (isNewConversation) {
                ROLAPAdminTestTool.printVerbose("Setting up a new conversation.");
                
                // Get the current server group.
                String routingServerGroup = getRoutingServerGroup(biBusHeader); 
                // With no reported group, routing is cleared so the new conversation is not bound
                // to a stale target; without isNewConversation, the routing from the response is
                // kept as is.
                if (routingServerGroup != null && routingServerGroup.length() > 0) {
                ROLAPAdminTestTool.printVerbose("Using routing server group: " + routingServerGroup);
                    // Create new routing info for the routing server group.
                    RoutingInfo routingInfo = new RoutingInfo(routingServerGroup);
                    biBusHeader.setRouting(routingInfo);
                }
                else {
                    biBusHeader.setRouting(null);
                }
            }

            // Stub.setHeader adds to the stub's header list, so the old header is cleared first to
            // avoid sending two biBusHeaders.
            ROLAPAdminTestTool.printVerbose("Clearing the Query Service header.");
            ((Stub)queryService).clearHeaders();
        }
        
        // Runs on every call, so reused response headers get the same capability edits again.
        addRemoveCapabilities(biBusHeader);
            
        ROLAPAdminTestTool.printVerbose("Setting the Query Service header.");
        ((Stub)queryService).setHeader(BI_BUS_HEADER_QNAME.getNamespaceURI(), BI_BUS_HEADER_QNAME.getLocalPart(), biBusHeader);
        
        return queryService;
    }
    
    /**
     * Retrieve the biBusHeader from the latest SOAP response header from the query service.
     * @return BiBusHeader
     */
    private BiBusHeader getBiBusHeaderFromLatestSOAPResponse() {
        
        ROLAPAdminTestTool.printVerbose("Getting the latest SOAP response from the Query Service.");
        
        // Returns null before the first call has completed, which makes getQueryService log on
        // instead.
        SOAPHeaderElement responseHeader = ((Stub)queryService).getResponseHeader(BI_BUS_HEADER_QNAME.getNamespaceURI(), BI_BUS_HEADER_QNAME.getLocalPart());
         if (responseHeader == null) {
            return null;
        }
        
        BiBusHeader biBusHeader = null;
        try {
           // If the conversion fails, the error is reported and biBusHeader stays null.
           biBusHeader = (BiBusHeader)responseHeader.getValueAsType(BI_BUS_HEADER_QNAME);
        } catch (Exception ex) {
            ROLAPAdminTestTool.error("Failed to get biBusHeader from latest SOAP response", ex);
        }
    
        return biBusHeader;
    }
    
    /**
     * Extract the routing server group information from the biBusHeader.
     * @param biBusHeader
     * @return String
     */
    private String getRoutingServerGroup(BiBusHeader biBusHeader) {
        String routingServerGroup = null;
        // A header without routing info yields null, which getQueryService treats like an empty
        // group.
        RoutingInfo routingInfo = biBusHeader.getRouting();
        if (routingInfo != null) {
            routingServerGroup = routingInfo.getRoutingServerGroup();
        }
        return routingServerGroup;
    }
    
    /**
     * Rewrites the capability array in the header's cache. Removals apply first, then additions,
     * and nothing happens when both lists are empty.
     */
    private void addRemoveCapabilities(BiBusHeader biBusHeader) {

        // Add and/or remove capabilities.
        if (!capabilitiesToRemove.isEmpty() || !capabilitiesToAdd.isEmpty()) {
            
            UserCapabilityCache userCapabilityCache = biBusHeader.getUserCapabilityCache();
            if (userCapabilityCache == null) {
                ROLAPAdminTestTool.error("User capability cache is empty");
            }
            UserCapabilityEnum[] userCapabilityEnumArray = userCapabilityCache.getUserCapabilities();
         
            // Create a new user capability list.
            List<UserCapabilityEnum> userCapabilityEnumList = new ArrayList<UserCapabilityEnum>();
         
            // Remove capabilities.
            if (capabilitiesToRemove.contains(ALL_CAPABILITIES)) {
                // The kept list stays empty in this case, so the final array holds only the added
                // capabilities. For example, remove ["all"] with add ["x"] leaves just x.
                ROLAPAdminTestTool.printVerbose("Removing all capabilities.");
                userCapabilityCache.setUserCapabilities(null);
            }
            else {
                if (userCapabilityEnumArray != null) {
                     for (UserCapabilityEnum userCapabilityEnum : userCapabilityEnumArray) {
                         
                         // Keep the capability if it is not in the list of capabilities to remove.
                         String userCapabilityEnumString = userCapabilityEnum.getValue();
                         // Matches on the enum's string value, exactly and case-sensitively.
                         if (!capabilitiesToRemove.contains(userCapabilityEnumString)) {
                             userCapabilityEnumList.add(userCapabilityEnum);
                         } else {
                             ROLAPAdminTestTool.printVerbose("Removing the capability: " + userCapabilityEnumString);
                         }
                     }
                 }
            }
            
            // Add capabilities.
            for (String capabilityToAdd : capabilitiesToAdd) {
                
                // Only add capabilities that don't already exist.
                boolean exists = false;
                // Checks against the kept list, which also grows with each addition, so repeated
                // names in capabilitiesToAdd are added once. For example, add ["a","a"] yields a
                // single a.
                for (UserCapabilityEnum existing : userCapabilityEnumList) {
                    if (capabilityToAdd.equals(existing.getValue())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // Uses the subclass so that a capability can be built from any string the user
                    // supplies.
                    UserCapabilityEnum capability = new TestUserCapabilityEnum(capabilityToAdd);
                    userCapabilityEnumList.add(capability);
                    ROLAPAdminTestTool.printVerbose("Adding the capability: " + capabilityToAdd);
                }
            }
            
            // Replaces the cache's array with the kept and added entries; the array can be empty
            // when everything was removed and nothing was added.
            userCapabilityCache.setUserCapabilities(userCapabilityEnumList.toArray(new UserCapabilityEnum[userCapabilityEnumList.size()]));    
        }

        
    }
    
    /**
     * Data type for extended capability enumerations.
     */
    private class TestUserCapabilityEnum extends UserCapabilityEnum
    {
        private static final long serialVersionUID = 1L;
        /**
         * Passes the raw capability string to the UserCapabilityEnum constructor.
         */
        TestUserCapabilityEnum(String capability)
        {
            super(capability);
        }
    }

    // ----------------------
    // -- END FUNCTIONALITY --
    // ----------------------
}

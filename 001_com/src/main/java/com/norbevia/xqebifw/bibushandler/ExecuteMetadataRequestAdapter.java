/*
 * Answers a metadata request by moving its Metadata element into a standalone document, planning
 * it with the query engine and running the plan. The result goes back as serialized XML bytes or
 * as a body element. Results can come from or go into the engine's cache. The
 * execution-environment context, the multi-request reference count and the ROLAP query scope are
 * entered in that order and released in reverse through nested finally blocks, so they are
 * released on cache hits and on failures too. Execution runs inside a loop that may repeat after
 * an OLAP member-rule failure.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * For executing a metadata (MA) request
 */
public class ExecuteMetadataRequestAdapter extends RequestAdapter {

    /**
     * Charset passed to the OutputStreamWriter that serializes the response, so the XML bytes
     * match the declared charset=utf-8 header.
     */
    private static final String UTF_8 = "UTF-8";
    
    // constants for use on adaptor
    protected static final String FALSE = "false";
    /**
     * FALSE and TRUE are the string values reported to the "isV5QueryExecuted" metric.
     */
    protected static final String TRUE = "true";   
    /**
     * Set afresh by initUsageCount before each execution attempt; recordApplyTime relies on that
     * call having run first.
     */
    private IUsageIndicator executionTime;  
    /**
     * Child element of the connection element whose "value" attribute holds the model path used
     * for the metadata connection and the cache key.
     */
    protected static final String DATA_SOURCE = "dataSource";
    /**
     * Map name whose keys are the cookie names handed to the cache lookup and store.
     */
    protected static final String COOKIES = "cookies";
    
    /**
     * Constructor
     */
    public ExecuteMetadataRequestAdapter() {
    }

    /**
     * Execute metadata request.
     *
     * @param reqEnv the request environment
     * @throws XQEException
     */
    @Override
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
            throws XQEException, IOException {
        // Defaults to serializing the result into an attachment, which is also the only mode in
        // which caching is attempted.
        return executeRequest(reqEnv, true);
    } // executeRequest
	
	/**
	 * Looks up the simple execution-time indicator named "maExecutionTime" in the
	 * component-execution-time category.
	 */
	public void initUsageCount() {
		final String name = "maExecutionTime";
			executionTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, 
																UsageIndicatorCategory.COMPONENT_EXECUTION_TIME, name);	
	}
	
	/**
	 * Adds one measured duration in milliseconds, so initUsageCount must have been called first or
	 * executionTime is still null.
	 */
	public void recordApplyTime(final long ms) {
			executionTime.add(ms);
	}

    /**
     * Execute metadata request.
     *
     * @param reqEnv the request environment
     * @param bAddContentType adds content-type header if thats what callers want.
     * @return ResponseAdapter
     */
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv, boolean bAddContentType)
            throws XQEException, IOException {

        long startTime = System.currentTimeMillis();

        // Timing messages below are written only when this INFO logger is on.
        XQELogger  pLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE","Timing", LogLevel.INFO);
        if (pLogger.isOn()){
            pLogger.log(OperationEnum.START, "Start of preparing metadata request.");
        }

        ZipiContext.setQRDName(ZipiContext.getQRDName());
        ZipiBridge.setObjPath(ZipiContext.getQRDName());        
        
        QueryEngine qEngine = getEngine();

        BIBusEnvelope  requestEnvelope = reqEnv.getRequestEnvelope();
        // A copy is taken before the detach so that logging and error reporting still have the
        // untouched request element.
        Element        v5RootElement = requestEnvelope.getBody().element("Metadata").createCopy();
        
        // detach MA root
        Element        maRootElement = requestEnvelope.getBody().element("Metadata");
        // dom4j will not make an element the root of a new document while it still has a parent,
        // so it is detached from the envelope body first.
        maRootElement.detach();
        Document       requestDocument = DocumentHelper.createDocument(maRootElement);
        IXQEQueryNode  planTree = null;       

        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        
        // Paired with exit() in the outermost finally.
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        
        MultiRequestContext multiRequestContext = qEngine.configureMultiRequestContext(reqEnv, requestDocument);
        // Balanced by decrementRefCount in the outermost finally, which also runs on the early
        // cache-hit returns.
        multiRequestContext.incrementRefCount();
        
        BIBusEnvelope  responseEnvelope = new BIBusEnvelope();
        List<InputStream> attachmentList = Collections.emptyList();
        // Global switch; when it is off, elementName stays null and no cache lookup or store
        // happens.
        boolean bCacheMAResult = QueryEngine.getInstance().getCacheManager().cacheMAQueryResult();
        long modelModificationTime = 0;
        String maQueryKey= null;
        SecurityContext securityContext = null;
        Element documentRootElem = null;

        byte[] byteResult = null;
        try {
        	// Paired with queryExit in the matching finally, so the ROLAP scope covers preparation
        	// and execution.
        	ROLAPContext.queryEnter(executionEnvironment);
        	try {
                Parameters parameters = reqEnv.getRequestParameters();
                Element parametersElement = requestDocument.getRootElement().element("parameters");
                // Parameters are prepared only when the request carries a parameters element;
                // otherwise they are left as the request environment gave them.
                if (parametersElement != null)
                    parameters.prepare(parametersElement, null);
        		String elementName = null;
        		if (bCacheMAResult) {
        			elementName = MetadataHelper.getMAQueryTypeForCaching(maRootElement);
        		}
    			//Try to use the cached metadata result
                if (bAddContentType && elementName != null) {
                	// The passport is needed later to ask the metadata connection for the model
                	// modification time.
                	String passport = executionEnvironment.getRequestEnvironment().getCAMPassport();
                	Element connectionElem = executionEnvironment.getConnectionElement();
                	Element dataSourceElem = connectionElem.element(DATA_SOURCE);
            		String modelPath = dataSourceElem.attributeValue("value");
                	MetadataConnection metadataConnection = MetadataService.getInstance().getConnection("MFW4J", modelPath, executionEnvironment, true);
            		List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
    				// Even when caching is on globally, the model's data sources may rule it out
    				// for this execution environment.
    				bCacheMAResult = MetadataHelper.isMACacheSupported(dataSources, executionEnvironment);
    				if (bCacheMAResult) {
                		List<IDataSource> ds = new ArrayList<IDataSource>();
                		ds.addAll(executionEnvironment.getDataSources());
            		    // The security context is built on a new list holding the environment's
            		    // data sources, together with its governors.
            		    securityContext = new SecurityContext(reqEnv, metadataConnection, ds, executionEnvironment.getGovernors());
            	    	// The key is the model path followed by the XML of the query element and the
            	    	// RSVP4J flag, for example "/model/path" followed by that element's serialized
            	    	// text and "true" or "false"; security, cookie names and modification time are
            	    	// supplied to the cache separately.
            	    	maQueryKey = modelPath + maRootElement.element(elementName).asXML() + reqEnv.getRSVP4J();
    	                // The modification time travels with the key so that an entry stored
    	                // against an older model version can be told apart.
    	                modelModificationTime = metadataConnection.getModelModificationTime(passport, requestEnvelope);
    	                // Stays null when there is no cookie map; a TreeSet keeps the names
    	                // sorted, so the order in which cookies were added does not change the
    	                // lookup.
    	                TreeSet<String> allCookieNames=null;
    	                IParameterMaps cookies=reqEnv.getOrCreateCookieMap();
                        if (cookies!=null) {
                            Map<String, String> mapContent=cookies.getAllEntries(COOKIES);
                            allCookieNames=new TreeSet<String> (mapContent.keySet());
                        }          	                
                		// A null return is a cache miss, and the request falls through to normal
                		// planning and execution.
                		byte[] cachedMAResult = QueryEngine.getInstance().getCacheManager().getMAResult(maQueryKey, securityContext, allCookieNames, modelModificationTime);
                		if (cachedMAResult != null) {
                			// RSVP4J callers receive the raw cached bytes in a list, and other
                			// callers receive them as one stream attachment.
                			if (reqEnv.getRSVP4J()) {
                				ArrayList<Object> list = new ArrayList<Object>();
                				list.add(cachedMAResult);
                				pLogger.log("Cached metadata result is returned.");
                				return new RSVP4JResponseAdapter(responseEnvelope, list);
                			}
                			InputStream resultStream = new ByteArrayInputStream(cachedMAResult);
                			attachmentList = new ArrayList<InputStream>(1);
                			attachmentList.add(resultStream);
                			pLogger.log("Cached metadata result is returned.");
                			return new SimpleResponseAdapter(responseEnvelope, attachmentList);
                		}
                	}
                } else {
                	bCacheMAResult = false;
                }     		
                
                try {
                    planTree = qEngine.prepareMetadataRequest(requestDocument, reqEnv);
                    logV5Request(v5RootElement, "queriesPlanned", reqEnv.getReportName());
                } catch (DataSourceException e) {
                    throw e;
                } catch (Throwable t) {
                    failQueryReThrowAsXQERTE (reqEnv, v5RootElement, t, ""); //no internal id, or expression
                }

                // Planning time here includes the cache lookup, since startTime is only reset
                // after this metric is recorded.
                long time = System.currentTimeMillis()- startTime;
                MetricsService.collectMetricInfo(reqEnv,"isV5QueryPlanned", "true", time);

                if (pLogger.isOn()){
                    pLogger.log(OperationEnum.END, "End of preparing metadata request.");
                }

                startTime = System.currentTimeMillis();         // start time for execution
                if (pLogger.isOn()){
                    pLogger.log(OperationEnum.START, "Start of executing metadata request.");
                }

                // With no plan, the response carries the empty attachment list and nothing is
                // executed.
                if (null == planTree) {
                    return new SimpleResponseAdapter(responseEnvelope, attachmentList);
                }

                // Stays "false" unless an execution attempt finishes without an
                // XQERuntimeException, and is reported in the finally block below.
                String  infoValue = FALSE;

                // always create a trace object
                XQETrace  trace = new XQETrace();

                QueryEngineLoggingUtils.addExecutionTraceLevels(trace, reqEnv);
                executionEnvironment.setTrace(trace);

                try {
                    // Precondition: the plan's first child must be an XMARequest, or the cast
                    // throws ClassCastException.
                    XMARequest xMARequest = (XMARequest)planTree.getChild(0);
                    xMARequest.getPlanningEnvironment().setPlanningActive(reqEnv);
                    boolean needToRemoveCubeName = false;
                    try {                        
                    	// need to set the cubeName
                    	String cmDataSourceName = ROLAPContext.getCMDataSourceName(xMARequest.getPlanningEnvironment());     
                    	// A cube name is set only for a CM data source, and needToRemoveCubeName
                    	// keeps setCurrentCubeName's result so that the finally block undoes only
                    	// what was set here.
                    	if (cmDataSourceName != null) {
                    		needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cmDataSourceName); 
                    	}
                    	//Retry the execution while the OLAP member rules are being fixed
                    	    boolean reTry = true;
                    	    // The counter is only changed by the retry handler's returned state,
                    	    // and the loop stops once it reaches 2 or no retry is requested.
                    	    int attemptToFixOLAPMemberRules = 0;
	                    	while (reTry && attemptToFixOLAPMemberRules < 2) {	
		                    	// Cleared at the start of each pass, so a new attempt happens only
		                    	// when the failure handler sets it again.
		                    	reTry = false;		                           
		                        // Each attempt gets its own data context, which the finally block
		                        // pops even when the attempt fails.
		                        XDataContext dataContext = executionEnvironment.pushDataContext();
		                        try
		                        {
		                        	try {
				                            // record execution time for usage tracking
				                            initUsageCount();
				                            long runTime = System.currentTimeMillis();
				                            XmlValue response = (XmlValue)xMARequest.execute(dataContext);
				                            recordApplyTime(System.currentTimeMillis() - runTime);                              
				                            QueryEngineLoggingUtils.dumpRuntreeLog(executionEnvironment, xMARequest);
				                            QueryEngineLoggingUtils.dumpExecutionLog(executionEnvironment, xMARequest, response);
				
				                            documentRootElem = (Element) response.getNode();
				                           
				                            if (bAddContentType) {
				                            	// The result is serialized to bytes, and the
				                            	// Content-Type header is prefixed only for
				                            	// non-RSVP4J callers, so RSVP4J receives bare XML.
				                            	byteResult = generateMetadataResponse(documentRootElem, bAddContentType && !reqEnv.getRSVP4J());
				                            	if (byteResult != null) {
				                            		// The entry is stored only when caching stayed
				                            		// enabled through the checks above and a cookie map
				                            		// exists; the key, security context and modification
				                            		// time are the ones computed for the lookup.
				                            		if (bCacheMAResult) {
				                            	    //store the result in the cache
					                    	               IParameterMaps cookies=reqEnv.getOrCreateCookieMap();
					                                if (cookies!=null) {
					                                    Map<String, String> mapContent=cookies.getAllEntries(COOKIES);
					                                    TreeSet<String> allCookieNames=new TreeSet<String> (mapContent.keySet());
				                                  QueryEngine.getInstance().getCacheManager().storeMAResult(maQueryKey, securityContext, allCookieNames, modelModificationTime, byteResult);
				                            		}
				                            	}
				                            	
				                            	InputStream resultStream = new ByteArrayInputStream(byteResult);
				                            	attachmentList = new ArrayList<InputStream>(1);
				                            	attachmentList.add(resultStream);
					                            }
				                            } else {
				                                // Without attachment mode the result element is
				                                // placed straight into the response body, and
				                                // byteResult stays null.
				                                responseEnvelope.getBody().add(documentRootElem);
				                            }
		                        	} catch (LogonFailureException ex) {
		                        		// Logon failures leave at once rather than going through
		                        		// the OLAP member-rule retry handling.
		                        		throw ex;
		                        	} catch (XQERuntimeException xre) {
		                        			// The retry state is passed as an int array: slot 0 is
		                        			// reTry as 1 or 0, slot 1 is the attempt count; for
		                        			// example, on a first failure {0, 0} is sent, and a
		                        			// returned {1, 1} means run again as attempt one.
		                        			int[] stateVars = {reTry?1:0, attemptToFixOLAPMemberRules};
			                        		stateVars = RSAPIDataset.handleAttemptToFixOLAPMemberRules(xMARequest, xre, stateVars);    
			                        		reTry = (stateVars[0] == 1)?true:false;
			                        		attemptToFixOLAPMemberRules = stateVars[1];
			                        		// Skips marking the run as successful; the finally
			                        		// block still cleans up before the loop condition is
			                        		// checked again.
			                        		continue;
		                        	}
		                        		// Reached only when this attempt produced a result without
		                        		// an XQERuntimeException.
		                        		infoValue = TRUE;
		                        } finally {
		                              // Runs after every attempt, together with popping that
		                              // attempt's data context.
		                              xMARequest.getPlanningEnvironment().setPlanningInactive();
		                              executionEnvironment.popDataContext(dataContext);
		                        }  
	                    	}                   		                    	
                    } finally {
                    	ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
                    }
                } finally {
                    // Execution time is measured from the reset at the start of execution, and it
                    // is reported whether or not execution succeeded.
                    time = System.currentTimeMillis()- startTime;
                    MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted", infoValue, time);
                    if (pLogger.isOn()){
                        pLogger.log(OperationEnum.END, "End of executing metadata request.");
                    }
                }
        	} finally {
        		ROLAPContext.queryExit(executionEnvironment);
        	}
        } finally {
        	multiRequestContext.decrementRefCount();
        	executionEnvironmentContext.exit();
        }
        // RSVP4J callers receive byteResult in a list, and all other callers receive the
        // attachment list, which is empty when the result was put in the body.
        if (reqEnv.getRSVP4J()) {
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(byteResult);
			return new RSVP4JResponseAdapter(responseEnvelope, list);
        }
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    } // executeRequest


    /* (non-Javadoc)
     * @see com.norbevia.xqebifw.bibushandler.RequestAdapter#getOperationName()
     */
    @Override
    public String getOperationName() {
        // Fixed operation name reported for this adapter.
        return "Metadata";
    } // getOperationName

    /* (non-Javadoc)
     * @see com.norbevia.xqebifw.bibushandler.RequestAdapter#setEngine(com.norbevia.xqe.query.engine.QueryEngine)
     */
    @Override
    public void setEngine(QueryEngine newEngine) {
        super.setEngine(newEngine);
    } // setEngine

    static InputStream generateMetadataResponse (Element metadataResponseElement, RequestEnvironment environment, boolean bAddContentType)
    throws IOException
    {
        // Wraps the serialized bytes in a stream; the header is included under the same flag as
        // the byte-array form.
        return new ByteArrayInputStream(generateMetadataResponse(metadataResponseElement, bAddContentType));
    } // generateMetadataResponse

    /**
     * Writes the element with dom4j's XMLWriter into an in-memory UTF-8 buffer and returns the
     * buffer's contents.
     */
    static byte[] generateMetadataResponse (Element metadataResponseElement, boolean bAddContentType)
    		throws IOException 
			{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		Writer writer = new BufferedWriter(new OutputStreamWriter(baos, UTF_8));
    		if (bAddContentType) {
    			// The header is followed by an empty line (CRLF CRLF), which separates it from the
    			// XML content.
    			writer.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");
    		}

    		XMLWriter xmlWriter = new XMLWriter(writer);
    		xmlWriter.write(metadataResponseElement);
          	writer.flush();
          	// The buffered writer must be flushed and closed before the buffer is read, or the
          	// last characters would be missing from the returned array.
          	writer.close();
    		return baos.toByteArray();
    	} // generateMetadataResponse
}

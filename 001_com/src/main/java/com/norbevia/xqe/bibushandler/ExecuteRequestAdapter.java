package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import com.norbevia.xqebifw.bibushandler.RequestAdapter;
import com.norbevia.xqebifw.bibushandler.SimpleResponseAdapter;

/**
 * This is a simple wrapper class for handling pipelined BIBus requests for the
 * query engine.  This is used to process execute requests. 
 */
public class ExecuteRequestAdapter extends RequestAdapter
{
    public static final String EXECUTE_ELEMENT_NAME = "execute";

    /**
     * @see ResponseAdapter
     */
    @Override
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
    {
        BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();

        // we're handling execute.  We want the execute function node, and then 
        // get the document it contains so that we can pass it on to the query
        // engine.
        Element v5RootElement = requestEnvelope.getBody().element("execute");
        // The execute element becomes the root of a new document for the engine; the same element
        // is later logged from the finally block.
        v5RootElement.detach();
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);

        QueryEngine qEngine = QueryEngine.getInstance();

        // Enter the ExecutionEnvironment context prior to entering the Query Engine.
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        ExecutionEnvironmentContext executionEnvironmentContext =
            ExecutionEnvironmentContext.enter(executionEnvironment);
        
        // configure the MultiRequestContext of this request and check it out
        MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
        // The reference count is raised before the try block, and the finally always lowers it.
        multiRequestContext.incrementRefCount();

        // and create our tracing level within the execution engine
        XQETrace trace = new XQETrace();
        QueryEngineLoggingUtils.addExecutionTraceLevels(trace, reqEnv);
        // Each execute trace gets a new ID generator, so node IDs in the trace start fresh for
        // this request.
        trace.setNodeIDGenerator( new XQEIDGenerator() );
        executionEnvironment.setTrace( trace );
        
        List<InputStream> attachmentList = null;

        boolean success = false;
        try
        {
            // The profiler is registered inside the try block so that the finally always
            // unregisters it.
            IteratorProfilingManager.getInstance().registerProfiler(trace);

            MetricsService.collectMetricInfo(reqEnv, "requestType", "execute");
    
            Element queryFeedback = v5RootElement.element("queryFeedback");
    
            IXQEQueryNode[] dataset = QueryEngine.getInstance().executeRequest(requestDocument, reqEnv);
            
            InputStream resultStream = null;
    
            // Success is set once the engine returns, before serialization, so an output failure
            // is still logged as planned.
            success = true;
            try 
            {
                //create a Writer to write result to the output stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                Writer aWriter = new OutputStreamWriter(baos, "UTF-8");
    
                // add the http content type header for downstream filtering
                aWriter.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");

                // Plan IDs are appended so that later requests can refer to these datasets.
                XQENodeSerializer.generateExecuteResponse(aWriter, dataset, reqEnv, XQENodeSerializer.AppendPlanIDs.APPEND, queryFeedback);
                
     
                aWriter.close();
                            
                byte[] attachmentBytes = baos.toByteArray();
                resultStream = new ByteArrayInputStream(attachmentBytes);
            }
            catch (IOException ex)
            {
                XQERuntimeException xqeRTE = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
                // Output failures are reported as a failed query and rethrown.
                failQueryReThrowAsXQERTE(reqEnv, v5RootElement, xqeRTE, "isV5QueryExecuted");
            }
    
    
            // the ResponseAdapter interface expects the result as a List of streams. 
            if (resultStream == null)
            {
                attachmentList = Collections.emptyList();
            }
            else
            {
                attachmentList = new ArrayList<InputStream>(1);
                attachmentList.add(resultStream);
            }
        }
        finally
        {
        
            // log query based on status
            String logDir = "queriesNotPlanned";
            if (success) {
                logDir = "queriesPlanned";
            } else if (QueryEngine.getParameters(reqEnv).size() > 0) {
                logDir = "queriesUnresolvedParameters";
            }
            
            logV5Request(v5RootElement, logDir, reqEnv.getReportName());
    
            // check in the MultiRequestContext;
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
            IteratorProfilingManager.getInstance().unregisterProfiler();
        }
        
        MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted", "true");


        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
        
    }

    /**
     * The attachment that sends back the request's bound parameters (names) with their current
     * values: a response holding the parameters array, after a Content-Type header when
     * sendContentType is set. Names the request parameters don't hold are left out.
     */
    public static byte[] generateParameterBytes(boolean sendContentType, Set<String> names,
            MultiRequestContext multiContext, RequestEnvironment reqEnv) throws IOException
    {
        Parameters requestParameters = multiContext.getRequestParameters().getParameters();
        Parameters boundParameters = new Parameters();
        if (names != null)
        {
            for (String name : names)
            {
                Parameter parameter = requestParameters.getParameter(name);
                if (parameter != null)
                {
                    boundParameters.addParameter(name, parameter);
                }
            }
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(byteStream, "UTF-8");
        if (sendContentType)
        {
            writer.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");
        }
        boundParameters.generateDOMResponse(true).write(writer);
        writer.close();
        return byteStream.toByteArray();
    }

    /**
     * @see ResponseAdapter
     */
    @Override
    public String getOperationName()
    {
        return EXECUTE_ELEMENT_NAME;
    }

}

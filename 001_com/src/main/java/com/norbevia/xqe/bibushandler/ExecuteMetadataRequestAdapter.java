/*
 * Runs a metadata request from the Metadata element of the BIBus envelope. The element is rooted
 * in its own document and planned by the query engine, and the first child of the plan tree is
 * executed as an XMARequest. The whole run sits inside an entered ExecutionEnvironmentContext and
 * a checked-out MultiRequestContext, and the outer finally releases both in reverse order. The
 * resulting XML either goes back as an in-memory UTF-8 attachment after a Content-Type header, or
 * is added straight to the response envelope body.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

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

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * The ExecuteMetadataRequest class is used to execute metadata requests.
 * It accepts V5 metadata requests, plans them, and then generates an
 * appropriate Metadata V5 response to the requesting client.
 */
public class ExecuteMetadataRequestAdapter extends RequestAdapter
{

    private static final String UTF_8 = "UTF-8";
    
    protected static final String FALSE = "false";
    protected static final String TRUE = "true";
    /**
     * Stays null until initUsageCount runs, so recordApplyTime must not be called first.
     */
    private IUsageIndicator executionTime;

    @Override
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException, IOException            
    {
        // The default path returns the result as an attachment preceded by a Content-Type header.
        return executeRequest(reqEnv, true);
    }

    /**
     * Looks the indicator up afresh on every call; executeRequest calls it on each pass of the
     * retry loop, just before timing execute.
     */
    public void initUsageCount() {
        String name = "maExecutionTime";
        executionTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.COMPONENT_EXECUTION_TIME, name);
    }

    public void recordApplyTime(long ms) {
        executionTime.add(ms);
    }


    /**
     * When bAddContentType is false nothing is serialized here: the result element is added to the
     * returned envelope's body and the attachment list stays empty.
     */
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv, boolean bAddContentType) throws XQEException, IOException            
    {
        QueryEngine qEngine = getEngine();

        BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
        // The copy is taken before detaching because the original element moves into the request
        // document handed to the engine; the untouched copy is what gets logged and passed on
        // failure.
        Element v5RootElement = requestEnvelope.getBody().element("Metadata").createCopy();
        Element maRootElement = requestEnvelope.getBody().element("Metadata");
        
        // dom4j refuses to add a node that still has a parent, so the element must be detached
        // before it can be the root of a new document.
        maRootElement.detach();
        Document requestDocument = DocumentHelper.createDocument(maRootElement);

        // Enter the ExecutionEnvironment context prior to entering the Query Engine.
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        ExecutionEnvironmentContext executionEnvironmentContext =
            ExecutionEnvironmentContext.enter(executionEnvironment);
        
        
        // configure the MultiRequestContext of this request and check it out
        MultiRequestContext multiRequestContext = qEngine.configureMultiRequestContext(reqEnv, requestDocument);
        // Matched by the decrement in the outer finally, which also runs on the early return and
        // on exceptions.
        multiRequestContext.incrementRefCount();           

        BIBusEnvelope responseEnvelope = null;
        List<InputStream> attachmentList = Collections.emptyList();
        
        try
        {
            IXQEQueryNode planTree = null;

            //
            // First, we have to transform our opaque data into
            // a real query plan.  Invoke the prepareMetadataRequest to
            // get back our plan.
            //
            try
            {
                planTree = qEngine.prepareMetadataRequest(requestDocument, reqEnv );
                logV5Request(v5RootElement, "queriesPlanned", reqEnv.getReportName());
            }
            catch( DataSourceException e )
            {
                // For datasource exceptions, we let them fall through the
                // logic to be handled at the handler level
                throw e;
            }
            catch ( Throwable t )
            {
                // Every other throwable, errors included, is handed over together with the
                // detached copy of the request and an empty string as the last argument.
                failQueryReThrowAsXQERTE(reqEnv, v5RootElement, t, "");
            }

            MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "true");
            responseEnvelope = new BIBusEnvelope();

            // Reached only if planning produced no tree without throwing; the client then gets an
            // empty envelope with no attachments, and the execution metric is not recorded.
            if (null == planTree) {
                return new SimpleResponseAdapter(responseEnvelope, attachmentList);
            }

            // and create our tracing level within the execution engine
            XQETrace trace = new XQETrace();
            qEngine.addQueryExecutionTraceLevels(trace, reqEnv);
            executionEnvironment.setTrace(trace);

            String infoValue = FALSE;
            try
            {
                // Get the XMARequest - which is the first child of the root node
                XMARequest xMARequest = (XMARequest)planTree.getChild(0);

                // Mark the planning environment as active while the request executes
                xMARequest.getPlanningEnvironment().setPlanningActive(reqEnv);

                // The loop makes at most two passes. reTry is cleared at the top of each pass and
                // set again only by the OLAP member rule helper after an XQERuntimeException. For
                // example, if the first failure returns {1, 1}, a second pass starts, while a
                // counter of 2 or a flag of 0 ends the loop.
                boolean reTry = true;
                int attemptToFixOLAPMemberRules = 0;
                while( reTry  && attemptToFixOLAPMemberRules < 2 ) {
                    reTry = false;
                    // Each pass gets its own data context, and the finally below pops it whether
                    // or not the pass succeeds, so pushes and pops stay balanced.
                    XDataContext dataContext = executionEnvironment.pushDataContext();
                    try
                    {
                        try {
                            initUsageCount();
                            // Only the execute call is timed; dumping the runtree and execution
                            // logs afterwards is not counted.
                            long runTime = System.currentTimeMillis();
                            XmlValue response = (XmlValue)xMARequest.execute( dataContext );
                            recordApplyTime(System.currentTimeMillis() - runTime);

                            // dump the runtree and execution logs
                            qEngine.dumpRuntreeLog(executionEnvironment, xMARequest);
                            qEngine.dumpExecutionLog(executionEnvironment, xMARequest, response);

                            Element documentRootElem = (Element)response.getNode();
                            // generateMetadataResponse is called only on this branch, so from here
                            // the header is always written.
                            if( bAddContentType )
                            {
                                InputStream resultStream = generateMetadataResponse( documentRootElem, reqEnv, bAddContentType );

                                if (resultStream != null){
                                    attachmentList = new ArrayList<InputStream>(1);
                                    attachmentList.add(resultStream);
                                }
                            } else {
                                responseEnvelope.getBody().add( documentRootElem );
                            }
                        } catch (LogonFailureException ex) {
                            throw ex;
                        } 
                        catch (XQERuntimeException xre) {
                            // The static helper takes and returns both loop variables packed as
                            // {retry flag as 1 or 0, attempt count}, because it must report two
                            // values.
                            int[] stateVars = {reTry ? 1 : 0, attemptToFixOLAPMemberRules};
                            stateVars = RSAPIDataset.handleAttemptToFixOLAPMemberRules(xMARequest, xre, stateVars);
                            reTry = (stateVars[0] == 1);
                            attemptToFixOLAPMemberRules = stateVars[1];
                            continue;
                        }
                        // The continue above skips this line, so the execution metric reads true
                        // only when a pass completed without an XQERuntimeException.
                        infoValue = TRUE;
                    } 
                    finally 
                    {
                        xMARequest.getPlanningEnvironment().setPlanningInactive();
                        executionEnvironment.popDataContext(dataContext);
                    }
                }
            }
            finally
            {
                MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted", infoValue);
            }
        }
        finally
        {
            // Resources are released in reverse order of acquisition: the request context is
            // checked in before the execution environment context is left.
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    }


    @Override
    public String getOperationName()
    {
        // Matches the body element name read in executeRequest.
        return "Metadata";
    }

    /**
     * set the assigned engine for this adapter
     * 
     * @param newEngine
     */
    @Override
    public void setEngine(QueryEngine newEngine) 
    {
        // Only delegates to the base class.
        super.setEngine(newEngine);
    }
    
   
    /**
     * Serializes the element into an in-memory UTF-8 buffer and returns a stream over a copy of
     * its bytes, so the result is never null.
     */
    private InputStream generateMetadataResponse( Element metadataResponseElement,
                                                  RequestEnvironment environment,
                                                  boolean  bAddContentType ) 
    throws IOException
    {
        //create a Writer to write result to the output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Writer writer = new BufferedWriter(new OutputStreamWriter(baos,UTF_8));
        
        if (bAddContentType)
            writer.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");
            
        XMLWriter xmlWriter = new XMLWriter(writer);
        
    
        xmlWriter.write(metadataResponseElement);

        // The BufferedWriter holds output until flushed, so the buffer must be flushed and closed
        // before its bytes are read; reading earlier would give a short or empty stream.
        writer.flush();
        writer.close();

        //retrieve result contained in the ByteArrayOutputStream and use it to initialize a ByteArrayInputStream
        return new ByteArrayInputStream(baos.toByteArray());
        
    }


}

package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metadata.mdquery.MDQueryAdapter;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * RequestAdapter for providerMetadata BIBus request.
 */
public class ProviderMetadataRequestAdapter extends RequestAdapter
{
	private static final String PROVIDER_METADATA = "providerMetadata";

	/**
	 * Constructor
	 */
	public ProviderMetadataRequestAdapter()
	{
	}

	
	/**
	 * Execute a providerMetadata request.
	 * 
	 * @param reqEnv the request environment
	 * @return ResponseAdapter for response
	 * @exception XQEException something goes wrong when executing the request
	 */
	@Override
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException, IOException
	{
		return executeRequest(reqEnv, true);
	}

	/**
	 * This method does the work of executeRequest with
	 *  addition boolean addContentType parameter.
	 *  
	 * @param reqEnv - the request environment
	 * @param bAddContentType - if true, adds MIME content type
	 * 							  header to mtom element
	 * @return ResponseAdapter for response
	 * @throws XQEException
	 * @throws IOException
	 */
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv, boolean bAddContentType) throws XQEException, IOException
	{
		BIBusEnvelope reqEnvelope = reqEnv.getRequestEnvelope();
		// The copy is renamed to "command", so later steps work on a separate tree and the request
		// envelope stays untouched.
		Element nRequest = reqEnvelope.getBody().element(PROVIDER_METADATA).createCopy("command");

		nRequest.detach();

		// Enter the "context" for this service.
		ExecutionEnvironment environment = reqEnv.getExecutionEnvironment();
		// The context entered here is always exited in the finally block, whether the query
		// succeeds or fails.
		ExecutionEnvironmentContext envContext = ExecutionEnvironmentContext.enter(environment);

		BIBusEnvelope rspEnvelope = null;
		List<InputStream> attachments = Collections.emptyList();
		// Logging happens before the trace object is replaced, so it runs under the environment's
		// existing trace.
		logV5Request(nRequest, "queriesPlanned", reqEnv.getReportName());
		rspEnvelope = new BIBusEnvelope();

		// replace the trace object
		XQETrace tempTrace = new XQETrace();
		QueryEngineLoggingUtils.addExecutionTraceLevels(tempTrace, reqEnv);
		// A fresh trace configured from the request levels replaces the environment trace for the
		// rest of this request.
		environment.setTrace(tempTrace);

		// For metrics collection.
		String showTrace = "false";
		try {
			MDQueryAdapter mdQueryStorageOrConnectDocument = new MDQueryAdapter();
		
			String parsedResult = mdQueryStorageOrConnectDocument.execute(reqEnv, nRequest.asXML());
			
			Document d = DocumentHelper.parseText(parsedResult);
			
			Element parsedElement = d.getRootElement();
			// Detaching lets the element be moved into the response envelope or the metadata
			// stream without it still belonging to the parsed document.
			parsedElement.detach();
			
			// With a content type, the result goes back as a single attachment and the envelope
			// body stays empty; without it, the element goes into the body.
			if(bAddContentType)
			{
				InputStream is= null;
				is= ExecuteMetadataRequestAdapter.generateMetadataResponse(parsedElement, reqEnv, bAddContentType);
				// A null stream leaves the attachment list empty rather than adding a null entry.
				if (is != null)
				{
					attachments= new ArrayList<InputStream>(1);
					attachments.add(is);
				}		
			}
			else
			{
				rspEnvelope.getBody().add(parsedElement);

			}
			
		} catch(Throwable t) {
			// Every failure, including Errors, is passed to this helper together with the request
			// copy.
			failQueryReThrowAsXQERTE(reqEnv, nRequest, t, "");
		} finally {
			// The metric is always recorded as "false", because showTrace is never reassigned.
			MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted"
					, showTrace);
			envContext.exit();
		}

		return new SimpleResponseAdapter(rspEnvelope, attachments);
	}
	
	
	/**
	 * Get BIBus operation name.
	 * 
	 * @return op name
	 */
	@Override
	public String getOperationName()
	{
		return PROVIDER_METADATA;
	}
	
	  @Override
	  public void setEngine(QueryEngine newEngine) {
	        super.setEngine(newEngine);
	    }

}

package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The RequestAdapter for prepareQuerySet request.
 * 
 */
public class PrepareQuerySetRequestAdapter extends RequestAdapter
{
        
	/**
	 * Constructor
	 */
	public PrepareQuerySetRequestAdapter()
	{
	}

	
	/**
	 * Get BIBus operation name.
	 * 
	 * @return op name
	 */
	@Override
	public String getOperationName()
	{
		return "prepareQuerySet";
	}

	
	/**
	 * Execute a BIBus request and get an expected response
	 * 
     * @param request the BIBus request.
     * @return ResponseAdapter the response adapter
	 */
	@Override
	public ResponseAdapter executeRequest(RequestEnvironment request)
	{
		// Metrics state is read once so the finally block records timing only when the start time
		// was actually taken here.
		boolean collectMetrics = MetricsService.isEnabled();
		long st = 0;
		if (collectMetrics)
		{
			st = System.currentTimeMillis();
			// Collect service name info.
			MetricsService.collectMetricInfo(request, "requestType", "releaseQuerySet");
		}
		// First, get the XQE request if the envelope has one.
		BIBusEnvelope reqEnv = request.getRequestEnvelope();
		// A body without a prepareQuerySet element makes this null, and the detach below then
		// throws before the context is entered.
		Element v5XQERequest = reqEnv.getBody().element("prepareQuerySet");
		
		// Detach the V5 specific XML DOM tree from the envelope.
		v5XQERequest.detach();
		
		// create a Document to represent the root
		Document requestDocument = DocumentHelper.createDocument();
		// The detached element becomes the root of a standalone document, so the envelope no
		// longer shares the tree handed to the engine.
		requestDocument.setRootElement(v5XQERequest);
		
		// Enter the "context" for this service.
		ExecutionEnvironment environment = request.getExecutionEnvironment();
    	ExecutionEnvironmentContext envContext = ExecutionEnvironmentContext.enter(environment);
    	
     	QueryEngine engine = QueryEngine.getInstance();
 		MultiRequestContext context = engine.configureMultiRequestContext(request, requestDocument);
 		// Every increment here is matched by the decrement in the finally block, so an exception
 		// still releases the reference.
 		context.incrementRefCount();
		BIBusEnvelope rspEnvelope = new BIBusEnvelope();
		try 
		{
			v5XQERequest.element("querySet");
		} 
		catch(XQERuntimeException e) 
		{	
			throw e;
		}
		finally
		{
			// Leave the "context" for this service.
			context.decrementRefCount();
			// Exiting in finally keeps the environment context from leaking into later work on
			// this thread, even when the body throws.
			envContext.exit();
			if (collectMetrics)
			{
				long et = System.currentTimeMillis();
				// Elapsed wall-clock milliseconds; for example, a start of 1000 and an end of 1250
				// record 250.
				long timeTaken = et - st;
				MetricsService.collectMetricInfo(request, "isQuerySetPrepared", "true", timeTaken);
			}
		}
		// The response carries an empty envelope and no attachments.
		List<InputStream> attachments = Collections.emptyList();
		// Build response
		return new SimpleResponseAdapter(rspEnvelope, attachments);
	}
}

package com.norbevia.xqebifw.cubingservices;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.bibushandler.ROLAPAsyncBIBusXMLHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Intercepts query service admin run requests and runs them synchronously; async requests get a
 * ROLAP XML helper, and everything else goes to the base handler.
 */
public class CubingServicesHandler extends BIBusTKServerRequestHandler {

	private static final String MESSAGE_CONTEXT_PROPERTY_REQUEST_ENVELOPE = "request.envelope";
	private static final String MESSAGE_CONTEXT_PROPERTY_ASYNC = "async";
	private static final String MESSAGE_CONTEXT_PROPERTY_REFRESH_PASSPORT = "refreshPassport";
	private static final String MESSAGE_CONTEXT_PROPERTY_CONNECTION = "connection";
	private static final String MESSAGE_CONTEXT_PROPERTY_XML_HELPER = "xmlhelper";

	public CubingServicesHandler() { 
		super();
	}
	
	/**
	 * The static facade configuration is updated before the running processes, so processes
	 * started after this point also pick up the new settings.
	 */
	public void reconfigure(Configuration configuration){
		CubingServicesComponentFactory.V5DataServerProcessFacade.updateConfiguration(configuration);

		// The cast assumes every process in the list is a V5DataServerProcessFacade; any other
		// type would throw ClassCastException.
		List<ProcessFacade> processes = getProcessManager().getProcessList().getProcesListView(); 
		for(ProcessFacade proc: processes){
			// A failure on one process is logged and the loop moves on, so the remaining processes
			// are still reconfigured.
			try {
				((CubingServicesComponentFactory.V5DataServerProcessFacade)proc).reconfigureProcess(configuration);
			} catch (IOException e) {
				XQELogger sLogger= XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration",LogLevel.ERROR);			
				if (sLogger.isOn()) {
					sLogger.log("Failed to reconfigure query service.",e);
				}				
			}
			
		}
		
	}

	@Override
	public void asyncInvoke(AsyncContext context){

		MessageContext msgContext = context.getMessageContext();		
		// The request envelope must already be stored under "request.envelope"; if it is missing,
		// the getBody call throws NullPointerException.
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)msgContext.getProperty(MESSAGE_CONTEXT_PROPERTY_REQUEST_ENVELOPE);		
		Element requestBody = requestEnvelope.getBody();
		Iterator<?> commandElementIter = requestBody.elementIterator();
		// Only the first body element is read, and its name is the request type; an empty body
		// throws NoSuchElementException.
		Element requestTypeElement = (Element)commandElementIter.next();
		String requestType = requestTypeElement.getName();
		QSAdminTaskHandler handler = new QSAdminTaskHandler();
		
		/* ------------------------------------------------------------*
		 * QS admin task request?
		 * 
		 * For admin tasks, the async information provided is ignored
		 * and the task is handled synchronously.
 		 */
		if (requestType.equals("run") && handler.isLOLAPQueryServiceAdminRunRequest(requestEnvelope)) {
			// Create xml helper and cache primary request info
			AsyncBIBusXMLHelper xmlHelper = new AsyncBIBusXMLHelper();
			// The primary request is always included here, whatever the request itself asks for.
			xmlHelper.cachePrimaryRequestInfo(requestEnvelope, true);

			// The admin task finishes before any response is built, so the reply reflects its
			// completed state.
			handleQueryServiceAdminTask(requestEnvelope, handler);

			// Set response name
			msgContext.setResponseName("response");

			// Make a clone of the original BIBus header element
			Element bibusHeaderClone = (Element) requestEnvelope.getBIBusHeader().clone();
			
			//Elements can only be used in trees on one place
			//so detach the cloned bibusHeaderClone before including into the response
			bibusHeaderClone = (Element)bibusHeaderClone.detach();
			
			// Prepare a bibus response envelope
			BIBusEnvelope responseEnvelope = new BIBusEnvelope();
			// The header clone is set before the LOLAP response body is prepared, and the envelope
			// returned by the prepare call replaces the local one.
			responseEnvelope.setBIBusHeader(bibusHeaderClone);
			responseEnvelope = QSAdminTaskHandler.prepareResponseElementForLOLAPQSAT(responseEnvelope);

		    // The response envelope and the XML helper must both be in the context before
		    // prepareCompletedPrimaryResponse runs, because the completed response is built from
		    // them.
		    msgContext.setProperty("response.envelope", responseEnvelope);
			msgContext.setProperty(MESSAGE_CONTEXT_PROPERTY_XML_HELPER, xmlHelper);		
			xmlHelper.prepareCompletedPrimaryResponse(msgContext);
		
		} else //Process as usual
			super.asyncInvoke(context);
	}
	
	private void handleQueryServiceAdminTask(BIBusEnvelope requestEnvelope, QSAdminTaskHandler handler){
		handler.hanldeAdminTask(requestEnvelope);		
	}
	
	@Override
	public AsyncService getAsyncRequest(MessageContext messageContext){
		

		// This method makes the same assumption as asyncInvoke: the envelope is present and its
		// body has at least one element.
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_REQUEST_ENVELOPE);

		if (!ROLAPAsyncBIBusXMLHelper.isAsynchRequest(requestEnvelope))
			return super.getAsyncRequest(messageContext);

		// Notify the BIFW that the request can be completed asynchronously		
		Boolean async = new Boolean(true);
		// The async and refreshPassport flags are set before the threshold is read, so they stay
		// in the context even when null is returned.
		messageContext.setProperty(MESSAGE_CONTEXT_PROPERTY_ASYNC, async);

		// Notify the BIFW not to refresh BIBus access passport
		Boolean refreshPassport = new Boolean(false);
		messageContext.setProperty(MESSAGE_CONTEXT_PROPERTY_REFRESH_PASSPORT, refreshPassport);

		IConnection connection = this.connectionFactory.getConnection();
		messageContext.setProperty(MESSAGE_CONTEXT_PROPERTY_CONNECTION, connection);

		// Get the command element, assume that there is one element
		Iterator<?> elementIterator = requestEnvelope.getBody().elementIterator();
		// The first body element supplies both the include-primary flag and the wait threshold.
		Element commandElement = (Element)elementIterator.next();

		// Create xml helper and cache primary request info
		boolean alwaysIncludePrimaryRequest = AsyncBIBusXMLHelper.getAlwaysIncludePrimaryRequest(commandElement);		
		AsyncBIBusXMLHelper xmlHelper=new ROLAPAsyncBIBusXMLHelper();
		xmlHelper.cachePrimaryRequestInfo(requestEnvelope, alwaysIncludePrimaryRequest);
		messageContext.setProperty(MESSAGE_CONTEXT_PROPERTY_XML_HELPER, xmlHelper);		

		// A threshold of zero or less returns null even though the async properties are already
		// set; only a positive threshold produces a handler.
		int threshold = AsyncBIBusXMLHelper.getPrimaryWaitThreshold(commandElement);
		
		// Threshold is not specified
		if (threshold <= 0)
			return null;

		// Set refresh access passport flag to true
		refreshPassport = new Boolean(true);
		// The passport refresh is turned back on only when a positive wait threshold will be used.
		messageContext.setProperty(MESSAGE_CONTEXT_PROPERTY_REFRESH_PASSPORT, refreshPassport);

		return new AsyncRequestHandler.AsyncRequestHandlerHelper(this, this, threshold);
	}


}

/*
 * Handles incoming bus requests for the query service and pushes configuration changes to its
 * worker processes. asyncInvoke looks at the first child element of the request body. A run
 * request is handed synchronously to a new QSAdminTaskHandler and is answered with a completed
 * response built here, whose header is copied from the request. Any other request goes to the base
 * handler. reconfigure passes a new configuration to every process currently in the process
 * manager's list.
 */
package com.norbevia.xqe.cubingservices;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * Request handler for the query service. 'run' requests are handled here as
 * admin tasks and answered directly; all other requests go to the base handler.
 */
public class CubingServicesHandler extends BIBusTKServerRequestHandler {
	
	/**
	 * Every entry in the list must be a V5DataServerProcessFacade, or the cast throws. An
	 * IOException for one process is logged, and the loop goes on to the next process.
	 */
	public void reconfigure(Configuration configuration) {
		List<ProcessFacade> processes = getProcessManager().getProcessList().getProcesListView();
		for(ProcessFacade proc:processes){
			try {
				((CubingServicesComponentFactory.V5DataServerProcessFacade)proc).reconfigureProcess(configuration);
			} catch (IOException e) {
				// The logger is fetched only when a failure occurs, under the Configuration
				// category.
				XQELogger sLogger = XQELog.getLogger(
						ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.ERROR);
				if (sLogger.isOn()) {
					sLogger.log("Failed to reconfigure query service.", e);
				}
			}
		}
	}

	@Override
    public void asyncInvoke(AsyncContext context) {
		MessageContext msgContext = context.getMessageContext();
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)msgContext.getProperty("request.envelope");
        Element requestBody = requestEnvelope.getBody();
        // Takes the first child of the body as the request type. A body with no child elements
        // makes next() throw NoSuchElementException.
        Element requestTypeElement = (Element)requestBody.elementIterator().next();
        
        // 'run' requests carry query service admin tasks
        String requestType = requestTypeElement.getName();
        if (requestType.equals("run")) {
            AsyncBIBusXMLHelper xmlHelper = new AsyncBIBusXMLHelper();
            // The primary request information is cached before the task runs, because the helper
            // later builds the response from it.
            xmlHelper.cachePrimaryRequestInfo(requestEnvelope, true);
            // Runs on the calling thread, so the response below is prepared only after the admin
            // task returns.
            handleQueryServiceAdminTask(requestEnvelope);
            // The response name is set here rather than taken from the request
            msgContext.setResponseName("response");
            
            // The clone is detached so the copy has no parent before it is set on the new response
            // envelope.
            Element bibusHeaderClone = (Element)requestEnvelope.getBIBusHeader().clone();
            bibusHeaderClone = (Element)bibusHeaderClone.detach();
            BIBusEnvelope responseEnvelope = new BIBusEnvelope();
            responseEnvelope.setBIBusHeader(bibusHeaderClone);
            msgContext.setProperty("response.envelope", responseEnvelope);
            msgContext.setProperty("xmlhelper", xmlHelper);
            // Marks the response complete straight away, relying on the response envelope and
            // helper stored in the message context just above.
            xmlHelper.prepareCompletedPrimaryResponse(msgContext);
        } else {
            // Every request type other than run follows the base handler's normal asynchronous
            // path.
            super.asyncInvoke(context);
        } 	        
	}
	
	/**
	 * A new handler instance is created for each admin request, so nothing is shared between
	 * requests here.
	 */
	private void handleQueryServiceAdminTask(BIBusEnvelope requestEnvelope) {
		QSAdminTaskHandler handler = new QSAdminTaskHandler();
		handler.hanldeAdminTask(requestEnvelope);
	}
}

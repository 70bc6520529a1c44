package com.norbevia.xqebifw.cubingservices;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.Context;
import com.norbevia.xqe.util.context.UsageSummaryContext;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqebifw.cubingservices.messaging.IHttpResponse;
import com.norbevia.xqebifw.cubingservices.messaging.MsgBox;
import com.norbevia.xqebifw.cubingservices.messaging.MsgBox.CommState;
import com.norbevia.xqebifw.cubingservices.messaging.SOAPFaultHttpResponse;
import com.norbevia.xqebifw.cubingservices.messaging.SOAPMultipartHttpResponse;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAMessage;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAResponseMessage;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * The RequestWorker class's call() is the task submitted to the query threadpools to get executed.
 * The query request message is parsed, and appropriate cambridge QueryHandler is executed to process the request
 * and send it to the client.
 */
public class RequestWorker implements Callable<Session> {
	// execution stopwatches.
	private HighPrecisionStopWatch totalTimeTimer	   = new HighPrecisionStopWatch();
	/**
	 * Measures reading the request, from just after the shutdown check until the inbound message
	 * box has been unwrapped.
	 */
	private HighPrecisionStopWatch processInputTimer = new HighPrecisionStopWatch();
	/**
	 * Restarted by every processOutput call, so the fault path and the normal path each time only
	 * their own write.
	 */
	private HighPrecisionStopWatch processOutputTimer = new HighPrecisionStopWatch();

	private final Session session;
	private final RequestDispatcher reqDispatcher;
	// Set once processOutput has handed a box back to the pool, so call() does not return it again.
	private boolean inBoxReturned = false;
	private static final XQELogger LOGGER       = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Disp", LogLevel.ERROR);
	/**
	 * Looked up once per worker in the constructor, so call() only adds elapsed milliseconds to
	 * them.
	 */
	private IUsageIndicator xqeTotalTime, readXQECPPInput, sendResponseXQEPCPP;

	/**
	 * Constructor
	 * 
	 * @param dispatcher
	 *            manager thread notifying worker thread of new session.
	 * @param sess
	 *            connection to communicate with client.
	 */
	public RequestWorker(RequestDispatcher dispatcher, Session sess)
	{
		session = sess;
		reqDispatcher = dispatcher;
		xqeTotalTime = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR,
			UsageIndicatorCategory.XQE_SUMMARY,
			"xqeTotalTime");
		
		readXQECPPInput = UsageTrackingService.getIndicator(
				UsageIndicatorType.SIMPLE_INDICATOR,
				UsageIndicatorCategory.XQE_SUMMARY,
				"readXQECPPInput");

		sendResponseXQEPCPP = UsageTrackingService.getIndicator(
				UsageIndicatorType.SIMPLE_INDICATOR,
				UsageIndicatorCategory.XQE_SUMMARY,
				"sendResponseXQEPCPP");
	}

	/* call() is the method invoked by threadpool.
	 */
	public Session call() throws Exception {
		MsgBox inBox = null;
		UsageSummaryContext reportContext = null;
		// Started before the try so the finally block can always add a total time, including early
		// returns.
		totalTimeTimer.start();
		// Captured before any processing so the finally block can re-arm the key even if the
		// session is terminated meanwhile.
		final SelectionKey selectionKey = session.getSelKey(); // get teh selectkey
		try {			
			if(UsageTrackingService.recordPerReportEnabled()){
				// Entered only when per-report recording is on; the matching exit in the finally
				// block checks the same flag.
				reportContext = UsageSummaryContext.enter();
			}
			if (reqDispatcher.isShutDown())
			{
				reqDispatcher.terminateSession(session);
				return session;
			}
			processInputTimer.start();
			// The inbound box is reused by processOutput for the response and returned to the pool
			// there.
			inBox = reqDispatcher.getQueryMsgBox();
			if (inBox == null)
			{
				reqDispatcher.terminateSession(session);
				LOGGER.log(LogLevel.ERROR, "Unable to get inbound MsgBox.");
				return session;
			}

			CommState inStatus = inBox.unwrapXMLAMsg(session); //read from socket.

			// On a failed read the box goes back to the pool here, because no response will be
			// written with it.
			if (inStatus != MsgBox.CommState.OK)
			{
				reqDispatcher.returnQueryMsgBox(inBox);
				reqDispatcher.terminateSession(session);
				LOGGER.log(LogLevel.TRACE, 
					"Error reading message box: " + inStatus);
				return session;
			}
			// Recorded only for successful reads; failed reads return before this line.
			readXQECPPInput.add(processInputTimer.getElapsedTimeInMilliseconds());
			Message msg = session.getLastInputMessage();

			// Cleared so timing context left on this pooled thread by an earlier request is not
			// attached to this one.
			ZipiBridge.clearCurrentContext();
			ZipiTimer zipiTimer = ZipiBridge.startTimer(msg);
			try {

				processQueryInputMsg(inBox);
			} finally {
				// Runs even when processing throws, so the query name does not leak into the next
				// request on this thread.
				ZipiContext.clearQRDName();
				if (zipiTimer != null) {

					zipiTimer.stopAndClear();
				}
			}			

			// Ready to read new request. So push the socket 
			// that has query completed back to socketlistener
			// to read and check if new query available. 
			session.runSocketReader();
		} catch(Throwable e){
			/* processMessage handles errors during query processing.
			 * In case it gets to this exception handler, return the message box and send a SOAP fault.
			 */
			if (inBox != null && !inBoxReturned){
				// Only a box obtained before the failure and not yet returned is returned; the fault
				// path uses its own one-time box.
				reqDispatcher.returnQueryMsgBox(inBox);
			}
			// Existing XQE exceptions keep their fault; anything else is wrapped so a SOAP fault
			// envelope can still be generated.
			if (e instanceof XQERuntimeException)
			{
				processSOAPFaultMessage((XQERuntimeException)e);
			} else {
				processSOAPFaultMessage(new XQERuntimeException(e));
			}
		}finally{
			/*
			 * reapply the socketReader back to selector for reading. 
			 */
			reqDispatcher.markForRead(selectionKey);
			// Includes early returns and fault handling, since the timer started before the try.
			xqeTotalTime.add(totalTimeTimer.getElapsedTimeInMilliseconds());
			if(UsageTrackingService.recordPerReportEnabled()){
				// reportContext is non-null here only if recording was enabled on entry; the flag
				// is assumed unchanged during the call.
				reportContext.exit();
			}
			// Empties every context stack for the pooled thread; any stack still holding entries
			// is reported by name and logged.
			String nonEmptyStacks = Context.emptyAll();
			if ((null != nonEmptyStacks)) {
				String errorDetail = "Non empty context stacks: " + nonEmptyStacks;
				XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR);
				logger.log(errorDetail);
			}
		}

		return session;
	}
	
	/**
	 * Builds and sends a SOAP fault to the client; the error is logged in every case, even if
	 * sending fails or no fault envelope exists.
	 */
	protected void processSOAPFaultMessage(XQERuntimeException e) {
		try {
			SOAPEnvelope envelope = e.getFault().generateEnvelope();
			if ((envelope != null) && (envelope.getFault() != null))
			{
				// use a one-time message box.
				MsgBox msgBox = RequestDispatcher.createOneTimeUseMsgBox();
				// A fresh read from the session supplies the request message the fault response is
				// tied to; if that read fails, nothing is sent.
				CommState inStatus = msgBox.unwrapXMLAMsg(session);

				if(inStatus == CommState.OK) {
					Message msg = session.getLastInputMessage();
					XMLAMessage requestMsg = (XMLAMessage) msg;
					
					requestMsg.setStatus(CommState.HTTP_SOAP_MESSAGE_ERROR);
					
					IHttpResponse faultResponse = new SOAPFaultHttpResponse(envelope);					
					XMLAResponseMessage responseMsg = new XMLAResponseMessage(requestMsg, faultResponse);
					responseMsg.setContentType(faultResponse.getContentType());
					
					session.setLastOutputMessage(responseMsg);
					// false keeps the one-time box out of the shared pool.
					processOutput(msgBox, false);
				}
			}
		} finally {
			// log the soap fault.
			LOGGER.log(LogLevel.ERROR, e);			
		}
	}
	

	/**
	 * Writes the session's last output message; when returnMsgBox is true the box is returned to
	 * the pool after a successful write.
	 */
	private Session processOutput(MsgBox usedBox, boolean returnMsgBox)
	{
		processOutputTimer.start();
		if (reqDispatcher.isShutDown())
		{
			reqDispatcher.terminateSession(session);
			return session;
		}

		// A null box means one is borrowed from the pool; a passed box is reset before being
		// reused for writing.
		MsgBox outBox = usedBox;
		if (outBox == null)
		{
			outBox = reqDispatcher.getQueryMsgBox();
		} else {
			outBox.reset();
		}
		if (outBox == null)
		{
			reqDispatcher.terminateSession(session);
			LOGGER.log(LogLevel.ERROR,
				"Unable to get outbound MsgBox.");
			return session;
		}

		/*
		 * Writing the response head and body to socket using wrapXMLAMsg() method.
		 */
		CommState outStatus = outBox.wrapXMLAMsg(session);
		if (outStatus != CommState.OK)
		{
			// On a failed write the box is always returned, whatever returnMsgBox says.
			reqDispatcher.returnQueryMsgBox(outBox);
			inBoxReturned = true;
			reqDispatcher.terminateSession(session);
			LOGGER.log(LogLevel.ERROR,
				"Error writing message box: " + outStatus);
			return session;
		}
		if (returnMsgBox)
		{
			reqDispatcher.returnQueryMsgBox(outBox);
			inBoxReturned = true;
		}
		
		// A terminated session skips cleanup and the output timing.
		if (session.isTerminated()) {
			return session;
		}		

		/* It is important to clean up query tree before setting query as unused.
		 * otherwise, there will be race condition as query might be marked as free
		 * before QueryTree is cleanedup and object is returned to pool.
		 */
		session.cleanup();

		// Recorded only after a successful write to a live session.
		sendResponseXQEPCPP.add(processOutputTimer.getElapsedTimeInMilliseconds());
		return session;
	}	
	
	/**
	 * Checks status, servlet name and SOAP action in turn; the first failing check picks the error
	 * status, and only a fully valid request reaches the query handler.
	 */
	private void processQueryInputMsg(MsgBox inBox){
		/*
		 * inBox contains the query headers and request info. Query input is read from insocket.		 
		 */
		Message msg = session.getLastInputMessage();
		XMLAMessage m = (XMLAMessage)msg;
		XMLAResponseMessage rm = null;

		if (m.getStatus() != CommState.OK){
			rm = new XMLAResponseMessage(m);
		}else if (!m.getServletName().equals("IBMXmlAnalysis")){
			m.setStatus(CommState.HTTP_UNKNOWN_SERVLET);
			rm = new XMLAResponseMessage(m);
		}else{
			String action = m.getSOAPaction();

			// A missing or empty SOAP action is a different error from one outside the allowed
			// set.
			if (action == null || action.length() == 0){
				m.setStatus(CommState.HTTP_NO_SOAP_ACTION);
				rm = new XMLAResponseMessage(m);
			}else if (!XMLAMessage.XQE_SOAP_ACTION_SET.contains(action)){
				m.setStatus(CommState.HTTP_BAD_SOAP_ACTION);
				rm = new XMLAResponseMessage(m);
			}else{
				rm = processMessage(m);
			}
		}
		session.setLastOutputMessage(rm);
		// true returns the inbound box to the pool once the response is written.
		processOutput(inBox, true);
	}

	/*
	 * Use V5QueryHandler cambridge method to process the query and build the
	 * XMLAResponsemessage for the result.
	 */
	protected XMLAResponseMessage processMessage(XMLAMessage requestMsg)
	{
		XMLAResponseMessage responseMsg = null;
		IHttpResponse handlerResponse = null;

		try
		{
			ResponseAdapter response;
			SOAPEnvelope envelope;
			Iterator<InputStream> attachments;
			try{
				response = reqDispatcher.getQueryHandler().execute(requestMsg.getInputStream());
			}catch (Exception e){
				throw XQERuntimeException.wrap(e);
			}

			envelope = response.getSOAPResponse();
			attachments = (Iterator<InputStream>) response.getAttachmentIterator();
			// A fault inside a normal response is rerouted through SOAPFaultException so it is
			// sent as a fault, not as multipart output.
			if ((envelope != null) && (envelope.getFault() != null))
			{
				throw new SOAPFaultException(new SOAPFaultHttpResponse(envelope));
			}
			handlerResponse = new SOAPMultipartHttpResponse(envelope, attachments);
		}
		catch (SOAPFaultException e)
		{
			handlerResponse = e.getFault();
			requestMsg.setStatus(CommState.HTTP_SOAP_MESSAGE_ERROR);
		} catch (Throwable t){
			/*
			 * This catches any error during message processing.
			 * Set the error status and create an error response message.
			 */
			requestMsg.setStatus(CommState.HTTP_SOAP_MESSAGE_ERROR);
			responseMsg = new XMLAResponseMessage(requestMsg);
			return responseMsg;
		}

		responseMsg = new XMLAResponseMessage(requestMsg, handlerResponse);
		responseMsg.setContentType(handlerResponse.getContentType());
		return responseMsg;
	}

}

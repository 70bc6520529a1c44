/*
 * Times one step of a traced request and records it as an event. The three-argument constructors
 * register the timer with the thread context, create an event through the logger's storage under
 * the context's ZIPI id, and fill in the process id, source and target service. Most getters and
 * setters pass straight through to that event, while step numbers are read and written on the
 * shared context. stop() marks the timer inactive and adds the event to storage, and
 * stopAndClear() also clears the storage's current context. Members that touch the event, context
 * or logger expect a timer built by one of the three-argument constructors.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ThreadContext;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.log.Priority;

public class ZipiMBeanTimer implements ZipiTimer {

	private static PogoLogger log = PogoLogger.getLogger();
	private final ThreadContext context;
	private final ZipiMBeanLogger zipiLogger;
	private final ZipiMBeanEvent event;
	/**
	 * Set true only by the three-argument constructors and reset by stop(), so a timer built with
	 * no arguments never reports active.
	 */
	private boolean isActive = false;

	// creates an inactive timer without context or event
	public ZipiMBeanTimer() {
		this.zipiLogger = null;
		this.context = null;
		this.event = null;
	}

	public ZipiMBeanTimer(ZipiMBeanLogger zipiLogger, ThreadContext context, String step) {
		context.setTimer(this);
		this.isActive = true;
		this.zipiLogger = zipiLogger;
		this.context = context;
		// Must come after the fields are assigned, because createEvent reads zipiLogger and
		// getZipiID() reads this.context.
		this.event = createEvent(step);
		// Seeds the context's current step with the step the new event recorded.
		context.setCurrentStep(event.getStep());
		setProcessID(ZipiFactory.getLocalProcessID());
		setSource(NodeID.getSelf().toString());
		setTargetService(ZipiStorage.getCurrentService());
		log.debug(this, ": timer created");
	}

	public ZipiMBeanTimer(ZipiMBeanLogger zipiLogger, ThreadContext context, RequestAdapter request) {
		this(zipiLogger, context, request.getStep());
		setAction(request.getSoapAction());
		// Replaces the source set from this node's id by the delegated constructor with the source
		// the request carries.
		setSource(request.getSource());
		setSourceService(request.getSourceService());
	}

	private ZipiMBeanEvent createEvent(String step) {
		return zipiLogger.getStorage().createEvent(getZipiID(), step);
	}

	// ******************************************************************
	// * Concrete implementation of ZipiTimer.
	// *
	// ******************************************************************
	
	public boolean isActive() {
		return isActive;
	}

	public ZipiEvent stop() {
		log.debug(this, ": stop");
		isActive = false;
		// Returns the same event object that getEvent() keeps exposing after the timer stops.
		zipiLogger.getStorage().addEvent(getZipiID(), event);
		return event;
	}

	public ZipiEvent stopAndClear() {
		log.debug(this, ": stopAndClear");
		stop();
		clearCurrentContext();
		return event;
	}

	protected void clearCurrentContext() {
		// A non-empty context makes the timer log a warning, which calls it a nested timer, before
		// the storage context is cleared anyway.
		if (!context.isEmpty())
			logWarning();
		zipiLogger.getStorage().clearCurrentContext();
	}

	protected void logWarning() {
		log.warn("stopAndClear() called on nested timer: ", event, ", ", context);
		// The stack trace is fetched only when warnings will be written.
		if (log.isWarnEnabled()) {
			log.warn("stopAndClear() stack trace: ", log.getStackTrace());
		}
	}

	public ZipiID getZipiID() {
		return context.getZipiId();
	}

	public String getAction() {
		return event.getAction();
	}

	public void setAction(String action) {
		event.setAction(action);
	}

	public String getSource() {
		return event.getSource();
	}

	public void setSource(String source) {
		event.setSource(source);
	}

	public String getSourceService() {
		return event.getSourceService();
	}

	public void setSourceService(String sourceService) {
		event.setSourceService(sourceService);
	}

	public String getTargetService() {
		return event.getTargetService();
	}

	public void setTargetService(String serviceName) {
		event.setTargetService(serviceName);
	}

	public String getInitialStep() {
		return event.getStep();
	}

	public String getCurrentStep() {
		return context.getCurrentStep();
	}

	public String incrementAndGetCurrentStep() {
		return context.incrementAndGetCurrentStep();
	}

	public void setCurrentStep(String step) {
		// A null or empty step is ignored, so the context keeps its current step.
		if (StringUtils.isNotEmpty(step)) {
			context.setCurrentStep(step);
		}
	}

	public void setCurrentStep(int step) {
		context.setCurrentStep(step);
	}

	public void updateAsyncContext(MessageContext mc) {
		if (getZipiID().shouldLog()) {
			// The step is scaled by 100 for the async side, so context step 3 is stored as
			// "zipi.step" = "300"; nothing is set when the id says it should not log.
			int stepForAsyncContext = context.getCurrentStepAsInt() * 100;
			log.debug(this, ": updateAsyncContext: step=", stepForAsyncContext);
			mc.setProperty("zipi.step", String.valueOf(stepForAsyncContext));
			mc.setProperty("zipi.id", getZipiID());
		}
	}

	public String getPassport() {
		return event.getPassport();
	}

	public void setPassport(String passport) {
		event.setPassport(passport);
	}

	public String getUsername() {
		return event.getUsername();
	}

	public void setUsername(String username) {
		event.setUsername(username);
	}

	public String getObjectPath() {
		return event.getObjectPath();
	}

	public void setObjectPath(String objectPath) {
		event.setObjectPath(objectPath);
	}

	public void addFormParameter(String name, Vector<String> values) {
		event.addFormParameter(name, values);
	}

	public int getProcessID() {
		return event.getProcessID();
	}

	public void setProcessID(int processID) {
		event.setProcessID(processID);
	}

	@Deprecated
	public String getProcessName() {
		return event.getProcessName();
	}

	@Deprecated
	public void setProcessName(String processName) {
		// ignore
	}

	/**
	 * Helper method for HTTP requests.
	 */
	public void handleResponse(HttpMethod method) {
		Header stepHeader = method.getResponseHeader("zipi.step");
		// A missing "zipi.step" header gives null, which stopConnectionTimer treats as a response
		// with no child steps.
		String responseStep = stepHeader != null ? stepHeader.getValue() : null;
		log.debug("Handling http method response: responseStep = ", responseStep);
		stopConnectionTimer(responseStep);
	}

	// ******************************************************************
	// * ZIPI MBean API
	// *
	// ******************************************************************

	public ZipiEvent getEvent() {
		return event;
	}

	public void stopConnectionTimer(String step) {
		// A non-empty step means the remote side reported steps of its own: the context moves to
		// that step and the event is flagged for discard before stop() stores it.
		boolean hasChildren = StringUtils.isNotEmpty(step);
		if (hasChildren) {
			context.setCurrentStep(step);
			event.setShouldDiscard(true);
		}
		stop();
		if (hasChildren) {
			// save the event elapsed time as the children elapsed time
			event.setChildrenElapsedTime(event.getElapsedTime());
		}
	}
	
	public void handleChildEvent(ZipiEvent event) {
		// The parameter shadows the field, so this.event is the timer's own event that absorbs the
		// child.
		this.event.handleChildEvent(event);
	}

	// ******************************************************************
	// * Convenience methods.
	// *
	// ******************************************************************

	public String toString() {
		return "ZipiMBeanTimer(" + hashCode() + ")";
	}

	/**
	 * Appends the specified action to the timer action with the following format: timer_action: param_action
	 */
	public void appendAction(String action) {
		// For a timer action "query" and argument "load" the result is "query: load".
		StringBuilder newAction = new StringBuilder(event.getAction());
		newAction.append(": ").append(action);
		event.setAction(newAction.toString());
	}

	public static void setLoggerForTesting(PogoLogger log) {
		// Replaces the static logger shared by every timer instance.
		ZipiMBeanTimer.log = log;
	}
	public static void setLogPriority(Priority priority) {
		// Changes the priority of whichever static logger is currently installed.
		log.setPriority(priority);
	}

	/* Notifies the event that another timer was created after this one.
	 */ 
	public void handleSubsequentTimerCreated() {
		event.handleSubsequentEventCreated();
	}

}

/*
 * Starts timers against one storage: a plain start uses the current thread's context, creating it
 * if needed, and a request start uses the context of the request's ID. A timer is real only when
 * the ID should log or the configuration allows internal logging without IPA; otherwise the shared
 * null timer is returned. The message-context path also writes the new step and ID back into the
 * message when it arrived without one.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.NullFactory;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ThreadContext;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiLogger;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import org.apache.log.Priority;

/**
 * Handles logging of ZipiEvents.
 * This class is mostly aggregate for a specific ZipiStorage and extensive storage object interaction occurs.
 *
 */
public class ZipiMBeanLogger implements ZipiLogger {
    private final static PogoLogger log = PogoLogger.getLogger();

    private final Storage zipiStorage;

    public ZipiMBeanLogger(final Storage zipStorage) {
        this.zipiStorage = zipStorage;
    }

    public ZipiMBeanTimer startTimer() {
        // Uses getOrCreateContext, so a thread with no context gets one before its timer starts.
        final com.ibm.norbevia.pogo.zipi.ThreadContext context = zipiStorage.getOrCreateContext();
        log.debug("startTimer(): ", context);
        return startTimer(context);
    }

    public ZipiTimer startTimer(String action) {
        ZipiTimer zipiTimer = startTimer();
        zipiTimer.setAction(action);
        return zipiTimer;
    }

    private ZipiMBeanTimer startTimer(ThreadContext context) {
        // Refused when the ID should not log and either IPA is enabled or internal logging is off;
        // otherwise a new step number is taken, so only real timers use up steps.
        if (!context.getZipiId().shouldLog() &&
            ( ZipiFactory.getConfig().isIPAEnabled() || ! ZipiFactory.getConfig().isZipiInternalEnabled() ) )
        {
            return (ZipiMBeanTimer)NullFactory.NULL_TIMER;
        }
        String step = context.incrementAndGetCurrentStep();
        log.debug("startTimer(context): ", context, ", step=", step);
        return new ZipiMBeanTimer(this, context, step);
    }

    public ZipiTimer startTimer(final RequestAdapter ra) {	
    	
    	boolean isZIPIInternalEnabled = ZipiFactory.getConfig().isZipiInternalEnabled();
    	
    	// Real timer when the adapter's ID exists and should log, or when IPA is off and internal
    	// logging is on; otherwise the null timer.
    	if ((ra.getZipiID() != null && ra.getZipiID().shouldLog()) || ( ! ZipiFactory.getConfig().isIPAEnabled() && isZIPIInternalEnabled) )
     
        {			
            ThreadContext context = zipiStorage.getContext(ra.getZipiID());
            
            log.debug("zipi saved : " + (ra.getZipiID() != null && ra.getZipiID().shouldLog()) + "," 
                     + ZipiFactory.getConfig().isIPAEnabled() + "," + isZIPIInternalEnabled);
			log.debug("startTimer(request): ", context, ", ", ra);
            return new ZipiMBeanTimer(this, context, ra);
        }
        return NullFactory.NULL_TIMER;
    }

    public ZipiTimer startTimer(MessageContext mc) {
        final MessageContextRequestAdapter mcra = new MessageContextRequestAdapter(mc);        
        // Checked before starting the timer, so it reflects whether the incoming message already
        // carried an ID.
        final boolean shouldAddZipiToMessageContext = (mcra.getZipiID() == null);
        final ZipiTimer timer = startTimer(mcra);
        if (shouldAddZipiToMessageContext) {
            addZipiToMessageContext(mc, timer);
        }
        return timer;
    }

    private void addZipiToMessageContext(MessageContext context, ZipiTimer timer) {
        // Step and ID are written only when the timer's ID should log.
        if (timer.getZipiID().shouldLog()) {
            context.setProperty("zipi.step", timer.getCurrentStep());
            context.setProperty("zipi.id", timer.getZipiID());
        }
    }

    public ZipiTimer startConnectionTimer() {
        final ZipiMBeanTimer timer = startTimer();
        timer.setAction("*Sending request");
        return timer;
    }

    public ZipiTimer getCurrentTimer() {
        // Reads the current context without creating one, unlike getZipiID below.
        final com.ibm.norbevia.pogo.zipi.ThreadContext context = zipiStorage.getCurrentContext();
        return context.getTimer();
    }

    public ZipiID getZipiID() {
        final com.ibm.norbevia.pogo.zipi.ThreadContext context = zipiStorage.getOrCreateContext();
        return context.getZipiId();
    }

    public Storage getStorage() {
        return zipiStorage;
    }

    public static void setLogPriority(final Priority priority) {
        log.setPriority(priority);
    }
}

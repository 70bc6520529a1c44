/*
 * On commit, copies request details from the message context onto the current thread's timer, but
 * only when that timer is active. It sets the SOAP action from the request.soapaction property and
 * the passport ID from the request.envelope envelope. The constructor only stores the context, so
 * both properties are read at commit time.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

public class RootHandlerTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();
    
    private final MessageContext mc;

    public RootHandlerTransaction(MessageContext mc) {
        this.mc = mc;
    }

    public void commit(Object additionalData) {
        log.debug("commit");
        ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
        if (currentTimer.isActive()) {
            updateCurrentTimer(currentTimer);
        }
    }

    private void updateCurrentTimer(ZipiTimer currentTimer) {
        updateZipiAction(currentTimer);
        updateZipiPassport(currentTimer);
    }

    private void updateZipiAction(ZipiTimer zipiTimer) {
        // The property is cast to String, so a value of any other type throws ClassCastException.
        String soapAction = (String) mc.getProperty("request.soapaction");
        zipiTimer.setAction(soapAction);
    }

    private void updateZipiPassport(ZipiTimer zipiTimer) {
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        // A missing envelope gives a null passport instead of an error, and setPassport is still
        // called with that null.
        String passportId = (requestEnvelope != null) ? requestEnvelope.getPassportID() : null;
        zipiTimer.setPassport(passportId);
    }

}

/*
 * Starts a ZipiTimer from the message context when the transaction is built and stops that same
 * timer on commit, so the timed span runs from construction to commit.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

public class ConnectionRequestTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();
    
    private final ZipiTimer zipiTimer;

    public ConnectionRequestTransaction(MessageContext mc) {
        zipiTimer = ZipiFactory.startTimer(mc);
    }
    
    /**
     * additionalData is not used; the only work is logging and stopping the timer started in the
     * constructor.
     */
    public void commit(Object additionalData) {
        log.debug("commit");
        zipiTimer.stop();        
    }
    
}

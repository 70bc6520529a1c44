/*
 * Starts an outer timer from the message context and records serviceName as the current service in
 * ZipiStorage at construction. Commit calls stopAndClear on that timer.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStorage;

public class ServiceTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();
    
    private final ZipiTimer zipiTimer;

    public ServiceTransaction(String serviceName, MessageContext mc) {
        zipiTimer = ZipiAPI.startOuterTimer(mc);
        // Unlike HandlerTransaction, commit here does not call ZipiStorage.clearCurrentService
        // itself.
        ZipiStorage.setCurrentService(serviceName);        
    }
    
    public void commit(Object additionalData) {
        log.debug("commit");
        zipiTimer.stopAndClear();
    }
    
}

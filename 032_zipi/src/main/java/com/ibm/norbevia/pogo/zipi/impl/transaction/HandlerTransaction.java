/*
 * Marks a handler as the current service for one transaction: the constructor passes the handler
 * to a shared ZipiUtils, and commit clears the current service held by ZipiStorage.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStorage;
import com.ibm.norbevia.pogo.zipi.impl.ZipiUtils;

public class HandlerTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();
    /**
     * A single ZipiUtils instance is shared by every HandlerTransaction.
     */
    private static final ZipiUtils zipiUtils = new ZipiUtils();
    
    public HandlerTransaction(Handler handler) {
        zipiUtils.setZipiCurrentService(handler);
    }
    
    public void commit(Object additionalData) {
        log.debug("commit");
        ZipiStorage.clearCurrentService();
    }
    
}

/*
 * Times a servlet request as an outer timer: the constructor starts it from the
 * HttpServletRequest, and commit calls stopAndClear on it, ignoring additionalData.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import javax.servlet.http.HttpServletRequest;

public class ServletTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();
    
    /**
     * Final, so each transaction holds exactly one request's timer.
     */
    private final ZipiTimer zipiTimer;

    public ServletTransaction(HttpServletRequest request) {
        zipiTimer = ZipiAPI.startOuterTimer(request);
    }
    
    public void commit(Object additionalData) {
        log.debug("commit");
        zipiTimer.stopAndClear();
    }
    
}

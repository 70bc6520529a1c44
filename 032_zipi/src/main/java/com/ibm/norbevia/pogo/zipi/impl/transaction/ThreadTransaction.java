/*
 * Times a unit of work on a thread under an action name. A non-null action starts an outer timer
 * whose source is set to this node's ID. Commit calls stopAndClear on whichever timer is held.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

public class ThreadTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();

    /**
     * With a null action this stays ZipiTimer.NULL, and commit calls stopAndClear on it.
     */
    private ZipiTimer zipiTimer = ZipiTimer.NULL;
    
    public ThreadTransaction(String action) {
        if (action != null) {
            startZipiTimer(action);
        }
    }

    private void startZipiTimer(String action) {
        zipiTimer = ZipiAPI.startOuterTimer(action);
        zipiTimer.setSource(NodeID.getSelf().toString());
    }
    
    public void commit(Object additionalData) {
        log.debug("commit");
        zipiTimer.stopAndClear();
    }
    
}

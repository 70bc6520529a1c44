/*
 * Performance event used by the start and stop calls. It holds the resource counter set and the
 * perf indication logged at start, so the stop call can turn off counting and log that same
 * indication again.
 */
package com.ibm.cognos.aurora.core.logging.ipf;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogPerfIndication;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;

public class IPFPerfLogEvent extends PerfLogEvent {
    private CCLResourceCounterSet rcs = null;
    private LogPerfIndication     perfInd = null;

    public IPFPerfLogEvent(String className, String methodName, CCLResourceCounterSet rcs) {
        super(className, methodName);
        this.rcs = rcs;
    }

    public void enableResourceCounter() {
        // The counter methods delegate to rcs and would throw if it were null.
        rcs.enableResourceCounter();
    }

    public void disableResourceCounter() {
        rcs.disableResourceCounter();
    }

    @Override
    public boolean isIPFPerfLogEvent() {
        // Returning true lets stopPerfDebug cast the event to this type.
        return true;
    }

    public boolean isLog4jPerfLogEvent() {
        return false;
    }

    public LogPerfIndication getPerfIndication() {
        return perfInd;
    }

    public void setPerfIndication(LogPerfIndication perfInd) {
        this.perfInd = perfInd;
    }
}

/*
 * Pairs a performance event with a counter set. It forwards the start and stop calls to that set,
 * and adds the set's own text as the last field of its log line.
 */
package com.ibm.cognos.aurora.core.logging.log4j;

import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;

/**
 * A performance event written through log4j; its text ends with the counters measured between
 * enableResourceCounter and disableResourceCounter.
 */
public class Log4jPerfLogEvent extends PerfLogEvent
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization leaves the counter set out of the stored event.
     */
    private final transient ResourceCounterSet rcs;

    public Log4jPerfLogEvent(String className, String methodName, ResourceCounterSet rcs)
    {
        super(className, methodName);
        this.rcs = rcs;
    }

    public void enableResourceCounter()
    {
        rcs.enableResourceCounter();
    }

    public void disableResourceCounter()
    {
        rcs.disableResourceCounter();
    }

    @Override
    public boolean isLog4jPerfLogEvent()
    {
        // Lets callers pick out this kind of event without instanceof.
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + '\t' + rcs;
    }
}

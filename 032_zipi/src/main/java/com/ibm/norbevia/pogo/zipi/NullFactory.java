/*
 * Holds one shared no-op instance for each tracing type, each taken from its implementation's
 * getInstance. The NULL constants on ZipiID, ZipiEvent, ZipiTimer, ZipiLogger, ThreadContext and
 * Storage are assigned from these fields, so code can return or compare against one placeholder
 * instead of null.
 */
package com.ibm.norbevia.pogo.zipi;

import com.ibm.norbevia.pogo.zipi.impl.NullThreadContext;
import com.ibm.norbevia.pogo.zipi.impl.NullZipiEvent;
import com.ibm.norbevia.pogo.zipi.impl.NullZipiID;
import com.ibm.norbevia.pogo.zipi.impl.NullZipiLogger;
import com.ibm.norbevia.pogo.zipi.impl.NullZipiMBean;
import com.ibm.norbevia.pogo.zipi.impl.NullZipiStorage;
import com.ibm.norbevia.pogo.zipi.impl.NullZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBean;

/**
 * Container for the Null implementation of all PT classes.
 */
public class NullFactory {

    /**
     * Reached through ZipiID.NULL; BaseRequestAdapter.getZipiID returns it.
     */
    public static final ZipiID NULL_ID = NullZipiID.getInstance();
    public static final ZipiEvent NULL_EVENT = NullZipiEvent.getInstance();
    public static final ZipiTimer NULL_TIMER = NullZipiTimer.getInstance();
    public static final ZipiLogger NULL_LOGGER = NullZipiLogger.getInstance();
    public static final ThreadContext NULL_THREAD_CONTEXT =
                                                NullThreadContext.getInstance();
    public static final Storage NULL_STORAGE = NullZipiStorage.getInstance();
    public static final ZipiMBean NULL_MBEAN = NullZipiMBean.getInstance();

}

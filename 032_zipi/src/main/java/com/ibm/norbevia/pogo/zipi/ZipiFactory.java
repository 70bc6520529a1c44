/*
 * Static entry point sharing one config, one storage and one logger across the process. Storage
 * and logger start as the no-op NULL objects and become real only after initialize. After
 * fullReset they are NULL objects again. Each timer method goes through getLogger, so the enabled
 * flag from config is checked on every call.
 */
package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.norbevia.pogo.zipi.impl.HttpServletRequestAdapter;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanConfig;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvents;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStorage;
import com.ibm.norbevia.pogo.zipi.impl.ZipiWallTime;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory Methods for the various zipi classes.
 */
public class ZipiFactory {
    private final static ZipiConfig zipiConfig =
                    new ZipiMBeanConfig();

    /**
     * Replaced only by initialize and fullReset; getStorage, reset, dump and drainEvents act on
     * whatever is here at call time.
     */
    private static Storage zipiStorage = Storage.NULL;
    private static ZipiLogger zipiLogger = ZipiLogger.NULL;
    /**
     * Stays 0 until initialize reads the local process id.
     */
    private static int localProcessID;


    public static ZipiTimer startTimer() {
        return getLogger().startTimer();
    }


    public static ZipiTimer startTimer(String action) {
        return getLogger().startTimer(action);
    }


    public static ZipiTimer startTimer(HttpServletRequest request) {
        // The servlet request is wrapped in an adapter, so the logger only sees the RequestAdapter
        // form.
        return getLogger().startTimer(new HttpServletRequestAdapter(request));
    }


    public static ZipiTimer startTimer(RequestAdapter request) {
        return getLogger().startTimer(request);
    }


    public static ZipiTimer startTimer(MessageContext mc) {
        return getLogger().startTimer(mc);
    }


    public static ZipiTimer startConnectionTimer() {
        return getLogger().startConnectionTimer();
    }


    public static ZipiTimer getCurrentTimer() {
        return getLogger().getCurrentTimer();
    }

    public static void initialize() {
        initialize(new ZipiWallTime());
    }
    
    /**
     * Initialize the zipi storage and logger classes
     * 
     * @param wallTime
     */
    public static void initialize(ZipiWallTime wallTime) {
        localProcessID = MBeanUtils.getLocalProcessId();
        
        // The storage is initialized before the logger is built over it, and timers from that
        // logger record into this same storage.
        zipiStorage = new ZipiStorage(wallTime);
        zipiStorage.initialize();
        
        zipiLogger = new ZipiMBeanLogger(zipiStorage);
    }


    /**
     * Clean up the zipi storage.
     */
    public static void reset() {
        zipiStorage.reset();
    }


    /**
     * Reset all zipi internal static state for testing purposes.
     */
    public static void fullReset() {
        // The config is final and is not touched here, so only storage, logger and process id
        // return to their start values.
        zipiStorage = Storage.NULL;
        zipiLogger = ZipiLogger.NULL;
        localProcessID = 0;
    }


    /**
     * Log the current state (debug)
     */
    public static void dump() {
        zipiStorage.dump();
    }
    
    
    private static ZipiLogger getLogger() {
        // Because the flag is read on each call, switching it in config affects the next timer
        // start without calling initialize again. Storage access does not pass through this check.
        return isLoggingEnabled() ? zipiLogger : ZipiLogger.NULL;
    }

    private static boolean isLoggingEnabled() {
        return getConfig().isZipiEnabled();
    }


    public static ZipiConfig getConfig() {
        return zipiConfig;
    }


    /**
     * @deprecated  use {@link ZipiFactory#getStorage()}.
     */
    @Deprecated
    public static ZipiReader getReader() {
        // Returns the same object as getStorage, typed as the narrower reader interface.
        return zipiStorage;
    }


    public static Storage getStorage() {
        return zipiStorage;
    }


    public static Collection<ZipiMBeanEvents> drainEvents() {
        return zipiStorage.drainEvents();
    }


    public static int getLocalProcessID() {
        return localProcessID;
    }

}

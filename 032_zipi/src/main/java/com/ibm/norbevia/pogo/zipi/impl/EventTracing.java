/*
 * Emits native tracing start and stop events on Windows through the zipi_etw library. initialize
 * loads the library only when os.name starts with "Windows". isEnabled is static, so one
 * successful load turns on tracing for every instance. Until then, both handle methods do nothing.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiID;

public class EventTracing {
    private static final PogoLogger log = PogoLogger.getLogger();
    
    
    private static final String DLL_NAME = "zipi_etw";
    private static final String MSG_TRYING_TO_LOAD_DLL = "Trying to load " + DLL_NAME;
    private static final String MSG_COULD_NOT_LOAD_DLL = "Could not load " + DLL_NAME;
    
    /**
     * Stays false on non-Windows systems and whenever loading fails.
     */
    private static boolean isEnabled; // is ETW enabled on Windows?

    public void initialize() {
        if ( isRunningOnWindows() ) {
             loadEtwDll();
        }
    }
     
    private boolean isRunningOnWindows() {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith( "Windows" );
    }
    
    private static void loadEtwDll() {
        log.info( MSG_TRYING_TO_LOAD_DLL );
        // Reset before each attempt so a failed reload leaves tracing off.
        isEnabled= false;
        try {
            System.loadLibrary(DLL_NAME);
            isEnabled= true;
        } catch( SecurityException e ) {
            // Either failure leaves tracing disabled. A security refusal is logged as a warning,
            // but a missing library only at debug level.
            log.warn( MSG_COULD_NOT_LOAD_DLL, e );
        } catch( UnsatisfiedLinkError e ) {
            log.debug( MSG_COULD_NOT_LOAD_DLL, e );
        }
    }
    
    /**
     * Create an ETW start event, we are about to start processing this request
     */
    public void handleEventCreated( ZipiID zipiID, ZipiMBeanEvent event ) {
        if ( isEnabled ) {
            // The native call gets the ID as a string and the event's step.
            createEtwStartEvent( zipiID.toString(), event.getStep() );
        }
    }

    private native void createEtwStartEvent( String zipiID, String step );

    public void handleEventSaved( ZipiID zid, ZipiMBeanEvent event ) {
        if ( isEnabled ) {
            // Also passes the elapsed time, action, object path, username and passport.
            createEtwStopEvent( zid.toString(), event.getStep(), event.getElapsedTime(), event.getAction(), event.getObjectPath(), event.getUsername(), event.getPassport() );
        }
    }
    
    /**
     * Create an ETW stop event, we are done with this request (in the current service)
     */
    private native void createEtwStopEvent( String zipiID, String step, long elapsedTime, String action, String objectPath, String username, String passport );
}

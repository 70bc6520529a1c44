package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQELoggerCppJni;

/**
 * QFWBridge is used to load the native (C++) JNI implementation of QFW.
 *
 */
public class QFWBridge
{
    /**
    *  Indicates if QFWBridge has been initialized
    */
    private static boolean isInitialized = false;

    private static XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QFWBridge", LogLevel.INFO);


    /**
     * Initialize QFWBridge - Java -> C/C++ bridge for QFW.
     * @return true if initialization succeeded
     */
    public static synchronized boolean initialize()
    {
        // Initialization runs at most once per JVM; the method is synchronized, so concurrent
        // callers wait and then see the flag already set.
        if ( !isInitialized )
        {
                             enableMDDSLogger("Configuration");
                             enableMDDSLogger("Connection");
                             enableMDDSLogger("Cancel");
                             enableMDDSLogger("3rdParty");
                             enableMDDSLogger("Metadata");
                             enableMDDSLogger("DataQuery");
                             enableMDDSLogger("DataQuery.MDX");
                             enableMDDSLogger("DataQuery.Format");
                             enableMDDSLogger("DataQuery.Perf");
                             enableMDDSLogger("DataQuery.Cache");

            // The native library is loaded only after the MDDS loggers are enabled, so those
            // loggers are active before cInitialize runs.
            System.loadLibrary( "QFWBridge" );

            // cInitialize throws exception if initialize fails
            cInitialize();

            // The flag is set only after cInitialize returns; if it throws, the flag stays false
            // and a later call repeats the whole sequence, including loadLibrary.
            isInitialized = true;
            logger.log("QFWBridge initialized successfully.");
        }
        return isInitialized;
    }

    /**
     * Enables the same event group under both the "MDDS" and "MDDS.PC" components, so each group
     * name produces two loggers passed to the native side.
     */
    private static void enableMDDSLogger(String eventGroup)
    {
        XQELogger lg = XQELog.getLogger(ServiceEnumeration.XQEODP, "MDDS", eventGroup, LogLevel.INFO);
        XQELoggerCppJni.enableLogger(lg);
        lg = XQELog.getLogger(ServiceEnumeration.XQEODP, "MDDS.PC", eventGroup, LogLevel.INFO);
        XQELoggerCppJni.enableLogger(lg);
    }


    /**
     * Terminates QFWBridge.
     * Currently does nothing.
     */
    public static synchronized void terminate()
    {
        // This early return means everything below is never reached: the library stays loaded and
        // isInitialized stays true for the life of the JVM.
        boolean doNothing = true;       // Just return.
        if ( doNothing )
            return;

        if ( isInitialized )
        {
            isInitialized = false;
            cTerminate();
            logger.log("QFWBridge terminated successfully.");
        }
    }

    /**
     * @return true if QFWBridge has been initialized; false if otherwise
     */
    public static boolean isInitialized()
    {
        return isInitialized;
    }


    ///
    /// Native methods are prefixed with c
    ///

    private static native void cInitialize() throws QFWException;

    private static native void cTerminate() throws QFWException;
}

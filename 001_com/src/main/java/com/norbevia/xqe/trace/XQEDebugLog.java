package com.norbevia.xqe.trace;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.remote.server.RemoteTraceServer;
import com.norbevia.xqe.util.io.MultiOutputStream;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Allows simple debug logging to the console, or remote port. All logging can be disabled for the non development
 * environment.
 */
public class XQEDebugLog
{
    private static final String XQE_DEBUG_LOGGING = "XQE_DEBUG_LOGGING";
    private static boolean enabled = false;
    public static XQEDebugPrintStream out = null;
    public static XQEDebugPrintStream err = null;
    static {
        initialize();
    }

    public static XQEDebugPrintStream newStream(OutputStream s)
    {
        try {
            // The global enabled flag is fixed at class load, so a stream made here never picks up
            // later configuration changes.
            return new XQEDebugPrintStream(s, enabled);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * @param enable
     *            if they are currently enabled for this session
     */
    public static XQEDebugPrintStream newStream(OutputStream s, boolean enable)
    {
        try {
            // Both the global flag and the per-session flag are passed on, and the stream gets
            // both.
            return new XQEDebugPrintStream(s, enabled, enable);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * This method goes through and grabs the stack traces for all running threads and checks if one of them corresponds
     * to the remote junit test runner. Then it goes through and checks if logging is enabled.
     */
    private static void initialize()
    {
        // The check inspects every live thread's stack, so the result depends on which threads
        // exist when the class loads.
        boolean devEnvironment = false;

        Map<Thread, StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
        for (StackTraceElement[] st : stackTraceMap.values()) {
            for (int i = 0; i < st.length; i++) {
                // A JUnit runner frame anywhere in any stack counts as development, and the scan
                // stops at once.
                if (st[i].getClassName().startsWith("org.eclipse.jdt.internal.junit.runner.RemoteTestRunner")) {
                    devEnvironment = true;
                    break;
                } else if (i == st.length - 1 && st[i].getClassName().startsWith("com.norbevia.xqe") //$NON-NLS-1$
                        && !st[i].getClassName().endsWith("DQServer") //$NON-NLS-1$
                        && !st[i].getClassName().endsWith("DynamicCubesAdminTool") //$NON-NLS-1$
                        && st[i].getMethodName().equals("main")) { //$NON-NLS-1$
                    // Only the bottom frame is tested here, so this matches a thread started from
                    // a main method of a com.norbevia.xqe class other than the excluded ones.
                    devEnvironment = true;
                }
            }
            if (devEnvironment) break;
        }

        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Any one of development mode, the config flag or the environment variable turns logging
        // on. A missing config counts as off for the config flag.
        enabled = devEnvironment || (null != config && config.getBooleanProperty("debugLogging[@enabled]", false)) || "true".equals(System.getenv(XQE_DEBUG_LOGGING)); //$NON-NLS-1$//$NON-NLS-2$
        MultiOutputStream outStream = new MultiOutputStream();
        MultiOutputStream errStream = new MultiOutputStream();
        // Console output defaults to on, and stays on when there is no config at all.
        if (null == config || config.getBooleanProperty("debugLogging.console[@enabled]", true)) { //$NON-NLS-1$
            outStream.addStream(System.out);
            errStream.addStream(System.err);
        }
        if (null != config && config.getBooleanProperty("debugLogging.remote[@enabled]", false)){ //$NON-NLS-1$
            RemoteTraceServer server = RemoteTraceServer.getInstance();
            outStream.addStream(server.getOutChannel().getOutputStream());
            errStream.addStream(server.getErrChannel().getOutputStream());
        }
        // Both streams are made even when nothing was added, so out and err are non-null unless
        // the encoding is unsupported.
        out = newStream(outStream);
        err = newStream(errStream);
    }
}

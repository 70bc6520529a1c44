/*
 * Sends trace messages to the shared log only while provider tracing is enabled, and logs stack
 * traces unconditionally.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.ibm.cubeservices.mdx.common.Common;

public class Debug {
    private static final Common common;

    static {
        common = Common.getInstance();
    }

    public static void println(String msg) {

        if (common.getCubics().traceEnabled()) {
        	common.getLog().print(99003, msg);
        }

    }

    public static void printStackTrace(Exception e) {

        common.getLog().logStackTrace(e, "CUBICS ENGINE:");

    }

}

package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * Log: the natural logarithm of a numeric expression. Alias of Ln; only the reported name differs.
 */
public class Log extends Ln {

    private static final String LOG_FUNCTION_NAME = "Log";

    /**
     * Error messages raised through the inherited code cite "Log".
     */
    @Override
    public String getName() {
        // Only the reported name is overridden, so evaluation stays exactly that of Ln.
        return LOG_FUNCTION_NAME;
    }
}

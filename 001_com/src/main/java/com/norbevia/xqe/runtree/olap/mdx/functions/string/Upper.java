/*
 * Reuses UCase unchanged and only reports a different function name, "Upper", from getName.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.string;

import com.norbevia.xqe.runtree.olap.mdx.functions.vb.UCase;

/**
 * Returns a string converted to uppercase.
 * 
 */
public class Upper extends UCase {

    private final static String UPPER_FUNCTION_NAME = "Upper";

    public String getName() {
        return UPPER_FUNCTION_NAME;
    }

}

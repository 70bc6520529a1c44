package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * ArcTan: the arc tangent of a numeric expression. Alias of Atan; only the reported name differs.
 */
public class ArcTan extends Atan {

    private static final String ARCTAN_FUNCTION_NAME = "ArcTan";

    /**
     * Error messages raised through the inherited code cite "ArcTan".
     */
    @Override
    public String getName() {
        return ARCTAN_FUNCTION_NAME;
    }
}

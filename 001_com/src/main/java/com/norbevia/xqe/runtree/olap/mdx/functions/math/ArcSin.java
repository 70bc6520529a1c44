package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * ArcSin: the arc sine of a numeric expression. Alias of Asin; only the reported name differs.
 */
public class ArcSin extends Asin {

    private static final String ARCSIN_FUNCTION_NAME = "ArcSin";

    /**
     * Error messages raised through the inherited code cite "ArcSin".
     */
    @Override
    public String getName() {
        return ARCSIN_FUNCTION_NAME;
    }
}

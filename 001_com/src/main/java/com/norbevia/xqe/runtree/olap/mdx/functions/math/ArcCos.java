package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * ArcCos: the arc cosine of a numeric expression. Alias of Acos; only the reported name differs.
 */
public class ArcCos extends Acos {

    private static final String ARCCOS_FUNCTION_NAME = "ArcCos";

    /**
     * Error messages raised through the inherited code cite "ArcCos".
     */
    @Override
    public String getName() {
        return ARCCOS_FUNCTION_NAME;
    }
}

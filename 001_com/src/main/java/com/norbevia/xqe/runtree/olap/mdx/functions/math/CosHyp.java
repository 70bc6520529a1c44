package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * CosHyp: the hyperbolic cosine of a numeric expression. Alias of Cosh; only the reported name differs.
 */
public class CosHyp extends Cosh {

    private static final String COSHYP_FUNCTION_NAME = "CosHyp";

    /**
     * Error messages raised through the inherited code cite "CosHyp".
     */
    @Override
    public String getName() {
        return COSHYP_FUNCTION_NAME;
    }
}

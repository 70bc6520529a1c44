package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * <pre>
 * 
 *   Name              : SinHyp
 *   
 *   Description       : Executes a SinHyp(numbers) function on an OLAP expression. 
 *   
 *   Returns           : Hyperbolic sine value of the numbers passed in.
 *   
 *   Variations        : We support 1 argument method call, /
 *                                    2 argument method call (no ordinal provided), /
 *                                    variable argument call.
 *   
 *   Necessary checks  : We check the following: 
 *      1) Check argument types parsed by FWK: /
 *      2) Function name is "SinHyp": /
 *      3) Are there 0 or 1 arguments provided, with a max argument number of Integer.MAX_VALUE: /
 *      4) Check that if the value is there to set the value is an double's: /
 * 
 * </pre> 
 */
public class SinHyp extends Sinh {
    /**
     * Alias of Sinh; only the reported name differs.
     */
    private static final String SINHYP_FUNCTION_NAME = "SinHyp";

    /**
     * Error messages raised through the inherited code cite "SinHyp".
     */
    @Override
    public String getName() {
        return SINHYP_FUNCTION_NAME;
    }
}

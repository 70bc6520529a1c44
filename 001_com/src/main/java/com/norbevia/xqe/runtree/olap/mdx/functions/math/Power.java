package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * <pre>
 * 
 *   Name              : Power
 *   
 *   Description       : Executes a Power(numberX, number) function on an OLAP expression. 
 *   
 *   Returns           : Power value of 'numberX' to the power of 'number'.
 *   
 *   Variations        : We support 1 argument method call, /
 *                                    2 argument method call.
 *   
 *   Necessary checks  : We check the following: 
 *      1) Check argument types parsed by FWK: /
 *      2) Function name is "Power": /
 *      3) Are there 1 or 2 arguments provided: /
 *      4) The value for 'numberX' is a number, string, 
 *         a string member does not accept an implied value/
 *      5) The value for 'number' is a number, string, 
 *         a string member does not accept an implied value/
 * 
 * </pre> 
 */
public class Power extends Pow {

    /**
     * Alias of Pow; all behaviour is inherited and only the reported name differs.
     */
    private static final String POWER_FUNCTION_NAME = "Power";

    /**
     * Overriding the name makes error messages raised in Pow.execute cite "Power".
     */
    @Override
    public String getName() {
        return POWER_FUNCTION_NAME;
    }
}

package com.norbevia.xqe.runtree.olap.mdx.functions.math;

/**
 * <pre>
 * 
 *   Name              : Rand
 *   
 *   Description       : Executes a Rand(x) function on an OLAP expression. 
 *   
 *   Returns           : Pseudo-random double value; 'x', if given, reseeds the generator.
 *   
 *   Variations        : We support 0 argument method call, /
 *                                    1 argument method call, /
 *                                    variable argument call.
 *   
 *   Necessary checks  : We check the following: 
 *      1) Check argument types parsed by FWK: /
 *      2) Function name is "Rand": /
 *      3) Are there 0 or 1 arguments provided, with a max argument number of Integer.MAX_VALUE: /
 *      4) Check that if the value is there to set the value is a double: /
 * 
 * </pre> 
 */
public class Rand extends Random {

    /**
     * Alias of Random; execution and seeding are inherited, only the reported name changes.
     */
    private static final String RAND_FUNCTION_NAME = "Rand";

    /**
     * Errors and lookups report "Rand" instead of "Random".
     */
    @Override
    public String getName() {
        return RAND_FUNCTION_NAME;
    }
}

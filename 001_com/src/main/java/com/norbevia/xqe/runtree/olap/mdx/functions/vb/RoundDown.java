package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import java.math.RoundingMode;

/**
 * Reuses all of Round's parameter handling and differs only in name and rounding mode.
 */
public class RoundDown extends Round {
    /**
     * The name of the function.
     */
    private static final String ROUNDDOWN_FUNCTION_NAME = "RoundDown";


    /**
     * Gets the name of this function.
     * 
     * @return The name of this function.
     * @see Function#getName()
     */
    @Override
    public String getName() {
        return ROUNDDOWN_FUNCTION_NAME;
    }


    @Override
    protected RoundingMode getRoundingMode()
    {
        // DOWN truncates toward zero, so RoundDown(2.789, 2) gives 2.78 and -2.789 gives -2.78.
        return RoundingMode.DOWN;
    }

}

/*
 * Swaps in a different rounding mode while keeping everything else it inherits from Round.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import java.math.RoundingMode;

public class RoundUp extends Round {
    private static final String ROUNDUP_FUNCTION_NAME = "RoundUp";

    @Override
    public String getName() {
        return ROUNDUP_FUNCTION_NAME;
    }

	@Override
	protected RoundingMode getRoundingMode() {
		// UP rounds away from zero, so at whole-number scale 2.1 becomes 3 and -2.1 becomes -3.
		return RoundingMode.UP;
	}
    
}

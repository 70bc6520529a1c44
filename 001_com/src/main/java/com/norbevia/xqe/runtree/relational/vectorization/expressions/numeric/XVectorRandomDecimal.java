/*
 * Random column seeded from a decimal; longValue drops any fraction, so a seed of 42.9 acts as 42.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import java.math.BigDecimal;

public class XVectorRandomDecimal extends XVectorRandom
{
    private static final long serialVersionUID = 1L;

    public XVectorRandomDecimal(BigDecimal seed, int inOutputColumnNo)
    {
        super(inOutputColumnNo);
        setSeed(seed.longValue());
    }
}

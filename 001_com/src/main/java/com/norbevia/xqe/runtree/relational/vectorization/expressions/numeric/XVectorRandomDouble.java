/*
 * Random column seeded from a double truncated toward zero, so seeds 3.7 and 3.2 give the same
 * sequence.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

public class XVectorRandomDouble extends XVectorRandom
{
    private static final long serialVersionUID = 1L;

    public XVectorRandomDouble(double seed, int inOutputColumnNo)
    {
        super(inOutputColumnNo);
        setSeed(new Double(seed).longValue());
    }
}

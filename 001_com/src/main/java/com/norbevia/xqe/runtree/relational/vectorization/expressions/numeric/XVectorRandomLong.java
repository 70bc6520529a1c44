/*
 * Random column seeded with the given long, replacing the default seed set by the superclass
 * constructor.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

public class XVectorRandomLong extends XVectorRandom
{
    private static final long serialVersionUID = 1L;

    public XVectorRandomLong(long seed, int inOutputColumnNo)
    {
        super(inOutputColumnNo);
        setSeed(seed);
    }
}

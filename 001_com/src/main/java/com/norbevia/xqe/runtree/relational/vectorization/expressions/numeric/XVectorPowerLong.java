/*
 * Raises each long input value to a fixed double exponent; the long is widened to double for
 * Math.pow, so the result is a double even for whole powers.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorNumericFunctionLong;

public class XVectorPowerLong extends XVectorNumericFunctionLong
{
    private static final long serialVersionUID = 1L;
    private double exponent;

    public XVectorPowerLong(int columnNo, double n, int outputColumnNo)
    {
        super(columnNo, outputColumnNo);
        exponent = n;
    }

    @Override
    public double getResult(long l)
    {
        return Math.pow(l, exponent);
    }
}

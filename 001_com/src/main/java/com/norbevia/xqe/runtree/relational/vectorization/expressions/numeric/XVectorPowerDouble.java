/*
 * Raises each double input value to a fixed exponent chosen at construction; getResult maps one
 * value, and both column numbers go to the superclass.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorNumericFunctionDouble;

public class XVectorPowerDouble extends XVectorNumericFunctionDouble
{
    private static final long serialVersionUID = 1L;
    private double exponent;

    public XVectorPowerDouble(int columnNo, double n, int outputColumnNo)
    {
        super(columnNo, outputColumnNo);
        exponent = n;
    }

    @Override
    public double getResult(double d)
    {
        return Math.pow(d, exponent);
    }
}

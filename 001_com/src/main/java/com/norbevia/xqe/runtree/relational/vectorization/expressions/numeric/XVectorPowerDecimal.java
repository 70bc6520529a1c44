/*
 * Computes a fixed power of each decimal input value; getResult converts the value to double
 * before Math.pow, so the result is a double and the exponent is set once at construction.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorNumericFunctionDecimal;

import java.math.BigDecimal;

public class XVectorPowerDecimal extends XVectorNumericFunctionDecimal
{
    private static final long serialVersionUID = 1L;
    private double exponent;

    public XVectorPowerDecimal(int columnNo, double n, int outputColumnNo)
    {
        super(columnNo, outputColumnNo);
        exponent = n;
    }

    @Override
    public double getResult(BigDecimal d)
    {
        return Math.pow(d.doubleValue(), exponent);
    }
}

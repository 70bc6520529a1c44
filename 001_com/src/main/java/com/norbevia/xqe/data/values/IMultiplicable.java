/*
 * Marks values that support multiplying by another IValue and being set from one.
 */
package com.norbevia.xqe.data.values;

public interface IMultiplicable extends IValue
{
    public void multiply(IValue nValue);
    public void set(IValue iValue);
}

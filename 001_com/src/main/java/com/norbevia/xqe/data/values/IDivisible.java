/*
 * Marks values that support dividing by another IValue and being set from one.
 */
package com.norbevia.xqe.data.values;

public interface IDivisible extends IValue
{
    public void divide(IValue nValue);
    public void set(IValue iValue);
}

/*
 * Marks values that support adding another IValue and being set from one.
 */
package com.norbevia.xqe.data.values;

public interface IAddable extends IValue
{
    public void add(IValue nValue);
    public void set(IValue iValue);
}

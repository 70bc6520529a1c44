/*
 * Marks values that support subtracting one IValue or two operands, and being set from one.
 */
package com.norbevia.xqe.data.values;

public interface ISubtractable extends IValue
{
    public void subtract(IValue nValue);
    public void subtract(IValue nFirstValue, IValue nSecondValue);    
    public void set(IValue iValue);
}

/*
 * Contract for values that take another IValue through append and set.
 */
package com.norbevia.xqe.data.values;

public interface IAppendable extends IValue
{
    public void append(IValue data);
    
    public void set(IValue data);
}

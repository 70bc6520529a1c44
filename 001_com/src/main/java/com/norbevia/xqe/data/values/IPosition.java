package com.norbevia.xqe.data.values;

/**
 * An interface use by value classes that support finding the position of a value within a value.
 */
public interface IPosition extends IValue
{
    /**
     * Returns where search occurs inside this value.
     */
    public long position(IValue search);
}

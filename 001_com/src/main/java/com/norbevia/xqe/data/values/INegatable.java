package com.norbevia.xqe.data.values;

/**
 * An IValue which supports negation
 */
public interface INegatable extends IValue
{
    /**
     * Flips the sign of this value in place.
     */
    public void negate();
}

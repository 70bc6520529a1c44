/*
 * Looks up an IValue by an arbitrary key object through get.
 */
package com.norbevia.xqe.data.values;

public interface IElementRef
{
    public IValue get(Object key);
}

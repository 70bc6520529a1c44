package com.ibm.cognos.aurora.core.util.collection;

/**
 * Maps an item of one type to one of another.
 */
public interface IMapper<T, S>
{
    /**
     * The type order is result first, source second: IMapper<T, S> maps S to T.
     */
    T map(S item);
}

package com.ibm.cognos.aurora.core.util.collection;

import java.util.Iterator;

/**
 * The items of another iterable, each mapped as the iteration reaches it.
 *
 * @param <T> the type of the items given
 * @param <S> the type of the source's items
 */
public class MappingIterable<T, S> implements Iterable<T>
{
    private final Iterable<S> mSource;
    private final IMapper<T, S> mMapper;

    public MappingIterable(Iterable<S> source, IMapper<T, S> mapper)
    {
        mSource = source;
        mMapper = mapper;
    }

    public Iterator<T> iterator()
    {
        final Iterator<S> it = mSource.iterator();
        return new Iterator<T>()
        {
            public boolean hasNext()
            {
                return it.hasNext();
            }

            public T next()
            {
                // Maps on each next call and keeps nothing, so iterating twice calls the mapper
                // twice per item.
                return mMapper.map(it.next());
            }

            public void remove()
            {
                // Removes the source's current item, when the source allows it.
                it.remove();
            }
        };
    }
}

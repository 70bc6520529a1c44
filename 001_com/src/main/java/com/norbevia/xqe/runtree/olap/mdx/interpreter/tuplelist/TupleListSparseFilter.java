/*
 * Tracks which ordinals of a tuple list are enabled by holding them in an ordered set, so
 * counting, lookup and finding the next enabled ordinal all come from the set's ordering; enabling
 * an ordinal twice keeps one entry.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.util.pool.XQELongPool;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class implements TupleListFilter ADT as a TreeSet of long integers - ordinals.
 * Each of those ordinals reference tuple in a corresponding tuple list. 
 */

public class TupleListSparseFilter implements ITupleListFilter
{

    public static final long BITS_PER_ORDINAL = 128;//2^7

    TreeSet<Long> enabledTuples = new TreeSet <Long>();

    public long cardinality()
    {
        return enabledTuples.size();
    }

    public void disable( long tupleOrd )
    {
        enabledTuples.remove( tupleOrd );
    }

    public void enable( long tupleOrd )
    {
        enabledTuples.add( XQELongPool.getLong( tupleOrd ) );
    }

    public boolean isEnabled( long tupleOrd )
    {
        return enabledTuples.contains( tupleOrd );
    }

    public long length()
    {
        // Length is one past the largest enabled ordinal, not the count: enabled {2, 7} gives 8,
        // while cardinality gives 2.
        if( enabledTuples.isEmpty() )
            return 0;
        else
            return enabledTuples.last() + 1;
    }

    public long nextEnabledTuple( long tupleOrd )
    {
        // tailSet includes its bound, so an enabled tupleOrd returns itself; -1 means no enabled
        // ordinal at or after it.
        SortedSet<Long> temp = enabledTuples.tailSet( tupleOrd );
        if( temp.isEmpty() )
            return -1;
        else
            return temp.first();
    }

    public void set( long tupleOrd, boolean enabled )
    {
        if( enabled )
            enable( tupleOrd );
        else
            disable( tupleOrd );
    }



}

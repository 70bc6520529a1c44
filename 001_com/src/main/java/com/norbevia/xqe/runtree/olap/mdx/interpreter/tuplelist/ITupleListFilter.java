package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

/**
 * A TupleListFilter is an IOrdinalFilter for a TupleList. It can be used to soft-filter the values
 * in a TupleList with better space utilization and without the need to re-instantiate the
 * TupleList.
 *
 */
public interface ITupleListFilter extends IOrdinalFilter {
    /**
     * Max index plus 1.
     *
     */

    public long length();

    /**
     * @param lastOrd the tuple position in original TL
     * @return the next enabled tuple position in original TL if exist
     */
    public long nextEnabledTuple(long lastOrd);

}

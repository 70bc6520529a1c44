package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

/**
 * A OrdinalFilter is used in TupleListFilter to determine whether or not a tuple is enabled in a
 * TupleList.
 *
 */

public interface IOrdinalFilter {
    /**
     * Count of enabled ordinals.
     *
     */

    public long cardinality();

    /**
     * Determine whether an ordinal is currently enabled.
     *
     * Parameters: Ordinal to check
     *
     * @param ord
     *
     * @return True if and only if the argument ordinal is enabled.
     */

    public boolean isEnabled(long ord);

    /**
     * Enable an ordinal.
     *
     * Parameters: Ordinal to enable
     *
     * @param ord
     *
     */

    public void enable(long ord);

    /**
     * Disable an ordinal. No operation if already disabled.
     *
     * Parameters: Ordinal to disable
     *
     * @param ord
     *
     */

    public void disable(long ord);

    /**
     * Set an ordinal enabled or disabled based on the enabled parameter.
     *
     * Parameters: Ordinal to find or replace enabled boolean to enable
     *
     * @param ord
     * @param enabled
     *
     */
    public void set(long ord, boolean enabled);
}

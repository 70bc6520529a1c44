package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.util.primitive.HashSetLong;

/**
 * An OrdinalFilter implemented as a set of ordinals. The enabled ordinals are stored in a HashSet.
 * This is very space-efficient when few ordinals are enabled out of a large sequence.
 *
 */
public class OrdinalSparseFilter implements IOrdinalFilter {
    /**
     * Set of all the enabled ordinals. HashSet is used for memory efficiency, and so this class
     * should not be used in cases where most ordinals are enabled.
     */
    private HashSetLong enabledOrdinals;

    public OrdinalSparseFilter() {
        enabledOrdinals = new HashSetLong();
    }

    /**
     * Count of enabled ordinals.
     *
     * Returns: Count of enabled ordinals.
     *
     * @return
     */
    @Override
    public long cardinality() {
        // Counts distinct ordinals: enabling the same ordinal twice still counts once.
        return enabledOrdinals.size();
    }

    /**
     * Determine whether an ordinal is currently enabled.
     *
     * Parameters: Ordinal to check
     *
     * @param theOrdinal
     *
     * @return True if and only if the argument ordinal is enabled.
     */
    @Override
    public boolean isEnabled(long theOrdinal) {
        return enabledOrdinals.contains(theOrdinal);
    }

    /**
     * Enable an ordinal.
     *
     * Parameters: Ordinal to enable
     *
     * @param theOrdinal
     *
     */
    @Override
    public void enable(long theOrdinal) {
        // Every enabled ordinal takes a set entry, so memory grows with the count of enabled
        // ordinals rather than with the list length.
        enabledOrdinals.add(theOrdinal);
    }

    /**
     * Disable an ordinal. No operation if already disabled.
     *
     * Parameters: Ordinal to disable
     *
     * @param theOrdinal
     *
     */
    @Override
    public void disable(long theOrdinal) {
        // Removing an ordinal that is not present does nothing.
        enabledOrdinals.remove(theOrdinal);
    }

    /**
     * Set an ordinal enabled or disabled based on the enabled parameter.
     *
     * Parameters: Ordinal to find or replace enabled boolean to enable
     *
     * @param theOrdinal
     * @param enabled
     *
     */
    @Override
    public void set(long theOrdinal, boolean enabled) {
        if (enabled) {
            enable(theOrdinal);
        } else {
            disable(theOrdinal);
        }
    }
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import java.util.Arrays;

/**
 * A container class for an array of level numbers that reflects the hierarchies of a dimension.
 */
public class LevelSet implements Comparable<LevelSet> {
    /** The level index of each hierarchy in a dimension to track. */
    private final int[] levelIdxInCubeHierOrder;

    /**
     * Non-default constructor.
     * @param levelIndexesInCubeHierOrder  level indexes
     */
    public LevelSet(int[] levelIndexesInCubeHierOrder) {
        // The array is kept, not copied; superset changes it in place, so callers sharing the
        // array see those changes.
        this.levelIdxInCubeHierOrder = levelIndexesInCubeHierOrder;
    }

    /**
     * Return the caller a reference to the internal data array.
     * @return the int[] storing the level indexes
     */
    public int[] getIndexes() {
        // Returns the live array; writes through it change this LevelSet, its hashCode and equals.
        return levelIdxInCubeHierOrder;
    }

    /**
     * {@inheritDoc}
     *
     * If every level index in this LevelSet is less than or equal to the corresponding index in `o`, this LevelSet
     * is considered greater than `o`; if every one is greater than or equal, it is considered less than `o`.
     * Equal or otherwise mixed LevelSets compare as 0.
     */
    @Override
    public int compareTo(LevelSet o) {
        // Only a partial order: mixed sets compare as 0 although equals is false, so this ordering
        // does not agree with equals and is not suited to sorted collections. Both arrays are
        // assumed to be the same length; a shorter other array throws
        // ArrayIndexOutOfBoundsException.
        if (Arrays.equals(levelIdxInCubeHierOrder, o.levelIdxInCubeHierOrder)) {
            return 0;
        } else {
            boolean allLowerEqual = true;
            boolean allGreaterEqual = true;
            for (int j = 0; j < levelIdxInCubeHierOrder.length; j++) {
                if (levelIdxInCubeHierOrder[j] < o.levelIdxInCubeHierOrder[j]) {
                    allLowerEqual = false;
                } else if (levelIdxInCubeHierOrder[j] > o.levelIdxInCubeHierOrder[j]) {
                    allGreaterEqual = false;
                }
            }

            // Lower level indexes rank higher: [1,2] against [2,2] gives -1 from [2,2] and 1 from
            // [1,2].
            if (allGreaterEqual) {
                return 1;
            } else if (allLowerEqual) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * See Object.hashCode().
     * @return a hash code for this array of indexes
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(levelIdxInCubeHierOrder);
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * @param o the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LevelSet)) {
            return false;
        }
        return Arrays.equals(this.levelIdxInCubeHierOrder, ((LevelSet) o).levelIdxInCubeHierOrder);
    }

    /**
     * String form of the level indexes, useful for debugging.
     * @return String representation of the array of indices.
     */
    @Override
    public String toString() {
        return Arrays.toString(levelIdxInCubeHierOrder);
    }

    /**
     * Return the size of this levelSet.
     * @return the number of hierarchical level indexes in this LevelSet.
     */
    public int size() {
        return levelIdxInCubeHierOrder.length;
    }

    /**
     * Return a deep copy of this LevelSet.
     * @return a deep copy of this LevelSet
     */
    public LevelSet copy() {
        // Copies the array so the copy can be raised by superset without changing this set.
        return new LevelSet(Arrays.copyOf(levelIdxInCubeHierOrder, size()));
    }

    /**
     * Raise each level index of this LevelSet to at least the corresponding index of `other`.
     * @param other the levelSet to be included in this one.
     * @throws IllegalArgumentException if the values in `other` are not the same size
     */
    public void superset(LevelSet other) {
        if (levelIdxInCubeHierOrder.length != other.levelIdxInCubeHierOrder.length) {
            throw new IllegalArgumentException("LevelSets are for different hierarchy counts");
        }
        // Takes the element-wise maximum in place; example: [1,3] superset [2,2] becomes [2,3].
        // This changes hashCode, so a LevelSet stored in a hash collection must not be raised.
        for (int i = 0; i < levelIdxInCubeHierOrder.length; i++) {
            if (levelIdxInCubeHierOrder[i] < other.levelIdxInCubeHierOrder[i]) {
                levelIdxInCubeHierOrder[i] = other.levelIdxInCubeHierOrder[i];
            }
        }
    }
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.metadata.IMember;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The root of a measure-level aggregate calculation graph: the leaf levels with every measure of
 * the cube. Every other level set with measures can be rolled up from it, so it ranks above all
 * of them and equals only another leaf set of the same levels.
 */
public class LeafLevelSetWithMeasures extends LevelSetWithMeasures {

    public LeafLevelSetWithMeasures(int[] levelIndexesInCubeHierOrder, IMember[] theMeasures) {
        super(levelIndexesInCubeHierOrder, theMeasures);
    }

    /**
     * Used by copy: takes the measures as a set already built, so they are not collected again
     * from an array.
     */
    private LeafLevelSetWithMeasures(int[] levelIndexesInCubeHierOrder, Set<IMember> theMeasures) {
        super(levelIndexesInCubeHierOrder, theMeasures);
    }

    @Override
    public int compareTo(LevelSet o) {
        // -1: this can roll up to the other; two leaf sets are alike.
        return o instanceof LeafLevelSetWithMeasures ? 0 : -1;
    }

    /**
     * Only the level indexes are compared; the measures are ignored, so two leaf sets over the
     * same levels are equal whatever measures they carry.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LeafLevelSetWithMeasures
                && Arrays.equals(getIndexes(), ((LeafLevelSetWithMeasures) o).getIndexes());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Both the index array and the measure set are new, so changing the copy leaves this set
     * unchanged.
     */
    @Override
    public LevelSetWithMeasures copy() {
        return new LeafLevelSetWithMeasures(Arrays.copyOf(getIndexes(), size()), new HashSet<IMember>(getMeasures()));
    }
}

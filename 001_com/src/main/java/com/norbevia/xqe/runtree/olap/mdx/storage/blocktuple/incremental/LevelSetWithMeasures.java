package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LevelSetWithMeasures extends LevelSet {

    private final Set<IMember> measures;

    public LevelSetWithMeasures(int[] levelIndexesInCubeHierOrder, IMember[] theMeasures) {
        super(levelIndexesInCubeHierOrder);
        measures = new HashSet<IMember>(theMeasures.length);
        for (IMember m : theMeasures) {
            measures.add(m);
        }
    }

    public LevelSetWithMeasures(int[] levelIndexesInCubeHierOrder, Set<IMember> theMeasures) {
        super(levelIndexesInCubeHierOrder);
        // The given set is kept without copying, so superset() also changes the caller's set.
        measures = theMeasures;

    }

    @Override
    public int compareTo(LevelSet o) {
        LevelSetWithMeasures other = (LevelSetWithMeasures) o;
        // A leaf set always ranks below this one, whatever the levels or measures.
        if (other instanceof LeafLevelSetWithMeasures) {
            return 1; // other is leaf..this is not
        }
        int levelCompare = super.compareTo(o);
        // Equal level rank but different level indexes means neither can roll up to the other, so
        // measures are not compared.
        if (levelCompare == 0 && !Arrays.equals(getIndexes(), other.getIndexes()))
            return 0;
        // 0 - these two levels are common denominator of each other else,
        // 1 - this is smaller union than other - i.e. other can rollup to this
        // -1- this is larger than other - i.e. this can rollup to other
        if (levelCompare != 0) {
            // but if measure set also rolls up
            Set<IMember> sourceMeasures;
            Set<IMember> targetMesures;
            // With levelCompare 1 the other set's measures are the rollup source; with -1 this
            // set's measures are.
            if (levelCompare == 1) {
                sourceMeasures = other.measures;
                targetMesures = measures;
            } else {
                sourceMeasures = measures;
                targetMesures = other.measures;
            }
            // it is possible for an m in target measures to not exist in source
            // measures when set of measure members are different
            for (IMember m : targetMesures) {
                // A target measure passes only if the source set also holds it and it can be
                // rolled up; a single failing measure makes the pair unrelated.
                boolean targetMeasureOk = sourceMeasures.contains(m) ? 
                        AggregateCalculationEngine.canRollupMeasure(m) : false;
                if (!targetMeasureOk) {
                    return 0;
                }
            }

            return levelCompare;
        } else {
            // same levels - compare the measure sets
            if (this.measures.size() == other.measures.size())
                return 0;
            if (this.measures.containsAll(other.measures))
                return -1;
            if (other.measures.containsAll(this.measures))
                return 1;
        }
        // no relationship
        return 0;
    }

    @Override
    public int hashCode() {
        // Measures are left out of the hash, so sets that are equal still share a hash code.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LevelSetWithMeasures && !(o instanceof LeafLevelSetWithMeasures)) {
            if (!super.equals(o))
                return false;
            
            LevelSetWithMeasures other = (LevelSetWithMeasures) o;
            // Equal sizes plus containsAll means the two measure sets hold the same members.
            if (this.measures.size() != other.measures.size())
                return false;
            return this.measures.containsAll(other.measures);
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + measures.toString();
    }

    @Override
    public LevelSetWithMeasures copy() {
        LevelSetWithMeasures copy = new LevelSetWithMeasures(Arrays.copyOf(getIndexes(), this.size()),
                (HashSet<IMember>) ((HashSet<IMember>) this.measures).clone());
        return copy;
    }

    public void superset(LevelSetWithMeasures other) {
        super.superset(other);
        // Measures are widened in place, together with the levels.
        this.measures.addAll(other.measures);
    }

    public Set<IMember> getMeasures() {
        return measures;
    }

}

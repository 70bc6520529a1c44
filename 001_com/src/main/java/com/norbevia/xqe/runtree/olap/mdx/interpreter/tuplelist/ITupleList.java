package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Interface for tuple list classes.
 *
 */
public interface ITupleList extends Iterable<ITuple> {
    /**
     * @return size of the TupleList. For the true size without overflow, call noOverflowSize().
     */
    public long size();

    /**
     * @return the true mathematical size of this TupleList.
     */
    public BigInteger noOverflowSize();

    /**
     * @return width of the TupleList
     */
    public int width();

    /**
     * Does a deep copy.
     *
     * @return
     * @throws UnsupportedOperationException
     */
    public ITupleList copy();

    /**
     * @return an iterator over the tuples of this TupleList
     */
    @Override
    public ITupleIterator iterator();

    /**
     * Finds the indices where a tuple appears in the TupleList
     *
     * @param tuple
     * @param findFirstOccurrenceOnly
     * @return list of indices
     */
    public List<Number> find(IMember[] tuple, boolean findFirstOccurrenceOnly);

    /**
     * @return the length of the tuplelist in terms of its own internal size.
     */
    public long listSize();

    /**
     * Indicates whether this TupleList contains no repeated tuples.
     *
     * @return true iff this TupleList contains no repeated tuples
     */
    public boolean getDistinctFlag();

    /**
     * Sets the flag to indicate whether this TupleList contains no repeated tuples.
     *
     * @param val
     *            true if this TupleList contains no repeated tuples
     */
    public void setDistinctFlag(boolean val);

    /**
     *
     * Replace the member at the specified position of every tuple with the given member.
     *
     * @param index
     *            - the position of the member to be changed
     * @param m
     *            - the member to be used in every tuple of this TupleList.
     *
     */
    public void replaceMember(int index, IMember m);

    /**
     *
     * Replace all the tuples at the specified index to contain the corresponding member at
     * memberArray. memberArray must have the same size as the TupleList. Calls on invalid TupleList
     * will have no effect.
     *
     * @param index
     *            - the index of the tuple to be changed
     * @param m
     *            - the member to be used in every tuple of this TupleList.
     * @return true - success. false - invalid operation.
     *
     */
    public boolean replaceMember(int index, IMember[] m);

    /**
     * @return true if the tupleList contains members of type NullMember
     */
    public boolean containsNullMembers();

    /**
     * Assumes the TupleList is expanded from a dimension.
     *
     * @param dimension
     * @return array of members of the TupleList if it is expanded from the given IDimension
     */
    public IMember[] getMembers(IDimension dimension);

    /**
     * Assumes the TupleList is expanded from a hierarchy.
     *
     * @param hierarchy
     * @return array of members of the TupleList if it is expanded from the given IHierarchy
     */
    public IMember[] getMembers(IHierarchy hierarchy);

    /**
     * Assumes the TupleList is expanded from a cross product of dimensions.
     *
     * @param dimensions
     * @return array of member arrays of corresponding to the appropriate dimensions given.
     */
    public IMember[][] getMembers(IDimension[] dimensions);

    /**
     * Assumes the TupleList is expanded from a cross product of hierarchies.
     *
     * @param hierarchies
     * @return array of member arrays of corresponding to the appropriate hierarchies given.
     */
    public IMember[][] getMembers(IHierarchy[] hierarchies);

    /**
     * Fills calculatedMemberSets and sets for this TupleList against the given cube. Both
     * collections are supplied by the caller and filled in place.
     */
    public void getCalculatedMemberSets(HashMap<CalculatedMember, Set> calculatedMemberSets, List<Set> sets, ICube cube);

    /**
     * True once invalid tuples have been removed from this TupleList, so callers can skip
     * repeating that pass.
     */
    public boolean getInvalidTuplesRemoved();

    public void setInvalidTuplesRemoved(boolean val);

    /**
     * True if any tuple holds a calculated member; getCalculatedMembers returns those members.
     */
    public boolean containsCalculatedMembers();

    public HashSet<IMember> getCalculatedMembers();

    public boolean containsMeasures();

    /**
     * Like find, but matches the given members against a sub-tuple of each tuple rather than the
     * whole tuple.
     */
    public List<Number> findSubTuple(IMember[] tuple, boolean findFirstOccurrenceOnly);

    /**
     * Returns this TupleList as a list of symmetric sets.
     *
     * @param splitAsymmetricSets
     *            whether an asymmetric TupleList may be split into symmetric subsets
     * @return list of symmetric sets
     */
    public List<Set> getSymmetricSets(boolean splitAsymmetricSets);
}

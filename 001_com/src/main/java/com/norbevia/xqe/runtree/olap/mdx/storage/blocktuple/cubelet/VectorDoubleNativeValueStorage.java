package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.VectorValue;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.Arrays;
import com.norbevia.xqe.util.primitive.CompactIntArrayList;
import com.norbevia.xqe.util.primitive.ConstantCompactIntArrayList;
import com.norbevia.xqe.util.primitive.IntArrayComparator;

import java.util.Collections;

/**
 * Value storage implementation which uses the underlying double value arrays
 * and keeps the memberIds sorted to correlate with them.
 *
 * This ensures the memberIds list is sorted to make quick work of lookups
 * for coordinates. When a value is added to this implementation the memberIds
 * are added to an internal list. Once all the data has been added it is
 * required to call the {@link #fixImpl() } method, which sorts the memberIds
 * together with the values and "seals" the implementation. Lookups via
 * {@link #getImpl} rely on that sorting, and {@link #putImpl} is no longer
 * allowed afterwards.
 *
 */
public class VectorDoubleNativeValueStorage extends AbstractDoubleValueStorage {

    private CompactIntArrayList memberIdList;

    private boolean fixed = false;

    public VectorDoubleNativeValueStorage(int memberIdArrayWidth) {
        memberIdList = new CompactIntArrayList(memberIdArrayWidth);
    }

    /**
     * Will get a value via the memberIds of the given value. Position specific
     * information is not considered.
     *
     * @param ordinalValue OrdinalValue specifying the key.
     * @return true, if the coordinate was found in this value storage.
     * @throws UnsupportedOperationException if ordinalValue is not a
     * {@link VectorValue}.
     */
    @Override
    public boolean getImpl(OrdinalValue ordinalValue) {
        if (!(ordinalValue instanceof VectorValue)) {
            throw new UnsupportedOperationException("Cannot get via an OrdinalValue.");
        }

        VectorValue avordinalValue = (VectorValue) ordinalValue;

        // Collections.binarySearch requires the list to be sorted by IntArrayComparator, which
        // only holds after fixImpl. A negative result means the memberIds were not found. If the
        // same memberIds were put twice, either of the matching positions may be returned.
        int position = Collections.binarySearch(memberIdList, avordinalValue.getMemberIds(), IntArrayComparator
                .getInstance());

        if (position < 0) {
            return false;
        }

        DoubleValue dv = buildValue(position);
        ordinalValue.setValue(dv);
        return true;
    }

    @Override
    public void putImpl(OrdinalValue ordinalValue) {
        // Once the lists are sorted, an appended entry would break both the sort order and the
        // alignment with the value arrays.
        if (fixed) {
            throw new IllegalStateException("Cannot add a value after fix() has been called.");
        }
        if (!(ordinalValue instanceof VectorValue)) {
            throw new UnsupportedOperationException("Cannot put via an OrdinalValue.");
        }

        VectorValue avordinalValue = (VectorValue) ordinalValue;

        // The memberIds are appended before super.putImpl stores the value, so the two lists stay
        // at equal length and the same index.
        memberIdList.add(avordinalValue.getMemberIds());

        super.putImpl(ordinalValue);
    }

    @Override
    public void fixImpl() {
        // fixImpl can be called more than once; only the first call sorts and seals, and later
        // calls do nothing.
        if (!fixed) {
            super.fixImpl();
            // The list is copied into a ConstantCompactIntArrayList before sorting, so the later
            // binary searches run against the sealed, unchanging copy.
            memberIdList = new ConstantCompactIntArrayList(memberIdList);
            // Sorting the memberId list moves the double values, format ids and value states in
            // step with it, so index i still names the same cell in every array. Without this,
            // binary searches would return positions whose values belong to another cell.
            Arrays.sort(memberIdList, getDoubleValues(), getFormatIds(), getValueStates());
            fixed = true;
        }
    }

    @Override
    protected long estimateSizeToHoldValues() {
        long baseSize = super.estimateSizeToHoldValues();

        long memberIdSize = memberIdList.estimateMemoryUsage();
        traceEstimatedSize(memberIdSize);

        return memberIdSize + baseSize;
    }

    /**
     * Calculate the estimated size for the memberIds loaded into this storage.
     *
     * @param cellCount number of cells
     * @param cellsHaveSameFormatIds true, if return value does not need to
     * reserve space for a format ordinal.
     * @param includeSizeOfValueStates true, if return value needs to reserve
     * space for storing value states.
     * @return long estimated bytes needed to hold this storage
     */
    public static long estimateSizeToHoldValues(long cellCount, boolean cellsHaveSameFormatIds,
            boolean includeSizeOfValueStates, int[] hierarchyCardinality,
            boolean[] moreThanOneMemberUsedInHier) {

        long baseSize = AbstractDoubleValueStorage.estimateSizeToHoldValues(cellCount, cellsHaveSameFormatIds,
                includeSizeOfValueStates);

        ArrayListInt hierCountsWithMoreThanOneMember = new ArrayListInt();
        // Both arrays are indexed by hierarchy, so hierarchyCardinality must be at least as long
        // as moreThanOneMemberUsedInHier.
        for (int i = 0; i < moreThanOneMemberUsedInHier.length; i++) {
            if (moreThanOneMemberUsedInHier[i]) {
                hierCountsWithMoreThanOneMember.add(hierarchyCardinality[i]);
            }
        }

        // Only hierarchies where more than one member is used take part in the estimate. For
        // example, with cardinalities {10, 500, 3} and flags {false, true, true}, only {500, 3}
        // are passed. The cell count is narrowed to int, so counts above Integer.MAX_VALUE do not
        // keep their value.
        long estimatedRetainedSizeOfMemberIds = CompactIntArrayList.estimateMemoryUsage(
                (int) cellCount, hierCountsWithMoreThanOneMember.toArray());
        traceEstimatedSize(estimatedRetainedSizeOfMemberIds);

        return baseSize + estimatedRetainedSizeOfMemberIds;
    }

    /**
     * This method is only here to secure that the correct estimateSizeToHoldValues method gets called.
     * This signature is not supported by VectorDoubleNativeValueStorage.  It uses hierarchy count instead.
     * @param cellCount
     * @param cellsHaveSameFormatIds
     * @param includeSizeOfValueStates
     * @throws UnsupportedOperationException no matter what.
     */
    public static long estimateSizeToHoldValues(long cellCount, boolean cellsHaveSameFormatIds,
            boolean includeSizeOfValueStates) {
        // This overload hides the inherited static signature, so callers cannot get an estimate
        // that leaves out the memberIds.
        throw new UnsupportedOperationException(
                "Use estimateSizeToHoldValues(long, boolean, boolean, int[])");
    }

    private static void traceEstimatedSize(long estimatedRetainedSizeOfOrdinalsObject) {
        if (TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            TRACE_LOGGER.log(String.format("memberIds retained size = %,d bytes",
                    estimatedRetainedSizeOfOrdinalsObject));
        }
    }

    /**
     * High performing method for getting a maximum amount of information from indexed location.
     *
     * @param index position of the cell in this storage
     * @param returnOrdinalValue reusable OrdinalValue in which the result is set.
     * @return OrdinalValue
     */
    @Override
    public OrdinalValue get(int index, OrdinalValue returnOrdinalValue) {
        VectorValue returnedOrdinalValueLarge;
        if (returnOrdinalValue == null) {
            returnedOrdinalValueLarge = new VectorValue(null, null);
        } else {
            returnedOrdinalValueLarge = (VectorValue) returnOrdinalValue;
        }

        // The memberIds array already held by the returned value is passed in for reuse. A
        // non-null returnOrdinalValue must be a VectorValue, or the cast above throws
        // ClassCastException.
        returnedOrdinalValueLarge.setMemberIds(memberIdList.get(index, returnedOrdinalValueLarge.getMemberIds()));
        returnedOrdinalValueLarge.setValue(buildValue(index));

        return returnedOrdinalValueLarge;
    }

    public boolean updateValue(OrdinalValue ov) {

        if (!(ov instanceof VectorValue)) {
            throw new UnsupportedOperationException("Cannot update via an OrdinalValue, need OrdinalValueLarge.");
        }
        // This search needs the sorted order from fixImpl, just like getImpl does.
        int position = Collections.binarySearch(memberIdList, ((VectorValue) ov).
                getMemberIds(), IntArrayComparator.getInstance());

        if (position < 0) {
            return false;
        }

        super.updateValue(position, ov);
        return true;

    }

    @Override
    public OrdinalValue createOrdinalValue() {
        return new VectorValue(null, null);
    }

    public int getMemberIdArrayWidth() {
        return memberIdList.getArrayWidth();
    }

    public int[] getBytesPerHierarchyStats() {
        return memberIdList.getMemoryUsageStats();
    }

    /**
     * Convenience on the way toward directly referencing indices of the storage.
     *
     * @param ordinalValue specifying a vector of memberIds.
     * @return location of vector of memberIds in ValueStorage
     */
    @Override
    public int getIndex(OrdinalValue ordinalValue) {
        // The raw binarySearch result is returned, so a value below zero means the vector is not
        // stored. Any OrdinalValue that is not a VectorValue fails the cast with
        // ClassCastException here, unlike the UnsupportedOperationException thrown by getImpl.
        return Collections.binarySearch(memberIdList, ((VectorValue) ordinalValue).
                getMemberIds(), IntArrayComparator.getInstance());
    }
}

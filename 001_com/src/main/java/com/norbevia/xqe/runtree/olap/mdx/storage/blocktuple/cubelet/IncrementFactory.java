package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.VectorValue;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;
import com.norbevia.xqe.util.primitive.LongArrayList;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for applying incremental write backs to a cubelet base ordinal valued
 * storage.
 *
 */
public class IncrementFactory {

    /**
     * Build an increment to add to the cubelet. 
     * 
     * @param baseValues the existing stored values in the cubelet.  We don't directly alter this cubelet's stored
     * values, we only query it.
     * @param previousIncrement the previous increment - values from this increment
     * will be packed in to the new increment.
     * @param ordinals only set for linear storage - these are the ordinals of the
     * duplicate tuples that are to be stored in the new increment.  At index i, there's a corresponding
     * {@link TupleValue} in tupleValues, that corresponds to this new value.  
     * @param memberIds for multidimensional storage - these are the member id's of the
     * duplicate tuples that are to be stored in the new increment.  Each element in this list
     * is a tuple of member ids.  At index i, there's a corresponding 
     * {@link TupleValue} in tupleValues, that corresponds to this new value.
     * @param tupleValues the regular {@link TupleValue}'s that are to be stored in the new
     * increment.  The index of the TupleValue corresponds also to the index of either:
     * 
     *         <ul> 
     *             <li>a long value in the ordinals list, if we are in the linear storage case, or
     *             <li>an array of member ids in the memberIds list.
     *         </ul>
     * 
     * @param cellCombiner the {@link ICellCombiner} that combines two cells' values together.
     *           
     * @return the new increment.
     */
    @SuppressWarnings("boxing")
    public static IIncrementalOrdinalValueStorage buildIncrement(IOrdinalValueStorage baseValues,
            IIncrementalOrdinalValueStorage previousIncrement,
            LongArrayList ordinals,
            List<int[]> memberIds,
            List<TupleValue> tupleValues,
            ICellCombiner cellCombiner) {
        // Member ids take precedence, so a non-null memberIds list selects multidimensional
        // storage even when ordinals is also given.
        boolean isMemberIds = memberIds != null;

        // The new storage starts as a copy of the previous increment, so the values it already
        // holds carry over into the new increment.
        IIncrementalOrdinalValueStorage newStorage = createNewStorage(baseValues, previousIncrement,
                isMemberIds);

        // This counts values that are absent from the base storage; it starts from the previous
        // increment's count because those values are copied in.
        int newNumUniqueValues = 0;
        if (previousIncrement != null) {
            // creating the new increment from base + previous increment,
            // so initialize the number of unique values
            newNumUniqueValues = previousIncrement.getNumUniqueValues();
        }
        List<TupleValue> tupleValuesNeedingUpdate = new ArrayList<TupleValue>();
        LongArrayList ordinalsNeedingUpdate = null;
        List<int[]> memberIdsNeedingUpdate = null;

        // The same ordinal value object is used for lookups in both kinds of storage.
        OrdinalValue ordValueInPrevious;
        // For member-id storage the same VectorValue is reused for every lookup by resetting its
        // member ids, which avoids an allocation per tuple.
        VectorValue ordValueLargeOrdinal = null;
        if (isMemberIds) {
            memberIdsNeedingUpdate = new ArrayList<int[]>();
            ordValueLargeOrdinal = new VectorValue(null, null);
            ordValueInPrevious = ordValueLargeOrdinal;
        }
        else {
            ordinalsNeedingUpdate = new LongArrayList();
            ordValueInPrevious = new OrdinalValue(0L, null);
        }

        //Build the increment


        for (int i = 0; i < tupleValues.size(); i++) {
            TupleValue tv = tupleValues.get(i);
            long ordinal = 0L;
            int[] tupleMemberIds = null; // only set if isMemberIds is true

            // Figure out where to look based on the type of storage we're dealing with - 
            // either tuple member id's or ordinals.
            if (isMemberIds) {
                tupleMemberIds = memberIds.get(i);
                ordValueLargeOrdinal.setMemberIds(tupleMemberIds);
            }
            else {
                // building an increment in linear cubelets.
                ordinal = ordinals.get(i);
                ordValueInPrevious.setOrdinal(ordinal);
            }

            // Tuples that are already in the previous increment are not put again. They are
            // deferred until after fix, where their copied value is combined in place.
            if (previousIncrement != null) {
                // if an previous increment exists, check it to see whether the tuple overlaps - we only
                // look to the immediate previous increment while building a new increment.
                if (previousIncrement.get(ordValueInPrevious)) {
                    // the previous increments contains this tuple - if it does, we'll update its value
                    // after we create the new increment.
                    tupleValuesNeedingUpdate.add(tv);
                    if (isMemberIds) {
                        memberIdsNeedingUpdate.add(tupleMemberIds);
                    }
                    else {
                        ordinalsNeedingUpdate.add(ordinal);
                    }
                    // A deferred tuple neither adds a new entry nor changes the unique count,
                    // because it is already counted in the previous increment.
                    continue;
                }
            }

            // Create a new value that will be put in ordValueInPrevious - its value is a copy of the tuples's current value
            DoubleValue newIncrementValue = (DoubleValue) tv.getCell().getValue().copy();

            // Combine the new tuple's value with what is in the base values - combine it, into the newIncrementValue.
            if (baseValues.get(ordValueInPrevious)) {
                // if we found it exising values storage, combine it.
                IValue combinedValue = cellCombiner.combine(tv.getTuple(),
                        ordValueInPrevious.getValue(), newIncrementValue);
                // The base value is folded into the copy, so the increment holds the full combined
                // value rather than just a delta.
                newIncrementValue.set(combinedValue);
            }
            else {
                // this is the first occurrence of this ordinal.
                newNumUniqueValues++;
            }

            // The value is set last, because the base lookup above may have overwritten the value
            // held by this shared object.
            ordValueInPrevious.setValue(newIncrementValue);
            newStorage.put(ordValueInPrevious);
        }

        // Now update all the values of those tuples that are contained in the previous increment.
        int numValuesInNewStorage = tupleValues.size()
                - tupleValuesNeedingUpdate.size();
        // Worked example: 10 tuples with 3 already in the previous increment, plus 20 previous
        // values, gives 7 + 20 = 27 entries.
        if (previousIncrement != null) {
            numValuesInNewStorage += previousIncrement.getNumValues();
        }
        newStorage.setNumUniqueValues(newNumUniqueValues);
        // fix must run before the deferred updates, since get and updateValue on the new storage
        // are only used after it.
        newStorage.fix(
                numValuesInNewStorage);
        OrdinalValue ordValueToUpdate = ordValueInPrevious; 
        for (int i = 0; i < tupleValuesNeedingUpdate.size(); i++) {
            TupleValue tv = tupleValuesNeedingUpdate.get(i);
            if (isMemberIds) {
                int[] tupleNeedingUpdate = memberIdsNeedingUpdate.get(i);
                ordValueLargeOrdinal.setMemberIds(tupleNeedingUpdate);
            } 
            else {
                long ordinal = ordinalsNeedingUpdate.get(i);
                ordValueToUpdate.setOrdinal(ordinal);
            }
            // This should always succeed, because every deferred tuple was seen in the previous
            // increment and was copied into the new storage.
            if (!newStorage.get(ordValueToUpdate)) {
                throw new IllegalStateException(
                        "We could not find tuple "
                                + tv.getTuple()
                                + " in the storage, where we found it earlier.");
            }
            // The previous increment's value is combined with the new cell value, so repeated
            // write-backs to a tuple accumulate.
            IValue combinedValue = cellCombiner.combine(tv.getTuple(),
                    ordValueToUpdate.getValue(), tv.getCell().getValue());
            ordValueToUpdate.setValue(combinedValue);
            newStorage.updateValue(ordValueToUpdate);
        }

        return newStorage;


    }

    /**
     * @param baseValues
     * @param previousIncrement storage from the previous increment, may be null if this is
     * our first increment
     * @return
     */
    private static IIncrementalOrdinalValueStorage createNewStorage(
            IOrdinalValueStorage baseValues,
            IIncrementalOrdinalValueStorage previousIncrement,
            boolean isStoringByMemberIds) {
        IIncrementalOrdinalValueStorage newStorage;
        // The first increment takes its member-id width from the base storage. This assumes the
        // base is a VectorDoubleNativeValueStorage when storing by member ids, otherwise the cast
        // throws.
        if (previousIncrement == null) {
            if (isStoringByMemberIds) {
                newStorage = new IncrementalVectorDoubleNativeValueStorage(((VectorDoubleNativeValueStorage) baseValues).getMemberIdArrayWidth());
            }
            else {
                newStorage = new IncrementalDoubleNativeValueStorage();
            }
        }
        else {
            // Create a new storage with the same contents as previousIncrement.
            if  (isStoringByMemberIds) {
                newStorage = new IncrementalVectorDoubleNativeValueStorage((VectorDoubleNativeValueStorage) previousIncrement);
            }
            else {
                newStorage =
                        new IncrementalDoubleNativeValueStorage((DoubleNativeValueStorage) previousIncrement);
            }
        }
        return newStorage;
    }


    /**
     * This method will remove the set of increments from the baseIncrement where the 
     * incrementID is less than the argument increment ID. 
     * 
     * This call is synchronized, so concurrent calls to link, remove, and trim will be executed in 
     * a serial order.
     *  
     * @param baseIncrement the base increment - the head of the linked list of IOrdinalValueStorages.
     * @param incrementID the increment ID below which increments are trimmed
     * 
     * @return a list of the trimmed increments
     */
    public static List<IIncrementalOrdinalValueStorage> trimIncrementsBefore(
            final IOrdinalValueStorage baseIncrement, int incrementID) {
        List<IIncrementalOrdinalValueStorage> trimmedIncrements = new ArrayList<IIncrementalOrdinalValueStorage>();


        // Locking the base head serialises this method with linkIncrement and removeIncrement on
        // the same list.
        synchronized (baseIncrement) {
            IIncrementalOrdinalValueStorage incrementalStorage = 
                    baseIncrement.getNext();
            // walk the list until we reach the first increment that is not older than incrementID.
            while (incrementalStorage != null) {
                // The list is ordered by increasing id, so the first id at or above the limit ends
                // the walk.
                if (incrementalStorage.getIncrementId() < incrementID) {
                    // store a reference to all the trimmed increments 
                    trimmedIncrements.add(incrementalStorage);
                    incrementalStorage = incrementalStorage.getNext();
                }
                else {
                    break;
                }
            }
            // This cuts off the whole trimmed prefix in one step. If nothing was trimmed, next is
            // simply set back unchanged.
            baseIncrement.setNext(incrementalStorage);
        }


        return trimmedIncrements;
    }
    
    
    /**
     * This method removes the increment with the given increment ID. 
     * 
     * This call is synchronized, so concurrent calls to link, remove, and trim will be executed in 
     * a serial order.
     *  
     * @param baseIncrement the base increment - the head of the linked list of IOrdinalValueStorages.
     * @param incrementID the ID of the increment to remove
     * 
     * @return the trimmed increment
     */
    public static IIncrementalOrdinalValueStorage removeIncrement(
            final IOrdinalValueStorage baseIncrement, int incrementID) {
        IIncrementalOrdinalValueStorage trimmedIncrement = null;

        synchronized (baseIncrement) {
            // The previous node may be the base itself, so removing the first increment rewires
            // the head.
            IOrdinalValueStorage previousIncrementalStorage = baseIncrement;
            IIncrementalOrdinalValueStorage incrementalStorage = 
                    baseIncrement.getNext();
            // walk the list looking for the increment with the given ID.
            while (incrementalStorage != null) {
                if (incrementID == incrementalStorage.getIncrementId()) {
                    // found the increment matching our increment ID; remove it from the linked list.
                    previousIncrementalStorage.setNext(incrementalStorage.getNext());
                    // store a reference to the trimmed increment 
                    trimmedIncrement = incrementalStorage;
                    break;
                }
                
                previousIncrementalStorage = incrementalStorage;
                incrementalStorage = incrementalStorage.getNext();
            }
        }


        // The result is null when no increment has the given id.
        return trimmedIncrement;
    }

    /**
     * Links in an increment with the linked-list of IOrdinalValueStorages, keeping the list
     * ordered by increment id.  An increment whose id is already in the list is not linked.
     * 
     * This method is synchronized on baseIncrement, so calls to link, remove, and trim can all be made in 
     * parallel, but will be executed in some serial order.
     * 
     * @param baseIncrement the base increment - the head of the linked list of increments.
     * @param newIncrement new increment to add.
     */
    public static void linkIncrement(final IOrdinalValueStorage baseIncrement,
            final IIncrementalOrdinalValueStorage newIncrement) {
        // Insert the new increment into the linked list of IOrdinalValueStorages.  The increments
        // are ordered with increasing id, so we add the new increment into the list ordered by increment id.

        synchronized (baseIncrement) {
            IIncrementalOrdinalValueStorage currentIncrement = 
                    baseIncrement.getNext();
            linkIncrementImpl(currentIncrement, baseIncrement, newIncrement);
        }  
    }
    
    /**
     * Implementation of linkIncrement, called only by that method.
     * @param currentIncrement the current increment we're looking at, on this recursive call.
     * @param prevIncrement the previous increment in the linked list of IOrdinalValueStorages.  We set
     * the 'next' field of this element.
     * @param newIncrement the new increment, that we're adding to the linked list of IOrdinalValueStorages.
     */
    private static void linkIncrementImpl(IIncrementalOrdinalValueStorage currentIncrement,
            IOrdinalValueStorage prevIncrement,
            IIncrementalOrdinalValueStorage newIncrement) {
        // Starting at -1 means an empty tail is treated as "new id is smaller", so the increment
        // is appended at the end.
        int compareResult = -1;
        if (currentIncrement != null) {
            compareResult = Ints.compare(newIncrement.getIncrementId(), currentIncrement.getIncrementId());
        }

        if (compareResult == 0) {
            // New Increment matches the ID of an existing increment, do not update    
            return;
        }
        else if (compareResult > 0) {
            // Keep looking 
            linkIncrementImpl(currentIncrement.getNext(),
                    currentIncrement, newIncrement);
        }
        else {
            // We have found the first increment in the list that has a higher id than this increment (or the end).
            // link this increment to the other increments, into the linked list of IOrdinalValueStorages.
            
            newIncrement.setNext(currentIncrement);
            // newIncrement's next is set before it is linked in, so a reader following the chain
            // never sees a half-linked node.
            prevIncrement.setNext(newIncrement);
        }
    }

}

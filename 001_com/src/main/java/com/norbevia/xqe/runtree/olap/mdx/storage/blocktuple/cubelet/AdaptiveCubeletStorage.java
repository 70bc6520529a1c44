package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.HashSetInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CubeletStorage for use in Adaptive Planner.  Its hierarchies and locking come from the
 * owning storage manager.
 */
public class AdaptiveCubeletStorage extends CubeletStorage
{
    private AdaptiveCubeletStorageManager storageManager;

    public AdaptiveCubeletStorage(
            AdaptiveCubeletStorageManager ownerStorage)
    {
        // Passes null to the parent; hierarchies come from the storage manager instead.
        super(null);
        storageManager = ownerStorage;
    }

    @Override
    protected boolean multipleHierarchySupport()
    {
        return false;
    }

    @Override
    protected List<IHierarchy> getHierarchies()
    {
        return storageManager.getHierarchies();
    }

    @Override
    protected Cubelet createNewCubelet(final ISet querySet,
                                       final Iterator<TupleValue> tupleValues,
                                       final String hint)
    {
        return new CubeletImp(querySet, tupleValues, this, hint);
    }

    public void addCubelet(int[][] intQuerySet, IOrdinalValueStorage valuesStorage, long[] pageSizes,
            HashMapIntObject<IMember>[] membersMapArray, HashSetInt[] levelsArray)
    {
        this.addCubelet(new CubeletImp(intQuerySet, valuesStorage, pageSizes, membersMapArray, levelsArray, this));
    }

    /**
     * Called with newly-created root members.  All of the Cubelets in the storage are
     * appended to account for the new hierarchies.
     */
    public void appendNewHierarchiesToCubelets(ArrayList<IMember> newRootMembers)
    {
        // Every cached cubelet must be a CubeletImp, or this cast fails.
        Iterator<Cubelet> cubeletIterator = tupleStorage.getCache().iterator();
        while (cubeletIterator.hasNext())
        {
            CubeletImp cubelet = (CubeletImp)cubeletIterator.next();
            cubelet.appendNewHierarchiesToCubelets(newRootMembers);
        }
    }

    @Override
    public void maintain(double pctOfCubeletsToForceEvict)
    {
        // Holds the manager's read lock across maintenance so the hierarchy list cannot change
        // underneath it.
        storageManager.getReadLock().lock();

        try
        {
            super.maintain(pctOfCubeletsToForceEvict);
        }
        finally
        {
            storageManager.getReadLock().unlock();
        }
    }

    /**
     * Cubelet Implementation for use with the Adaptive Planner.  It can take the intQuerySet,
     * valuesStorage, pageSizes, membersMap and selectionLevels directly.
     */
    private final class CubeletImp extends Cubelet
    {
        private AdaptiveCubeletStorage ownerStorage;

        /**
         * @param set - a {@link ISet} object holds hierarchy/member information for Cubelet.
         * @param tupleValues - Tuple value iterator.
         * @param owner - The owning storage.
         * @param cubeletID - CubeletIdentifier to use as part of computed string.  Shortcut
         *                   to save the computation of doing a full toString from the set.
         */
        protected CubeletImp(ISet set,
                Iterator<TupleValue> tupleValues, 
                AdaptiveCubeletStorage owner,
                String cubeletID)
        {
            super(set, tupleValues, cubeletID);
            ownerStorage = owner;
        }

        /**
         * Constructs a new Cubelet instance out of the given data objects.
         * @param querySet - The array of intQuerySets.
         * @param vStorage - Set of values; it is fixed here.
         * @param pSizes - Simple array with the page sizes for each of the dimensions.
         * @param membersMapArray - A hash map of intId=>Member ref
         * @param levelsArray - A hash set of selection levels for the cubelet
         * @param owner - The owning storage.
         */
        protected CubeletImp(int[][] querySet, 
                IOrdinalValueStorage vStorage,
                long[] pSizes,
                HashMapIntObject<IMember>[] membersMapArray,
                HashSetInt[] levelsArray,
                AdaptiveCubeletStorage owner)
        {
            // Fields are set directly, so no tuple iteration happens here.
            this.intQuerySet = querySet;
            this.valuesStorage = vStorage;
            this.numValues = vStorage.getNumValues();
            // The storage is fixed here, so it takes no more puts after being wrapped.
            valuesStorage.fix(numValues);
            this.pageSizes = pSizes;
            this.membersMap = membersMapArray;
            this.selectionLevels = levelsArray;
            this.ownerStorage = owner;
            // MIN_VALUE marks the estimate as not yet computed, so getMemoryUsage below computes
            // it now.
            this.estimatedMemoryUsage = Long.MIN_VALUE;
            getMemoryUsage();
        }

        @Override
        protected List<IHierarchy> getHierachies()
        {
            return ownerStorage.getHierarchies();
        }

        /**
         * Uses the member's global index, so every member must be an IDMRMember.
         */
        @Override
        protected int getMemberIndex(IMember mun)
        {
            // The MDX runtime uses the index of all members for intersections
            // and such.
            return ((IDMRMember)mun).getIndex();
        }

        /**
         * Each new hierarchy becomes a one-member slice holding its root, so the cell count does
         * not change. For example, 3 hierarchies plus 2 new roots give 5 slices, the last two of
         * length 1.
         */
        protected void appendNewHierarchiesToCubelets(ArrayList<IMember> newRootMembers)
        {
            int length = intQuerySet.length;
            // Old length plus the number of new roots
            int newLength = length + newRootMembers.size();

            int[][] oldQuerySet = intQuerySet;
            intQuerySet = new int[newLength][];
            HashMapIntObject<IMember>[] oldMembersMap = membersMap;
            // Java cannot create generic arrays, hence the raw array and unchecked cast.
            membersMap = (HashMapIntObject<IMember>[]) ArrayCast.uncheckedCast(new HashMapIntObject[newLength]);

            int j = 0;
            for (int i = 0; i < newLength; i++)
            {
                if (i < length)
                {
                    intQuerySet[i]  = oldQuerySet[i];
                    membersMap[i]   = oldMembersMap[i];
                }
                else
                {
                    IMember mun = newRootMembers.get(j);
                    int index = ((IDMRMember)mun).getIndex();

                    // Set these slices
                    intQuerySet[i] = new int[1];
                    intQuerySet[i][0] = index;

                    // Setup the membermap
                    membersMap[i] = new HashMapIntObject<IMember>(1);
                    membersMap[i].put(index, mun);
                    j++;
                }
            }

            // The slice count changed, so page sizes must be recomputed.
            computePageSizes();
        }

    }

}

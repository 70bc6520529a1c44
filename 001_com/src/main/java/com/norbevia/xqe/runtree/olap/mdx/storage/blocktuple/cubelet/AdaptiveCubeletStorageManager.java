/*
 * Caches fetched cell values per measure and per combination of hierarchy levels, and answers
 * later fetches from that cache. The storage hierarchy list gives a fixed position to each
 * non-measure hierarchy it holds. Query selections and tuples are remapped onto those positions,
 * with default members filling hierarchies the query omits. A mixed-radix ordinal over the level
 * indexes of those positions, joined with the measure name in StoreKey, picks the
 * AdaptiveCubeletStorage holding the values. ParamDefinition groups fetched tuples by measure and
 * level ordinal for putTupleValues to store, and fetchSingleLevelCombinationReturnKey reads them
 * back and reports what is still missing.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRFetchingContextKey;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRFetchingLRUCache;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContext;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageFetchResult;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.HashSetInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Instances are built either from a cube context, whose hierarchies are pulled in later by
 * syncToCubeContext, or from a DMRCube, whose non-measure hierarchies are loaded at once.
 */
public class AdaptiveCubeletStorageManager
{
    /**
     * The order of this queue fixes each hierarchy's storage position, used by every ordinal and
     * remapping below; this class only appends to it, so earlier positions keep their index.
     */
    private final ConcurrentLinkedQueue<IHierarchy> hierarchiesInStorage = new ConcurrentLinkedQueue<IHierarchy>();
    /**
     * One storage per pair of measure name and level ordinals; the concurrent map lets
     * putTupleValues create entries with putIfAbsent while readers look them up.
     */
    private final ConcurrentMap<StoreKey, AdaptiveCubeletStorage> measureNameToCubeletStorage = new ConcurrentHashMap<StoreKey, AdaptiveCubeletStorage>();
    /**
     * Guards growth of hierarchiesInStorage in syncToCubeContext; a caller holding the read lock
     * from getReadLock keeps syncToCubeContext from appending hierarchies until it releases it.
     */
    private final ReentrantReadWriteLock rwLockHierarchiesInStorage = new ReentrantReadWriteLock();
    private final Lock rLockHierarchiesInStorage = rwLockHierarchiesInStorage.readLock();
    private final Lock wLockHierarchiesInStorage = rwLockHierarchiesInStorage.writeLock();
    /**
     * Set only by the context constructor; syncToCubeContext dereferences it, so syncing needs a
     * manager built from a context.
     */
    private CubeContext cubeContext;
    /**
     * Set only by the cube constructor; when present and not a reused cube, newly created storages
     * get maintenance on add switched off.
     */
    private DMRCube cube;
    private final DMRFetchingLRUCache fetching = new DMRFetchingLRUCache();

    public AdaptiveCubeletStorageManager(CubeContext inputCubeContext)
    {
        this.cubeContext = inputCubeContext;
    }

    /**
     * Loads each hierarchy of the cube except those of the measures dimension, in the cube's
     * order, so storage positions follow that order.
     */
    public AdaptiveCubeletStorageManager(DMRCube inputCube)
    {
        this.cube = inputCube;
        List<IHierarchy> cubeHiers = cube.getHierarchies(false);
        for (IHierarchy hier : cubeHiers)
        {
            if (hier.getDimension().isMeasuresDimension())
            {
                continue;
            }
            this.hierarchiesInStorage.add(hier);
        }

    }

    public DMRFetchingLRUCache getFetching()
    {
        return fetching;
    }

    /**
     * Read side of the lock whose write side syncToCubeContext takes while appending hierarchies.
     */
    public Lock getReadLock()
    {
        return this.rLockHierarchiesInStorage;
    }

    /**
     * Brings the storage hierarchy list up to the context's hierarchies in two phases: a size
     * check under the read lock, then the same check again under the write lock, because another
     * thread may have synced between releasing one lock and taking the other. A storage list
     * shorter than the context's is the only trigger; equal or larger sizes return without change.
     */
    public void syncToCubeContext()
    {
        boolean bNeedToSync = false;
        this.rLockHierarchiesInStorage.lock();
        try
        {
            List<IHierarchy> cubeContextHiers = this.cubeContext.getHierarchies(false);
            bNeedToSync = (this.hierarchiesInStorage.size() < cubeContextHiers.size());
        }
        finally
        {
            this.rLockHierarchiesInStorage.unlock();
        }
        if (!bNeedToSync)
        {// not need to sync
            return;
        }
        this.wLockHierarchiesInStorage.lock();
        try
        {
            List<IHierarchy> cubeContextHiers = this.cubeContext.getHierarchies(false);
            if (this.hierarchiesInStorage.size() < cubeContextHiers.size())
            {
                // When hierarchies are already stored, each missing one is appended at the end and
                // its default member is passed to every store; when none are stored, the context
                // list is copied as is and no store is touched.
                if (!this.hierarchiesInStorage.isEmpty())
                {
                    ArrayList<IHierarchy> newHierarchies = new ArrayList<IHierarchy>();
                    ArrayList<IMember> newRootMembers = new ArrayList<IMember>();
                    for (IHierarchy hier : cubeContextHiers)
                    {
                        if (this.hierarchiesInStorage.contains(hier))
                        {
                            continue;
                        }
                        this.hierarchiesInStorage.add(hier);
                        newHierarchies.add(hier);
                        newRootMembers.add(hier.getDefaultMember());
                    }
                    //update member index in cublet
                    appendNewHierarchiesToCubelets(newHierarchies, newRootMembers);
                }
                else
                {
                    this.hierarchiesInStorage.addAll(cubeContextHiers);
                }
            }
        }
        finally
        {
            this.wLockHierarchiesInStorage.unlock();
        }
    }

    /**
     * Locks each store in turn while it takes the new default members, listed in the same order
     * the hierarchies were appended; it runs with the write lock held.
     */
    private void appendNewHierarchiesToCubelets(ArrayList<IHierarchy> newHierarchies, ArrayList<IMember> newRootMembers)
    {
        Collection<AdaptiveCubeletStorage> stores = this.measureNameToCubeletStorage.values();
        for (AdaptiveCubeletStorage store : stores)
        {
            synchronized (store)
            {
                store.appendNewHierarchiesToCubelets(newRootMembers);
            }
        }
    }

    /**
     * Returns a copy so callers index a list that does not change under them if syncToCubeContext
     * appends meanwhile.
     */
    protected List<IHierarchy> getHierarchies()
    {
        ArrayList<IHierarchy> r = new ArrayList<IHierarchy>();
        r.addAll(this.hierarchiesInStorage);
        return r;
    }

    /**
     * Builds one selection array per storage position: the query's array when the hierarchy is in
     * cubeHiers (the same array object, not a copy), else a single default member. When a fetching
     * key is given it records each position's member indexes in the same order. Example: storage
     * [A,B,C] with query [C,A] gives A's query array, B's default member and C's query array.
     */
    private IMember[][] queryToStorageSelctions(IMember[][] selections, IHierarchy[] cubeHiers, List<IHierarchy> storageHiers, DMRFetchingContextKey fecthingKey)
    {
        IMember[][] r = new IMember[storageHiers.size()][];
        for (int i = 0; i < storageHiers.size(); i++)
        {
            int idx = ArrayUtils.indexOf(cubeHiers, storageHiers.get(i));
            if (idx != -1)
            {
                r[i] = selections[idx];
                if (fecthingKey != null)
                {
                    fecthingKey.initMembers(i, r[i].length);
                    for (int j = 0; j < r[i].length; j++)
                    {
                        fecthingKey.addMember(i, j, ((IDMRMember) r[i][j]).getIndex());
                    }
                }
            }
            else
            {
                r[i] = new IMember[1];
                r[i][0] = storageHiers.get(i).getDefaultMember();
                if (fecthingKey != null)
                {
                    fecthingKey.initMembers(i, 1);
                    fecthingKey.addMember(i, 0, ((IDMRMember) r[i][0]).getIndex());
                }
            }
        }
        return r;
    }

    /**
     * Same remapping for a single tuple, written into newMembers; cubeHiersIndex comes from
     * buildHierarchyIndex and holds -1 for storage hierarchies absent from the query.
     */
    private void queryToStorageMembers(IMember[] members, IMember[] newMembers, Map<IHierarchy, Integer> cubeHiersIndex, List<IHierarchy> storageHiers)
    {

        for (int i = 0; i < storageHiers.size(); i++)
        {
            IHierarchy hier = storageHiers.get(i);
            int idx = cubeHiersIndex.get(hier);
            if (idx != -1)
            {
                newMembers[i] = members[idx];
            }
            else
            {
                newMembers[i] = hier.getDefaultMember();
            }
        }
    }

    /**
     * Fetch without a fetching key; the result is as described for
     * fetchSingleLevelCombinationReturnKey.
     */
    public IMember[][] fetchSingleLevelCombination(int measurePos, IHierarchy[] cubeHiers, IMember[][] selections, AbstractResultSet resultSet)
            throws InterpreterException
    {
        return fetchSingleLevelCombinationReturnKey(measurePos, cubeHiers, selections, resultSet, null);
    }

    /**
     * Serves what it can of a query from one level combination's storages and returns what is
     * left. For each measure it looks up the storage keyed by the measure name and the level
     * ordinal of the remapped selections; non-null values found are rewritten into query hierarchy
     * order and added to resultSet, and members still to fetch are gathered per query hierarchy.
     * Returns null when no measure has anything left, else an array indexed like cubeHiers holding
     * the unfetched members of each.
     */
    public IMember[][] fetchSingleLevelCombinationReturnKey(int measurePos, IHierarchy[] cubeHiers, IMember[][] selections, AbstractResultSet resultSet,
            DMRFetchingContextKey fecthingKey) throws InterpreterException
    {
        List<IHierarchy> storageHiers = getHierarchies();
        // The key is sized before queryToStorageSelctions fills it and fixed only after the fill.
        if (fecthingKey != null)
        {
            fecthingKey.init(storageHiers.size());
        }
        //map the query selections onto the storage hierarchies, using default members for hierarchies not in the query
        IMember[][] storageSelections = queryToStorageSelctions(selections, cubeHiers, storageHiers, fecthingKey);
        if (fecthingKey != null)
        {
            fecthingKey.fix();
        }

        // Only the first member of each position is read, so the whole query maps to one level
        // ordinal and one storage per measure.
        StoreKey levelCombinationOrdinal = computeLevelCombinationOrdinal(storageSelections);
        if (fecthingKey != null)
        {
            fecthingKey.setLevelsOrdinal(levelCombinationOrdinal.levelsOrdinal, levelCombinationOrdinal.extLevelsOrdinal);
        }
        IMember[] measures = selections[measurePos];
        // One map per query hierarchy; keys are measure names at measurePos and pooled member
        // indexes elsewhere, so a member named twice is collected once.
        HashMap<Object, IMember>[] unknowns = new HashMap[cubeHiers.length];
        int i = 0;
        int j = 0;
        for (i = 0; i < cubeHiers.length; i++)
        {
            unknowns[i] = new HashMap<Object, IMember>();
        }
        for (IMember m : measures)
        {
            String name = m.getName();
            if (fecthingKey != null)
            {
                fecthingKey.addMeasure(name);
            }
            StoreKey key = new StoreKey(name, levelCombinationOrdinal.levelsOrdinal, levelCombinationOrdinal.extLevelsOrdinal);
            // No storage yet for this measure at this level combination, so the measure and every
            // member of every other query selection are still to fetch.
            if (!this.measureNameToCubeletStorage.containsKey(key))
            {
                unknowns[measurePos].put(name, m);
                for (i = 0; i < selections.length; i++)
                {
                    if (i == measurePos)
                    {
                        continue;
                    }
                    for (j = 0; j < selections[i].length; j++)
                    {
                        Integer idxKey = XQEIntegerPool.getInteger(((IDMRMember) selections[i][j]).getIndex());
                        unknowns[i].put(idxKey, selections[i][j]);
                    }
                }
            }
            else
            {
                CubeletStorage storage = this.measureNameToCubeletStorage.get(key);
                // Cross join of the storage selections, including default members for hierarchies
                // the query omits.
                CrossJoinedSet fetchSet = BlockTupleStorageUtil.createCjsFromMemberSelections(storageSelections);
                IBlockTupleStorageFetchResult result = storage.getTupleValues(fetchSet);

                // Built lazily from the first returned tuple, mapping each storage position to its
                // query hierarchy index or -1; later tuples are read with the same mapping.
                int[] tupleHierToCubeHierMap = null;

                for (TupleValue tupleValue : result.getTuplesValues())
                {
                    IValue value = tupleValue.getCell().getValue();
                    // A tuple with no value adds no cell to the result set.
                    if (value == null)
                    {
                        continue;
                    }
                    Tuple tp = tupleValue.getTuple();
                    if (tupleHierToCubeHierMap == null)
                    {
                        IHierarchy[] tupleHierarchies = tp.getHierarchies();
                        tupleHierToCubeHierMap = new int[tupleHierarchies.length];
                        for (i = 0; i < tupleHierarchies.length; i++)
                        {
                            int idx = ArrayUtils.indexOf(cubeHiers, tupleHierarchies[i]);
                            tupleHierToCubeHierMap[i] = idx;
                        }

                    }
                    IMember[] ms = tp.getMembers();
                    // Storage positions whose hierarchy is not in the query are dropped; query
                    // hierarchies not in storage, other than the measure, stay null in the new
                    // tuple.
                    IMember[] newMembers = new IMember[selections.length];
                    newMembers[measurePos] = m;
                    for (i = 0; i < tupleHierToCubeHierMap.length; i++)
                    {
                        if (tupleHierToCubeHierMap[i] != -1)
                        {
                            newMembers[tupleHierToCubeHierMap[i]] = ms[i];
                        }

                    }
                    // With no result set the loop still runs, and the remaining selections of the
                    // fetch result are still checked below.
                    if (resultSet != null)
                    {
                        resultSet.addCell(new Tuple(newMembers, false), tupleValue.getCell());
                    }
                }

                IMember[][] selectionToFetch = result.getSelectionsToFetch();
                // Members the storage could not answer are remapped from storage positions to
                // query positions; positions for hierarchies the query lacks are skipped.
                if (BlockTupleStorageUtil.hasUnknownMbrs(selectionToFetch))
                {//tuple not exist in the cubelet and any "unknowns" storageSelections[i] can exist in other cubelet with same level
                    unknowns[measurePos].put(name, m);
                    for (i = 0; i < selectionToFetch.length; i++)
                    {
                        int idx = ArrayUtils.indexOf(cubeHiers, storageHiers.get(i));
                        if (idx != -1)
                        {
                            for (j = 0; j < selectionToFetch[i].length; j++)
                            {
                                Integer idxKey = XQEIntegerPool.getInteger(((IDMRMember) selectionToFetch[i][j]).getIndex());
                                unknowns[idx].put(idxKey, selectionToFetch[i][j]);
                            }
                        }
                    }
                }
            }

        }
        // Only the measure map decides: other maps may hold members, but with no measure left to
        // fetch nothing is returned.
        if (unknowns[measurePos].isEmpty())
        {//all measure in selections found in this cubelet
            return null;
        }
        // Example: measure M1 fully found and M2 with no storage gives r[measurePos] = [M2] and
        // each other slot the full query selection of its hierarchy.
        IMember[][] r = new IMember[cubeHiers.length][];
        for (i = 0; i < unknowns.length; i++)
        {
            Collection<IMember> mems = unknowns[i].values();
            r[i] = mems.toArray(new IMember[mems.size()]);
        }
        return r;
    }

    /**
     * Mixed-radix number from the level of each position's first member, each dimension's level
     * count being the radix. Example: level 2 of a 3-level dimension then level 1 of a 4-level
     * dimension gives 2*1 + 1*3 = 5. The extended ordinal is built the same way from hierarchy
     * member types.
     */
    private StoreKey computeLevelCombinationOrdinal(IMember[][] storageSelections)
    {
        int ord = 0;
        int extOrd = 0;
        int baseSectionSize = 1;
        for (int i = 0; i < storageSelections.length; i++)
        {
            IMember firstMemebr = storageSelections[i][0];
            ILevel level = firstMemebr.getLevel();
            IDimension dim = level.getDimension();
            int levelIdx = level.getIndex();
            int extLevelIdx = getExtLevelIdx(firstMemebr);
            int dimLevels = dim.getLevelCount();
            ord += levelIdx * baseSectionSize;
            extOrd += extLevelIdx * baseSectionSize;
            baseSectionSize *= dimLevels;
        }
        return new StoreKey(ord, extOrd);
    }

    /**
     * Hierarchy member type for the two member classes that carry one, 0 for any other member.
     */
    private int getExtLevelIdx(IMember firstMemebr)
    {
        if (firstMemebr instanceof DMRMemberProxy)
        {
            return ((DMRMemberProxy) firstMemebr).getHierarchyMemberType();
        }
        else if (firstMemebr instanceof DMRMember)
        {
            return ((DMRMember) firstMemebr).getHierarchyMemberType();
        }
        return 0;
    }

    /**
     * Registers one prepared cubelet for a measure, keyed by levelIds mapped onto storage
     * positions. extLevelIds is a fresh zero-filled array, so the extended part of the key comes
     * out as 0. put replaces any storage already held under that key.
     */
    public void insertCubelet(String measureName, ArrayList<IHierarchy> cubeHiersExclMeasure, int[] levelIds, int[][] intQuerySet,
            HashMapIntObject<IMember>[] membersMap, IOrdinalValueStorage valuesStorage, long[] pageSizes)
    {
        int[] extLevelIds = new int[levelIds.length];
        List<IHierarchy> storageHiers = this.getHierarchies();
        StoreKey storageOrd = queryToStorageLevelsOrdinal(cubeHiersExclMeasure, levelIds, storageHiers, extLevelIds);

        StoreKey keyStorage = new StoreKey(measureName, storageOrd.levelsOrdinal, storageOrd.extLevelsOrdinal);
        AdaptiveCubeletStorage storage = new AdaptiveCubeletStorage(this);
        if ((this.cube != null) && (!this.cube.isReusedCube()))
        {
            storage.setMaintainceOnAdd(false);
        }
        this.measureNameToCubeletStorage.put(keyStorage, storage);
        // Each hierarchy's level set starts with the single level given for this cubelet.
        HashSetInt[] levelsArray = new HashSetInt[levelIds.length];
        for (int i = 0; i < levelIds.length; i++)
        {
            levelsArray[i] = new HashSetInt();
            levelsArray[i].add(levelIds[i]);
        }
        storage.addCubelet(intQuerySet, valuesStorage, pageSizes, membersMap, levelsArray);
    }

    /**
     * Writes each group gathered in param into its storage. A group key carries a local level
     * ordinal over the query's hierarchies; it is turned, once per distinct ordinal, into the
     * ordinal over storage positions using the level arrays saved by skipMeasure. A missing
     * storage is created with putIfAbsent, so when two threads race the instance already in the
     * map is the one both use.
     */
    public void putTupleValues(ParamDefinition param) throws InterpreterException
    {
        List<IHierarchy> storageHiers = this.getHierarchies();
        HashMap<StoreKey, StoreKey> localToStorageOrdMap = new HashMap<StoreKey, StoreKey>();
        for (Map.Entry<StoreKey, Object[]> e : param.allFetchedValues.entrySet())
        {
            StoreKey keyLocal = e.getKey();

            StoreKey localOrd = new StoreKey(keyLocal.levelsOrdinal, keyLocal.extLevelsOrdinal);
            StoreKey storageOrd = null;
            if (localToStorageOrdMap.containsKey(localOrd))
            {
                storageOrd = localToStorageOrdMap.get(localOrd);
            }
            else
            {
                // The Pair holds the level index array first and the extended level array second,
                // both in query hierarchy order.
                storageOrd = queryToStorageLevelsOrdinal(param.cubeHiersExclMeasure, (int[]) param.localOrdinalToLevelsMap.get(localOrd).getFirst(), storageHiers,
                        (int[]) param.localOrdinalToLevelsMap.get(localOrd).getSecond());
                localToStorageOrdMap.put(localOrd, storageOrd);
            }
            StoreKey keyStorage = new StoreKey(keyLocal.measureName, storageOrd.levelsOrdinal, storageOrd.extLevelsOrdinal);
            Object[] s = e.getValue();
            AdaptiveCubeletStorage storage = null;
            if (!this.measureNameToCubeletStorage.containsKey(keyStorage))
            {
                storage = new AdaptiveCubeletStorage(this);
                if ((this.cube != null) && (!this.cube.isReusedCube()))
                {
                    storage.setMaintainceOnAdd(false);
                }
                AdaptiveCubeletStorage other = this.measureNameToCubeletStorage.putIfAbsent(keyStorage, storage);
                if (other != null)
                {
                    storage = other;
                }
            }
            else
            {
                storage = this.measureNameToCubeletStorage.get(keyStorage);
            }

            // s[0] holds one member list per non-measure query hierarchy and s[1] the group's
            // tuple values, as filled by ParamDefinition.
            ArrayList<IMember>[] selections = (ArrayList<IMember>[]) s[0];
            IMember[][] storageSelections = new IMember[storageHiers.size()][];
            for (int i = 0; i < storageHiers.size(); i++)
            {
                // Each storage position takes the member list of its query hierarchy, or a single
                // default member when the query lacks that hierarchy.
                int idx = param.cubeHiersExclMeasure.indexOf(storageHiers.get(i));
                if (idx != -1)
                {
                    storageSelections[i] = selections[idx].toArray(new IMember[selections[idx].size()]);
                }
                else
                {
                    storageSelections[i] = new IMember[1];
                    storageSelections[i][0] = storageHiers.get(i).getDefaultMember();
                }
            }
            CrossJoinedSet cjs = BlockTupleStorageUtil.createCjsFromMemberSelections(storageSelections);
            List<TupleValue> values = (List<TupleValue>) s[1];
            IMember[][] forCheckDuplicate = null;
            // Duplicate filtering runs only for groups made by updateValueMap with the flag TRUE;
            // groups made by updateValueMapNoValue have three slots and skip it.
            if ((s.length >= 4) && (s[3] == Boolean.TRUE))
            {
                forCheckDuplicate = storageSelections;
            }
            List<TupleValue> valuesNoDuplicate = getUniqueValueList(param.cubeHiersExclMeasure, storageHiers, values, forCheckDuplicate);
            storage.putTupleValues(cjs, valuesNoDuplicate.iterator());
        }
    }

    /**
     * Same radix rule as computeLevelCombinationOrdinal but reading level index arrays in query
     * order: each storage position adds its level times the running radix product, positions
     * absent from the query add nothing, yet every position still multiplies the radix by its
     * dimension's level count so later digits keep their place.
     */
    private StoreKey queryToStorageLevelsOrdinal(ArrayList<IHierarchy> cubeHiersExclMeasure, int[] levelIds, List<IHierarchy> storageHiers, int[] extLevelIds)
    {
        int ord = 0;
        int extord = 0;
        int baseSectionSize = 1;
        for (int i = 0; i < storageHiers.size(); i++)
        {
            IHierarchy hier = storageHiers.get(i);
            int idx = cubeHiersExclMeasure.indexOf(hier);
            if (idx != -1)
            {
                ord += levelIds[idx] * baseSectionSize;
                extord += extLevelIds[idx] * baseSectionSize;
            }
            baseSectionSize *= hier.getDimension().getLevelCount();
        }
        return new StoreKey(ord, extord);
    }

    /**
     * Remaps each tuple to storage positions and, when storageSelections is given, keeps one tuple
     * per cell. seen maps a tuple ordinal to the index in r of a kept null-valued tuple, or to
     * null once the kept one is non-null. Example: a null at ordinal 4 kept at r[0], then value 7
     * at ordinal 4 replaces r[0] and clears the entry; a third tuple at 4 is dropped. Without
     * storageSelections every tuple is kept.
     */
    private List<TupleValue> getUniqueValueList(List<IHierarchy> cubeHiersNoMeasure, List<IHierarchy> storageHiers, List<TupleValue> values,
            IMember[][] storageSelections)
    {
        HashMap<Integer, Integer> seen = null;
        HashMap<IMember, Integer>[] munToLocalIdx = null;
        if (storageSelections != null)
        {
            seen = new HashMap<Integer, Integer>();
            munToLocalIdx = new HashMap[storageSelections.length];
            // Each member's position within its storage selection, the digit used by
            // getTupleOrdinal.
            for (int i = 0; i < storageSelections.length; i++)
            {
                munToLocalIdx[i] = new HashMap<IMember, Integer>();
                int j = 0;
                for (IMember m : storageSelections[i])
                {
                    munToLocalIdx[i].put(m, XQEIntegerPool.getInteger(j));
                    j++;
                }
            }
        }
        ArrayList<TupleValue> r = new ArrayList<TupleValue>();
        Map<IHierarchy, Integer> storageToCubeHierIndex = buildHierarchyIndex(cubeHiersNoMeasure, storageHiers);
        for (TupleValue v : values)
        {
            IMember[] newMembers = new IMember[storageHiers.size()];
            IMember[] members = v.getTuple().getMembers();

            queryToStorageMembers(members, newMembers, storageToCubeHierIndex, storageHiers);

            if (storageSelections != null)
            {
                Integer ordinal = getTupleOrdinal(storageSelections, munToLocalIdx, newMembers);
                Integer nullPos = null;
                // The first tuple at an ordinal stays unless it was null and this one is not.
                if (seen.containsKey(ordinal))
                {
                    nullPos = seen.get(ordinal);
                    if ((nullPos != null) && (!v.getCell().getValue().isNull()))
                    {
                        r.set(nullPos, new TupleValue(new Tuple(newMembers, false), new Cell(v.getCell().getValue())));
                        seen.put(ordinal, null);
                    }
                    continue;
                }
                if (v.getCell().getValue().isNull())
                {
                    nullPos = XQEIntegerPool.getInteger(r.size());
                }
                seen.put(ordinal, nullPos);
            }
            r.add(new TupleValue(new Tuple(newMembers, false), new Cell(v.getCell().getValue())));

        }
        return r;
    }

    /**
     * For each storage hierarchy its index in cubeHiers, -1 when absent, so per-tuple remapping
     * avoids repeated list scans.
     */
    private Map<IHierarchy, Integer> buildHierarchyIndex(List<IHierarchy> cubeHiers, List<IHierarchy> storageHiers)
    {
        Map<IHierarchy, Integer> index = new HashMap<IHierarchy, Integer>();
        for (IHierarchy storageHier : storageHiers)
        {
            index.put(storageHier, cubeHiers.indexOf(storageHier));
        }
        return index;
    }

    /**
     * Mixed-radix position of a tuple in the cross join of storageSelections, each selection's
     * size being the radix. Example: sizes 2 and 3 with members at local positions 1 and 2 give
     * 1*1 + 2*2 = 5. Each member must be present in its position's map.
     */
    protected Integer getTupleOrdinal(IMember[][] storageSelections, HashMap<IMember, Integer>[] munToLocalIdx, IMember[] members)
    {
        int ord = 0;
        int baseTupleSize = 1;
        for (int i = 0; i < members.length; i++)
        {
            Integer memberIdx = munToLocalIdx[i].get(members[i]);
            ord += memberIdx * baseTupleSize;
            baseTupleSize *= storageSelections[i].length;
        }
        return XQEIntegerPool.getInteger(ord);
    }

    /**
     * Reports whether any selected measure already has at least one tuple stored for the given
     * selections. The measure selection is the one whose first member is a measure; the rest keep
     * their order and give the query hierarchies. Storage reads are synchronized on the store, and
     * an InterpreterException is rethrown unchecked.
     */
    public boolean measureExistInStorage(IMember[][] selections)
    {
        List<IHierarchy> storageHiers = getHierarchies();
        ArrayList<IHierarchy> queryHiersNoMeasure = new ArrayList<IHierarchy>();
        IMember[] measureSelection = null;
        // Sized for exactly one measure selection among the inputs.
        IMember[][] selectionsNoMeasure = new IMember[selections.length - 1][];
        int i = 0;
        int j = 0;
        for (i = 0; i < selections.length; i++)
        {
            IMember[] sel = selections[i];
            IMember mun = sel[0];
            if (mun.isMeasure())
            {
                measureSelection = sel;
            }
            else
            {
                selectionsNoMeasure[j] = sel;
                j++;
                queryHiersNoMeasure.add(mun.getHierarchy());
            }
        }

        IHierarchy[] queryHiers = queryHiersNoMeasure.toArray(new IHierarchy[queryHiersNoMeasure.size()]);
        IMember[][] selectionsStorage = queryToStorageSelctions(selectionsNoMeasure, queryHiers, storageHiers, null);

        StoreKey levelCombinationOrdinal = computeLevelCombinationOrdinal(selectionsStorage);
        try
        {
            CrossJoinedSet fetchSet = BlockTupleStorageUtil.createCjsFromMemberSelections(selectionsStorage);
            // Stops at the first measure with a non-empty result; a measure with no storage for
            // this level combination counts as absent.
            for (i = 0; i < measureSelection.length; i++)
            {
                String nm = measureSelection[i].getName();
                StoreKey key = new StoreKey(nm, levelCombinationOrdinal.levelsOrdinal, levelCombinationOrdinal.extLevelsOrdinal);
                if (this.measureNameToCubeletStorage.containsKey(key))
                {
                    CubeletStorage storage = this.measureNameToCubeletStorage.get(key);
                    IBlockTupleStorageFetchResult result;
                    synchronized (storage)
                    {
                        result = storage.getTupleValues(fetchSet);
                    }
                    List<TupleValue> vs = result.getTuplesValues();
                    if (!vs.isEmpty())
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (InterpreterException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Gathers fetched tuple values grouped by measure name and local level ordinal until
     * putTupleValues stores them. Call addNonMeasureHierarchy for each non-measure query hierarchy
     * in query order, then initialLevelIndex, before any updateValueMap or skipMeasure call.
     */
    public class ParamDefinition
    {
        protected AdaptiveCubeletStorageManager theManager;
        protected ArrayList<IHierarchy> cubeHiersExclMeasure = new ArrayList<IHierarchy>();
        /**
         * Local ordinal pair to a Pair of copied level index and extended level index arrays, read
         * back by putTupleValues.
         */
        protected HashMap<StoreKey, Pair> localOrdinalToLevelsMap = new HashMap<StoreKey, Pair>();
        /**
         * Per group: [0] a member list per hierarchy, [1] the tuple values, [2] member index sets
         * keeping [0] free of repeats, and [3] the check-unique flag when made by updateValueMap.
         */
        protected HashMap<StoreKey, Object[]> allFetchedValues = new HashMap<StoreKey, Object[]>();
        /**
         * Scratch arrays rewritten by every skipMeasure call and sized by initialLevelIndex.
         */
        protected int[] levelIds = null;
        protected int[] extLevelIds = null;

        public ParamDefinition(AdaptiveCubeletStorageManager owner)
        {
            this.theManager = owner;
        }

        public void addNonMeasureHierarchy(IHierarchy hier)
        {
            this.cubeHiersExclMeasure.add(hier);
        }

        public void initialLevelIndex()
        {
            this.levelIds = new int[this.cubeHiersExclMeasure.size()];
            this.extLevelIds = new int[this.levelIds.length];
        }

        public HashMap<StoreKey, Object[]> getFetchedValues()
        {
            return allFetchedValues;
        }

        /**
         * Adds one value tuple to its group, creating the group on first sight. bCheckUnique is
         * stored only at creation, so the first tuple of a group decides whether putTupleValues
         * filters duplicates. Each member joins its hierarchy's selection list once per member
         * index.
         */
        public void updateValueMap(TupleValue v, Boolean bCheckUnique)
        {
            Tuple tp = v.getTuple();
            IMember[] members = tp.getMembers();
            IMember[] newMembers = new IMember[members.length - 1];
            StoreKey key = skipMeasure(members, newMembers);

            Object[] s = null;
            int i = 0;
            ArrayList<IMember>[] st = null;
            HashSet<Integer>[] stIdx = null;
            if (!this.allFetchedValues.containsKey(key))
            {
                s = new Object[4];
                st = new ArrayList[newMembers.length];
                stIdx = new HashSet[newMembers.length];
                for (i = 0; i < newMembers.length; i++)
                {
                    st[i] = new ArrayList<IMember>();
                    stIdx[i] = new HashSet<Integer>();
                }
                s[0] = st;
                s[1] = new ArrayList<TupleValue>();
                s[2] = stIdx;
                s[3] = bCheckUnique;
                this.allFetchedValues.put(key, s);
            }
            else
            {
                s = this.allFetchedValues.get(key);
                st = (ArrayList<IMember>[]) s[0];
                stIdx = (HashSet<Integer>[]) s[2];
            }

            for (i = 0; i < newMembers.length; i++)
            {
                Integer idxObj = XQEIntegerPool.getInteger(((IDMRMember) newMembers[i]).getIndex());
                if (!stIdx[i].contains(idxObj))
                {
                    st[i].add(newMembers[i]);
                    stIdx[i].add(idxObj);
                }
            }

            ((ArrayList<TupleValue>) s[1]).add(new TupleValue(new Tuple(newMembers, false), new Cell(v.getCell().getValue())));

        }

        /**
         * Copies the non-measure members into newMembers in order, records their levels in the
         * scratch arrays and returns the group key: the measure name plus the local level ordinal,
         * built with the same radix rule as computeLevelCombinationOrdinal. The level arrays are
         * copied before being stored because the next call overwrites them. With no measure member
         * the name stays null.
         */
        public StoreKey skipMeasure(IMember[] members, IMember[] newMembers)
        {
            String nm = null;
            int i = 0;
            int j = 0;
            int ord = 0;
            int extord = 0;
            int baseSectionSize = 1;
            for (i = 0; i < members.length; i++)
            {
                if (members[i].isMeasure())
                {
                    nm = members[i].getName();
                }
                else
                {
                    newMembers[j] = members[i];

                    ILevel level = newMembers[j].getLevel();
                    IDimension dim = level.getDimension();
                    this.levelIds[j] = level.getIndex();
                    this.extLevelIds[j] = AdaptiveCubeletStorageManager.this.getExtLevelIdx(newMembers[j]);

                    int dimLevels = dim.getLevelCount();
                    ord += this.levelIds[j] * baseSectionSize;
                    extord += this.extLevelIds[j] * baseSectionSize;
                    baseSectionSize *= dimLevels;
                    j++;
                }
            }
            Integer localOrd = XQEIntegerPool.getInteger(ord);
            Integer localExtOrd = XQEIntegerPool.getInteger(extord);
            if (!this.localOrdinalToLevelsMap.containsKey(localOrd))
            {
                int[] newIdx = new int[this.levelIds.length];
                System.arraycopy(this.levelIds, 0, newIdx, 0, this.levelIds.length);

                int[] newExtIdx = new int[this.extLevelIds.length];
                System.arraycopy(this.extLevelIds, 0, newExtIdx, 0, this.extLevelIds.length);

                this.localOrdinalToLevelsMap.put(new StoreKey(localOrd, localExtOrd), new Pair(newIdx, newExtIdx));
            }
            return new StoreKey(nm, localOrd, localExtOrd);
        }

        /**
         * Makes sure a group exists for the key of firstTuple, or returns when it is absent and
         * bCreateIfAbsent is false, then widens its selection lists with the given members without
         * adding any value. nonMeasureSelections is indexed like cubeHiersExclMeasure.
         */
        public void updateValueMapNoValue(IMember[] firstTuple, IMember[][] nonMeasureSelections, boolean bCreateIfAbsent)
        {
            IMember[] newMembers = new IMember[firstTuple.length - 1];
            StoreKey key = skipMeasure(firstTuple, newMembers);
            if ((!bCreateIfAbsent) && (!this.allFetchedValues.containsKey(key)))
            {
                return;
            }

            Object[] s = null;
            int i = 0;
            ArrayList<IMember>[] st = null;
            HashSet<Integer>[] stIdx = null;
            if (!this.allFetchedValues.containsKey(key))
            {
                // Three slots only, so putTupleValues finds no check-unique flag for groups made
                // here.
                s = new Object[3];
                st = new ArrayList[newMembers.length];
                stIdx = new HashSet[newMembers.length];
                for (i = 0; i < newMembers.length; i++)
                {
                    st[i] = new ArrayList<IMember>();
                    stIdx[i] = new HashSet<Integer>();
                }
                s[0] = st;
                s[1] = new ArrayList<TupleValue>();
                s[2] = stIdx;
                this.allFetchedValues.put(key, s);
            }
            else
            {
                s = this.allFetchedValues.get(key);
                st = (ArrayList<IMember>[]) s[0];
                stIdx = (HashSet<Integer>[]) s[2];
            }

            for (i = 0; i < nonMeasureSelections.length; i++)
            {
                IMember[] members = nonMeasureSelections[i];
                for (int j = 0; j < members.length; j++)
                {
                    Integer idxObj = XQEIntegerPool.getInteger(((IDMRMember) members[j]).getIndex());
                    if (!stIdx[i].contains(idxObj))
                    {
                        st[i].add(members[j]);
                        stIdx[i].add(idxObj);
                    }
                }
            }

        }
    }

    /**
     * Key for storages and groups. The two-argument constructors leave measureName null and serve
     * as level-only keys; equality treats a null field as matching only another null.
     */
    public final class StoreKey
    {
        private String measureName;
        private Integer levelsOrdinal;
        private Integer extLevelsOrdinal;

        private StoreKey(int mainOrdinal, int extordinal)
        {
            this.levelsOrdinal = XQEIntegerPool.getInteger(mainOrdinal);
            this.extLevelsOrdinal = XQEIntegerPool.getInteger(extordinal);
        }

        private StoreKey(Integer mainOrdinal, Integer extordinal)
        {
            this.levelsOrdinal = mainOrdinal;
            this.extLevelsOrdinal = extordinal;
        }

        private StoreKey(String name, Integer mainOrdinal, Integer extordinal)
        {
            this.measureName = name;
            this.levelsOrdinal = mainOrdinal;
            this.extLevelsOrdinal = extordinal;
        }

        /**
         * Null fields are skipped, so two keys equal under equals always build the same hash.
         */
        public int hashCode()
        {
            HashCodeBuilder hcb = new HashCodeBuilder();
            if (this.measureName != null)
            {
                hcb.append(this.measureName);
            }
            if (this.levelsOrdinal != null)
            {
                hcb.append(this.levelsOrdinal);
            }
            if (this.extLevelsOrdinal != null)
            {
                hcb.append(this.extLevelsOrdinal);
            }
            return hcb.toHashCode();
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof StoreKey))
            {
                return false;
            }
            StoreKey other = (StoreKey) obj;
            return (isStringEquals(this.measureName, other.measureName) && isIntegerEquals(this.levelsOrdinal, other.levelsOrdinal) && isIntegerEquals(
                    this.extLevelsOrdinal, other.extLevelsOrdinal));

        }

        /**
         * Fields are joined with no separator.
         */
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            if (this.measureName != null)
            {
                sb.append(this.measureName);
            }
            if (this.levelsOrdinal != null)
            {
                sb.append(this.levelsOrdinal);
            }
            if (this.extLevelsOrdinal != null)
            {
                sb.append(this.extLevelsOrdinal);
            }
            return sb.toString();
        }

        private boolean isStringEquals(String s1, String s2)
        {
            if ((s1 == null) && (s2 == null))
            {
                return true;
            }
            if ((s1 == null) || (s2 == null))
            {
                return false;
            }
            return s1.equals(s2);
        }

        private boolean isIntegerEquals(Integer i1, Integer i2)
        {
            if ((i1 == null) && (i2 == null))
            {
                return true;
            }
            if ((i1 == null) || (i2 == null))
            {
                return false;
            }

            return i1.equals(i2);
        }
    }
}

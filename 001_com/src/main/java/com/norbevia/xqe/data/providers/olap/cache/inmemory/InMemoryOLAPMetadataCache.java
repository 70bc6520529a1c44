/*
 * Keeps OLAP metadata records in memory in three nested levels: a RootCache holds one CatalogCache
 * per catalog name, each CatalogCache holds one CubeCache per cube key, and each CubeCache holds
 * maps from unique names to single records plus whole lists of records. putMetadataImpl takes a
 * provider result together with the restrictions that produced it. It stores the result as a
 * complete list when no narrowing restriction and no FROM/SIZE paging was given, and otherwise
 * only record by record. getMetadataImpl answers by a direct unique-name lookup when it can,
 * otherwise by filtering and paging a stored complete list, and returns null when that list is
 * absent. Each cached map has its own read-write lock and whole lists sit in volatile fields, so
 * one instance can be shared across threads; clearImpl drops everything at once.
 */
package com.norbevia.xqe.data.providers.olap.cache.inmemory;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderBase;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCache;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class InMemoryOLAPMetadataCache extends AbstractOLAPMetadataCache {

    /**
     * Single root of all cached data; every get and put path starts here, and clearImpl empties it
     * in place rather than replacing it, which is why it can be final.
     */
    private final RootCache rootCache;

    /**
     * Starts with an empty RootCache; the factory and parameters are only handed to the base
     * class.
     */
    InMemoryOLAPMetadataCache(InMemoryOLAPMetadataCacheFactory theFactory, CacheParameters theParameters)
    {
        super(theFactory, theParameters);
        this.rootCache = new RootCache();
    }

    /**
     * Top level of the tree: a volatile list of all catalogs plus a lazily filled map from catalog
     * name to CatalogCache. Every get and put method resolves the catalog's CatalogCache through
     * getCatalogCache and delegates to it, so even a read for an unknown catalog leaves an empty
     * CatalogCache behind in the map.
     */
    public static final class RootCache {
        /**
         * Null means no full catalog list is stored; volatile so a list set by one thread is seen
         * by readers on other threads without taking catalogCachesLock.
         */
        private volatile List<CatalogRecord> allCatalogs;
        /**
         * A HashMap, so a null catalog name is an allowed key, unlike the TreeMaps further down;
         * always accessed under catalogCachesLock.
         */
        private final Map<String, CatalogCache> catalogCaches;
        private final ReadWriteLock catalogCachesLock;

        public RootCache() {
            allCatalogs = null;
            catalogCaches = new HashMap<String, CatalogCache>();
            // The false argument makes the lock non-fair, so waiting threads are not granted it in
            // arrival order.
            catalogCachesLock = new ReentrantReadWriteLock(false);
        }

        /**
         * Drops the catalog list and every CatalogCache; objects that other threads already
         * fetched stay usable but are no longer reachable from this root.
         */
        public void clear() {
            // Set before and outside the write lock, so for a short time a reader may see a null
            // catalog list while the old catalog caches are still in the map.
            allCatalogs = null;

            catalogCachesLock.writeLock().lock();
            try {
                catalogCaches.clear();
            } finally {
                catalogCachesLock.writeLock().unlock();
            }
        }

        /**
         * Get-or-create with double-checked locking: a hit needs only the shared read lock, and
         * the exclusive write lock is taken only to insert a new empty CatalogCache. The result is
         * never null, so each delegating method below calls into it without a check.
         */
        public CatalogCache getCatalogCache(String catalogName) {
            CatalogCache result = null;

            catalogCachesLock.readLock().lock();
            try {
                result = catalogCaches.get(catalogName);
            } finally {
                catalogCachesLock.readLock().unlock();
            }

            if (null != result) return result;

            catalogCachesLock.writeLock().lock();
            try {
                // Checked again under the write lock because another thread may have inserted the
                // same catalog between the read unlock and the write lock; without this, two
                // CatalogCache objects could exist for one name and data put into the first would
                // be lost when it is overwritten.
                result = catalogCaches.get(catalogName);
                // Returning inside the try still runs the finally block, so the write lock is
                // released on this path too.
                if (null != result) return result;

                result = new CatalogCache();
                catalogCaches.put(catalogName, result);
            } finally {
                catalogCachesLock.writeLock().unlock();
            }

            return result;
        }

        /**
         * Returns the stored list itself, not a copy, or null when putAllCatalogs has not run
         * since construction or the last clear.
         */
        public List<CatalogRecord> getAllCatalogs() {
            return allCatalogs;
        }

        /**
         * Each delegating getter from here on creates the catalog's cache if missing and returns
         * whatever that CatalogCache holds, where null means not cached.
         */
        public List<CubeRecord> getAllCubesForCatalog(String catalogName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getAllCubes();
        }

        public List<DimensionRecord> getAllDimensionsForCube(String catalogName,
                                                             String cubeName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getAllDimensionsForCube(cubeName);
        }

        public List<HierarchyRecord> getAllHierarchiesForDimension(String catalogName,
                                                                   String cubeName,
                                                                   String dun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getAllHierarchiesForDimension(cubeName, dun);
        }

        public List<LevelRecord> getAllLevelsForHierarchy(String catalogName,
                                                          String cubeName,
                                                          String hun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getAllLevelsForHierarchy(cubeName, hun);
        }

        public List<MemberRecord> getHierarchyRootMembers(String catalogName,
                                                          String cubeName,
                                                          String hun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getHierarchyRootMembers(cubeName, hun);
        }

        public List<MeasureRecord> getAllMeasuresForCube(String catalogName,
                                                         String cubeName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getAllMeasuresForCube(cubeName);
        }

        public List<PropertyRecord> getAllPropertiesForCube(String catalogName,
                                                            String cubeName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getAllPropertiesForCube(cubeName);
        }

        /**
         * Finds only a record stored through putCatalog; putAllCatalogs does not fill it, so after
         * a full-list put alone this returns null and getCatalogs falls back to scanning the list.
         */
        public CatalogRecord getCatalog(String catalogName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getCatalog();
        }

        public CubeRecord getCube(String catalogName, String cubeName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getCube(cubeName);
        }

        public DimensionRecord getDimension(String catalogName, String cubeName, String dun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getDimension(cubeName, dun);
        }

        public HierarchyRecord getHierarchy(String catalogName, String cubeName, String hun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getHierarchy(cubeName, hun);
        }

        public LevelRecord getLevel(String catalogName, String cubeName, String lun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getLevel(cubeName, lun);
        }

        public MemberRecord getMember(String catalogName, String cubeName, String mun) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getMember(cubeName, mun);
        }

        public MeasureRecord getMeasure(String catalogName, String cubeName,
                                        String measureName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getMeasure(cubeName, measureName);
        }

        public PropertyRecord getProperty(String catalogName, String cubeName,
                                          String propertyName) {
            CatalogCache cache = getCatalogCache(catalogName);

            return cache.getProperty(cubeName, propertyName);
        }

        /**
         * Stores the caller's list reference as is and indexes no single catalog, so later changes
         * to that list show through the cache.
         */
        public void putAllCatalogs(List<CatalogRecord> records) {
            allCatalogs = records;
        }

        /**
         * CatalogCache.putAllCubes also indexes each cube by itself, so no separate putCube calls
         * are needed here.
         */
        public void putAllCubesForCatalog(String catalogName, List<CubeRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putAllCubes(records);
        }

        public void putAllDimensionsForCube(String catalogName, String cubeName,
                                            List<DimensionRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putAllDimensionsForCube(cubeName, records);
        }

        public void putAllHierarchiesForDimension(String catalogName, String cubeName,
                                                  String dun, List<HierarchyRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putAllHierarchiesForDimension(cubeName, dun, records);
        }

        public void putAllLevelsForHierarchy(String catalogName, String cubeName,
                                             String hun, List<LevelRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putAllLevelsForHierarchy(cubeName, hun, records);
        }

        public void putHierarchyRootMembers(String catalogName, String cubeName,
                                            String hun, List<MemberRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putHierarchyRootMembers(cubeName, hun, records);
        }

        public void putAllMeasuresForCube(String catalogName, String cubeName,
                                          List<MeasureRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putAllMeasuresForCube(cubeName, records);
        }

        public void putAllPropertiesForCube(String catalogName, String cubeName,
                                            List<PropertyRecord> records) {
            CatalogCache cache = getCatalogCache(catalogName);
            cache.putAllPropertiesForCube(cubeName, records);
        }

        /**
         * Routes by the record's own getName(), whereas the other single-record puts route by
         * getCatalogName().
         */
        public void putCatalog(CatalogRecord record) {
            CatalogCache cache = getCatalogCache(record.getName());
            cache.putCatalog(record);
        }

        public void putCube(CubeRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putCube(record);
        }

        public void putDimension(DimensionRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putDimension(record);
        }

        public void putHierarchy(HierarchyRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putHierarchy(record);
        }

        public void putLevel(LevelRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putLevel(record);
        }

        public void putMember(MemberRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putMember(record);
        }

        public void putMeasure(MeasureRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putMeasure(record);
        }

        public void putProperty(PropertyRecord record) {
            CatalogCache cache = getCatalogCache(record.getCatalogName());
            cache.putProperty(record);
        }
    }

    /**
     * Second level: the catalog's own record, a volatile list of all its cubes, and a map from
     * cube key to CubeCache. Every cube-scoped call resolves its CubeCache with getCubeCache and
     * delegates to it.
     */
    public static final class CatalogCache {
        private volatile CatalogRecord catalog;
        private volatile List<CubeRecord> allCubes;
        private final Map<String, CubeCache> cubeCaches;
        private final ReadWriteLock cubeCachesLock;

        public CatalogCache() {
            catalog = null;
            allCubes = null;
            // A TreeMap with natural String ordering, so getCubeCache(null) throws
            // NullPointerException instead of returning a cache; any cube-scoped call with a null
            // cube name ends in that exception.
            cubeCaches = new TreeMap<String, CubeCache>();
            cubeCachesLock = new ReentrantReadWriteLock();
        }

        /**
         * Same get-or-create double-checked pattern as RootCache.getCatalogCache, re-reading under
         * the write lock so that concurrent callers for one cube share a single CubeCache.
         */
        public CubeCache getCubeCache(String cubeName) {
            CubeCache result = null;

            cubeCachesLock.readLock().lock();
            try {
                result = cubeCaches.get(cubeName);
            } finally {
                cubeCachesLock.readLock().unlock();
            }

            if (null != result) return result;

            cubeCachesLock.writeLock().lock();
            try {
                result = cubeCaches.get(cubeName);
                if (null != result) return result;

                result = new CubeCache();
                cubeCaches.put(cubeName, result);
            } finally {
                cubeCachesLock.writeLock().unlock();
            }

            return result;
        }

        public CatalogRecord getCatalog() {
            return catalog;
        }

        /**
         * Plain volatile write with no lock; a later call simply replaces the earlier record.
         */
        public void putCatalog(CatalogRecord record) {
            catalog = record;
        }

        /**
         * Returns the stored list itself, or null when putAllCubes has not run.
         */
        public List<CubeRecord> getAllCubes() {
            return allCubes;
        }

        public List<DimensionRecord> getAllDimensionsForCube(String cubeName) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getAllDimensions();
        }

        public List<HierarchyRecord> getAllHierarchiesForDimension(String cubeName, String dun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getAllHierarchiesForDimension(dun);
        }

        public List<LevelRecord> getAllLevelsForHierarchy(String cubeName, String hun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getAllLevelsForHierarchy(hun);
        }

        public List<MemberRecord> getHierarchyRootMembers(String cubeName, String hun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getHierarchyRootMembers(hun);
        }

        public List<MeasureRecord> getAllMeasuresForCube(String cubeName) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getAllMeasures();
        }

        public List<PropertyRecord> getAllPropertiesForCube(String cubeName) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getAllProperties();
        }

        public CubeRecord getCube(String cubeName) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getCube();
        }

        public DimensionRecord getDimension(String cubeName, String dun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getDimension(dun);
        }

        public HierarchyRecord getHierarchy(String cubeName, String hun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getHierarchy(hun);
        }

        public LevelRecord getLevel(String cubeName, String lun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getLevel(lun);
        }

        public MemberRecord getMember(String cubeName, String mun) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getMember(mun);
        }

        public MeasureRecord getMeasure(String cubeName,
                                        String measureName) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getMeasure(measureName);
        }

        public PropertyRecord getProperty(String cubeName,
                                          String propertyName) {
            CubeCache cache = getCubeCache(cubeName);

            return cache.getProperty(propertyName);
        }

        /**
         * Publishes the list first and then indexes each cube through putCube, so a reader can
         * briefly see the list before every cube is reachable by key.
         */
        public void putAllCubes(List<CubeRecord> records) {
            allCubes = records;
            for (CubeRecord record : records) {
                putCube(record);
            }
        }

        public void putAllDimensionsForCube(String cubeName,
                                            List<DimensionRecord> records) {
            CubeCache cache = getCubeCache(cubeName);
            cache.putAllDimensions(records);
        }

        public void putAllHierarchiesForDimension(String cubeName,
                                                  String dun, List<HierarchyRecord> records) {
            CubeCache cache = getCubeCache(cubeName);
            cache.putAllHierarchiesForDimension(dun, records);
        }

        public void putAllLevelsForHierarchy(String cubeName,
                                             String hun, List<LevelRecord> records) {
            CubeCache cache = getCubeCache(cubeName);
            cache.putAllLevelsForHierarchy(hun, records);
        }

        public void putHierarchyRootMembers(String cubeName,
                                            String hun, List<MemberRecord> records) {
            CubeCache cache = getCubeCache(cubeName);
            cache.putHierarchyRootMembers(hun, records);
        }

        public void putAllMeasuresForCube(String cubeName,
                                          List<MeasureRecord> records) {
            CubeCache cache = getCubeCache(cubeName);
            cache.putAllMeasures(records);
        }

        public void putAllPropertiesForCube(String cubeName,
                                            List<PropertyRecord> records) {
            CubeCache cache = getCubeCache(cubeName);
            cache.putAllProperties(records);
        }

        /**
         * Keys the CubeCache by the record's getUniqueName(), while the get paths pass the CUBE
         * restriction value, so getCube finds this record only when that value equals its unique
         * name.
         */
        public void putCube(CubeRecord record) {
            CubeCache cache = getCubeCache(record.getUniqueName());
            cache.putCube(record);
        }

        public void putDimension(DimensionRecord record) {
            CubeCache cache = getCubeCache(record.getCubeName());
            cache.putDimension(record);
        }

        public void putHierarchy(HierarchyRecord record) {
            CubeCache cache = getCubeCache(record.getCubeName());
            cache.putHierarchy(record);
        }

        public void putLevel(LevelRecord record) {
            CubeCache cache = getCubeCache(record.getCubeName());
            cache.putLevel(record);
        }

        public void putMember(MemberRecord record) {
            CubeCache cache = getCubeCache(record.getCubeName());
            cache.putMember(record);
        }

        public void putMeasure(MeasureRecord record) {
            CubeCache cache = getCubeCache(record.getCubeName());
            cache.putMeasure(record);
        }

        public void putProperty(PropertyRecord record) {
            CubeCache cache = getCubeCache(record.getCubeName());
            cache.putProperty(record);
        }
    }

    /**
     * Lowest level, one per cube. It holds the cube record, six unique-name indexes for single
     * records, volatile complete lists of dimensions, measures and properties, and three maps of
     * complete lists keyed by a parent's unique name. Each map has its own ReentrantReadWriteLock,
     * so a write to one kind of record never blocks reads of another.
     */
    public static final class CubeCache {
        private volatile CubeRecord cube;

        /**
         * Filled by putMeasure under each record's getUniqueName(), so getMeasure only hits when
         * it is passed a unique name.
         */
        private final Map<String, MeasureRecord> measureNameCache;
        private final ReadWriteLock measureNameCacheLock;

        /**
         * Filled by putProperty under each record's getUniqueName().
         */
        private final Map<String, PropertyRecord> propertyNameCache;
        private final ReadWriteLock propertyNameCacheLock;

        private final Map<String, DimensionRecord> dunCache;
        private final ReadWriteLock dunCacheLock;

        private final Map<String, HierarchyRecord> hunCache;
        private final ReadWriteLock hunCacheLock;

        private final Map<String, LevelRecord> lunCache;
        private final ReadWriteLock lunCacheLock;

        /**
         * Filled only by putMember; hierarchy root member lists are not indexed here.
         */
        private final Map<String, MemberRecord> munCache;
        private final ReadWriteLock munCacheLock;

        /**
         * Each stays null until the matching putAll method runs; volatile so the new list
         * reference is seen across threads without a lock.
         */
        private volatile List<DimensionRecord> allDimensions;
        private volatile List<MeasureRecord> allMeasures;
        private volatile List<PropertyRecord> allProperties;

        /**
         * Hierarchy lists, keyed by the dimension key they were stored for by putHierarchies.
         */
        private final Map<String, List<HierarchyRecord>> allHierarchies;
        private final ReadWriteLock allHierarchiesLock;

        /**
         * Level lists, keyed by the HIERARCHY_UNIQUE_NAME value or, when putLevels groups a
         * result, by the records' getHierarchyUniqueName().
         */
        private final Map<String, List<LevelRecord>> allLevels;
        private final ReadWriteLock allLevelsLock;

        /**
         * Root member lists keyed by the HIERARCHY_UNIQUE_NAME value; unlike the other list maps,
         * storing here indexes nothing else.
         */
        private final Map<String, List<MemberRecord>> hierarchyRootMembers;
        private final ReadWriteLock hierarchyRootMembersLock;

        public CubeCache() {
            cube = null;

            // All maps here are TreeMaps, so a null unique name on a stored record or in a lookup
            // throws NullPointerException.
            measureNameCache = new TreeMap<String, MeasureRecord>();
            measureNameCacheLock = new ReentrantReadWriteLock();
            propertyNameCache = new TreeMap<String, PropertyRecord>();
            propertyNameCacheLock = new ReentrantReadWriteLock();

            dunCache = new TreeMap<String, DimensionRecord>();
            dunCacheLock = new ReentrantReadWriteLock();

            hunCache = new TreeMap<String, HierarchyRecord>();
            hunCacheLock = new ReentrantReadWriteLock();

            lunCache = new TreeMap<String, LevelRecord>();
            lunCacheLock = new ReentrantReadWriteLock();

            munCache = new TreeMap<String, MemberRecord>();
            munCacheLock = new ReentrantReadWriteLock();

            allDimensions = null;
            allMeasures= null;
            allProperties = null;

            allHierarchies = new TreeMap<String, List<HierarchyRecord>>();
            allHierarchiesLock = new ReentrantReadWriteLock();

            allLevels = new TreeMap<String, List<LevelRecord>>();
            allLevelsLock = new ReentrantReadWriteLock();

            hierarchyRootMembers = new TreeMap<String, List<MemberRecord>>();
            hierarchyRootMembersLock = new ReentrantReadWriteLock();
        }

        public CubeRecord getCube() {
            return cube;
        }

        public void putCube(CubeRecord record) {
            cube = record;
        }

        public List<DimensionRecord> getAllDimensions() {
            return allDimensions;
        }

        /**
         * Returns the stored list instance; the read lock covers only the map lookup, not the
         * caller's later use of the list.
         */
        public List<HierarchyRecord> getAllHierarchiesForDimension(String dun) {
            allHierarchiesLock.readLock().lock();
            try {
                return allHierarchies.get(dun);
            } finally {
                allHierarchiesLock.readLock().unlock();
            }
        }

        public List<LevelRecord> getAllLevelsForHierarchy(String hun) {
            allLevelsLock.readLock().lock();
            try {
                return allLevels.get(hun);
            } finally {
                allLevelsLock.readLock().unlock();
            }
        }

        public List<MemberRecord> getHierarchyRootMembers(String hun) {
            hierarchyRootMembersLock.readLock().lock();
            try {
                return hierarchyRootMembers.get(hun);
            } finally {
                hierarchyRootMembersLock.readLock().unlock();
            }
        }

        public List<MeasureRecord> getAllMeasures() {
            return allMeasures;
        }

        public List<PropertyRecord> getAllProperties() {
            return allProperties;
        }

        public DimensionRecord getDimension(String dun) {
            dunCacheLock.readLock().lock();
            try {
                return dunCache.get(dun);
            } finally {
                dunCacheLock.readLock().unlock();
            }
        }

        public HierarchyRecord getHierarchy(String hun) {
            hunCacheLock.readLock().lock();
            try {
                return hunCache.get(hun);
            } finally {
                hunCacheLock.readLock().unlock();
            }
        }

        public LevelRecord getLevel(String lun) {
            lunCacheLock.readLock().lock();
            try {
                return lunCache.get(lun);
            } finally {
                lunCacheLock.readLock().unlock();
            }
        }

        public MemberRecord getMember(String mun) {
            munCacheLock.readLock().lock();
            try {
                return munCache.get(mun);
            } finally {
                munCacheLock.readLock().unlock();
            }
        }

        public MeasureRecord getMeasure(String measureName) {
            measureNameCacheLock.readLock().lock();
            try {
                return measureNameCache.get(measureName);
            } finally {
                measureNameCacheLock.readLock().unlock();
            }
        }

        public PropertyRecord getProperty(String propertyName) {
            propertyNameCacheLock.readLock().lock();
            try {
                return propertyNameCache.get(propertyName);
            } finally {
                propertyNameCacheLock.readLock().unlock();
            }
        }

        /**
         * Publishes the list before indexing, so a concurrent reader may see the list while some
         * records are not yet in dunCache; getDimensions still finds such a record by scanning the
         * list after a failed lookup.
         */
        public void putAllDimensions(List<DimensionRecord> records) {
            allDimensions = records;
            for (DimensionRecord record : records) {
                putDimension(record);
            }
        }

        /**
         * The list map and the hunCache index are updated one after the other under separate
         * locks, so the pair is not updated atomically and a record can be in the list before its
         * single lookup succeeds.
         */
        public void putAllHierarchiesForDimension(String dun,
                                                  List<HierarchyRecord> records) {
            allHierarchiesLock.writeLock().lock();
            try {
                allHierarchies.put(dun, records);
            } finally {
                allHierarchiesLock.writeLock().unlock();
            }

            for (HierarchyRecord record : records) {
                putHierarchy(record);
            }
        }

        /**
         * Same two-step pattern for levels: the list goes into allLevels under its lock, then each
         * record goes into lunCache.
         */
        public void putAllLevelsForHierarchy(String hun,
                                             List<LevelRecord> records) {
            allLevelsLock.writeLock().lock();
            try {
                allLevels.put(hun, records);
            } finally {
                allLevelsLock.writeLock().unlock();
            }

            for (LevelRecord record : records) {
                putLevel(record);
            }
        }

        /**
         * Stores the list only; its members are not added to munCache, so getMember does not see
         * them.
         */
        public void putHierarchyRootMembers(String hun, List<MemberRecord> records) {
            hierarchyRootMembersLock.writeLock().lock();
            try {
                hierarchyRootMembers.put(hun, records);
            } finally {
                hierarchyRootMembersLock.writeLock().unlock();
            }
        }

        public void putAllMeasures(List<MeasureRecord> records) {
            allMeasures = records;
            for (MeasureRecord record : records) {
                putMeasure(record);
            }
        }

        public void putAllProperties(List<PropertyRecord> records) {
            allProperties = records;
            for (PropertyRecord record : records) {
                putProperty(record);
            }
        }

        /**
         * Map.put replaces any record already stored under the same unique name, so for duplicates
         * the latest write wins.
         */
        public void putDimension(DimensionRecord record) {
            dunCacheLock.writeLock().lock();
            try {
                dunCache.put(record.getUniqueName(), record);
            } finally {
                dunCacheLock.writeLock().unlock();
            }
        }

        public void putHierarchy(HierarchyRecord record) {
            hunCacheLock.writeLock().lock();
            try {
                hunCache.put(record.getUniqueName(), record);
            } finally {
                hunCacheLock.writeLock().unlock();
            }
        }

        public void putLevel(LevelRecord record) {
            lunCacheLock.writeLock().lock();
            try {
                lunCache.put(record.getUniqueName(), record);
            } finally {
                lunCacheLock.writeLock().unlock();
            }
        }

        public void putMember(MemberRecord record) {
            munCacheLock.writeLock().lock();
            try {
                munCache.put(record.getUniqueName(), record);
            } finally {
                munCacheLock.writeLock().unlock();
            }
        }

        public void putMeasure(MeasureRecord record) {
            measureNameCacheLock.writeLock().lock();
            try {
                measureNameCache.put(record.getUniqueName(), record);
            } finally {
                measureNameCacheLock.writeLock().unlock();
            }
        }

        public void putProperty(PropertyRecord record) {
            propertyNameCacheLock.writeLock().lock();
            try {
                propertyNameCache.put(record.getUniqueName(), record);
            } finally {
                propertyNameCacheLock.writeLock().unlock();
            }
        }
    }

    /**
     * Returns false: nothing here writes to storage, and all contents go away on clear or with the
     * instance.
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * Nothing to write out, since all data stays in process memory.
     */
    @Override
    public void flushImpl() {
    }

    /**
     * Removes nothing for any operation or restriction and returns false; only clearImpl discards
     * cached data.
     */
    @Override
    protected boolean invalidateImpl(MetadataOperation operation, IRestrictions restrictions) {
        return false;
    }

    /**
     * Empties the whole tree through RootCache.clear.
     */
    @Override
    public void clearImpl() {
        rootCache.clear();
    }

    /**
     * No resources to release.
     */
    @Override
    public void closeImpl() {
    }

    /**
     * Dispatches on the operation to one reader. Operations without a case leave results null, so
     * they always come back as not cached. From a reader, null means the list needed to answer is
     * not stored, while an empty list is a real answer.
     */
    @Override
    public <T extends MetadataRecord> List<T> getMetadataImpl(MetadataOperation operation,
                                                              IRestrictions restrictions) {
        List<? extends MetadataRecord> results = null;

        switch (operation) {
        case CATALOGS:
            results = getCatalogs(rootCache, restrictions);
            break;
        case CUBES:
            results = getCubes(rootCache, restrictions);
            break;
        case DIMENSIONS:
            results = getDimensions(rootCache, restrictions);
            break;
        case HIERARCHIES:
            results = getHierarchies(rootCache, restrictions);
            break;
        case HIERARCHYROOTMEMBERS:
            results = getHierarchyRootMembers(rootCache, restrictions);
            break;
        case LEVELS:
            results = getLevels(rootCache, restrictions);
            break;
        case MEASURES:
            results = getMeasures(rootCache, restrictions);
            break;
        case PROPERTIES:
            results = getProperties(rootCache, restrictions);
            break;
        default:
            break;
        }

        // Unchecked cast; it is correct only when T is the record type of the operation, for
        // example MeasureRecord for MEASURES.
        @SuppressWarnings("unchecked")
        List<T> returnStatement = (List<T>) results;

        return returnStatement;
    }

    /**
     * Applies no paging or filtering: returns a fresh ArrayList copy of the stored root member
     * list, so callers may change the result without touching the cache, or null when nothing is
     * stored for the hierarchy.
     */
    private List<MemberRecord> getHierarchyRootMembers(RootCache cache, IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.HIERARCHYROOTMEMBERS, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

        List<MemberRecord> rootMembers = cache.getHierarchyRootMembers(catalogRes, cubeRes, hunRes);

        if (null == rootMembers) return null;

        return new ArrayList<MemberRecord>(rootMembers);
    }

    /**
     * Answers MEASURES from a single unique-name lookup when that is enough, otherwise by
     * filtering and paging the cube's complete measure list; TREEOP decides which measures
     * relative to MEASURE_UNIQUE_NAME are kept.
     */
    private List<MeasureRecord> getMeasures(RootCache cache,
                                            IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.MEASURES, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String schemaRes = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String measureNameRes = (String) restrictions.getValueOf(RestrictionType.MEASURE);
        final String measureGroupNameRes = (String) restrictions.getValueOf(RestrictionType.MEASUREGROUP_NAME);
        final String measureUniqueNameRes = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
        // Unchecked cast; a TREEOP value of another type throws ClassCastException here.
        final EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP);
        // 0 and Integer.MAX_VALUE are the fallbacks passed for absent FROM and SIZE, meaning start
        // at the first match and take all; the put methods test the same two values to tell
        // whether a result was paged.
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        List<MeasureRecord> result = null;
        List<MeasureRecord> allMeasures = null;
        boolean fetchAll = false;
        boolean skipSelf = false;

        // Example: {SELF} keeps fetchAll false, so only the named measure is wanted; {SIBLINGS}
        // sets fetchAll and skipSelf, so every other measure of the cube is wanted; {SELF,
        // SIBLINGS} sets only fetchAll, so all measures are wanted. A set with neither operator,
        // including an empty set, yields an empty list without touching the cache.
        if (treeOps != null) {
            if (! treeOps.contains(TreeOperatorEnum.SELF) &&
                ! treeOps.contains(TreeOperatorEnum.SIBLINGS)) return Collections.emptyList();

            if (treeOps.contains(TreeOperatorEnum.SIBLINGS)) {
                fetchAll = true;
                if (treeOps.size() == 1) {
                    skipSelf = true;
                }
            }
        }

        // The index can answer only a request for the named measure alone; with SIBLINGS the full
        // list is needed. A miss falls through to the list scan below.
        if (null != measureUniqueNameRes && !fetchAll && !skipSelf) {
            MeasureRecord record = cache.getMeasure(catalogRes, cubeRes, measureUniqueNameRes);
            if (null != record) {
                result = new ArrayList<MeasureRecord>(1);
                // Exactly one record matched, so any FROM above 0 or a SIZE of 0 or less leaves
                // nothing to return; the empty list is still a real answer, not a miss.
                if (sizeRes > 0 && fromRes == 0) {
                    result.add(record);
                }
                return result;
            }
        }

        //not in the cache, get all measures from the cache
        allMeasures = cache.getAllMeasuresForCube(catalogRes, cubeRes);

        // The complete measure list is not cached, so report a miss rather than an empty answer.
        if (null == allMeasures) return null;

        // Capacity is capped by the list size, so the Integer.MAX_VALUE fallback for SIZE never
        // asks for a huge array.
        result = new ArrayList<MeasureRecord>(Math.min(sizeRes, allMeasures.size()));

        int i = 0;
        for (MeasureRecord record : allMeasures) {
            // i counts matching records seen so far, including skipped ones. Example with FROM=2,
            // SIZE=3 and seven matches: the first two only raise i to 2, the next three are added
            // as i reaches 5, and at the next record 5 - 2 >= 3 ends the loop.
            if (i - fromRes >= sizeRes) break;

            // Each non-null restriction must equal the record's field under equalTo. For
            // MEASURE_UNIQUE_NAME the rule depends on TREEOP: with skipSelf the named measure
            // itself is dropped, without fetchAll only the named measure is kept, and with SELF
            // plus SIBLINGS no unique-name test applies.
            if ((null != catalogRes && !equalTo(record.getCatalogName(), catalogRes)) ||
                    (null != schemaRes && !equalTo(record.getSchemaName(), schemaRes)) ||
                    (null != cubeRes && !equalTo(record.getCubeName(), cubeRes)) ||
                    (null != measureNameRes && !equalTo(record.getName(), measureNameRes)) ||
                    (null != measureGroupNameRes && !equalTo(record.getMeasureFolder(), measureGroupNameRes)) ||
                    (null != measureUniqueNameRes && ((skipSelf && equalTo(record.getUniqueName(), measureUniqueNameRes)) ||
                            (!fetchAll && !equalTo(record.getUniqueName(), measureUniqueNameRes))))) {
                continue;
            }

            // Matches before FROM are counted but not returned.
            if (i < fromRes) {
                ++i;
                continue;
            }

            result.add(record);
            ++i;
        }

        return result;
    }

    /**
     * Answers PROPERTIES by filtering the cube's complete property list; unlike the other readers
     * it reads no FROM or SIZE and has no single-record lookup, so every match is returned.
     */
    private List<PropertyRecord> getProperties(RootCache cache,
                                               IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.PROPERTIES, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String schemaRes = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String propNameRes = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        final String hierarchyUniqueNameRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        final String dimensionUniqueNameRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final String levelUniqueNameRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);

        List<PropertyRecord> result = null;
        List<PropertyRecord> allProperties = null;
        boolean fetchAll = false;

        //get all properties of the cube from the cache
        allProperties = cache.getAllPropertiesForCube(catalogRes, cubeRes);

        // Without a stored complete list the result is a miss.
        if (null == allProperties) return null;

        result = new ArrayList<PropertyRecord>(allProperties.size());

        for (PropertyRecord record : allProperties) {
            // A record is dropped if catalog, schema or cube differ; if it has non-empty dimension
            // and hierarchy names but a null level name while a level restriction is given; or if
            // a dimension, hierarchy or level restriction disagrees with a non-empty value on the
            // record. Records with a null or empty name at one of those levels are not tested
            // against that level's restriction, so cube-wide properties pass all three. PROPERTY
            // is compared with the record's getUniqueName().
            if ((null != catalogRes && !equalTo(record.getCatalogName(), catalogRes)) ||
                    (null != schemaRes && !equalTo(record.getSchemaName(), schemaRes)) ||
                    (null != cubeRes && !equalTo(record.getCubeName(), cubeRes)) ||
                    ((null != record.getDimensionUniqueName() && 0 < record.getDimensionUniqueName().length()) &&
                     (null != record.getHierarchyUniqueName() && 0 < record.getHierarchyUniqueName().length()) &&
                     (null == record.getLevelUniqueName()) && (null != levelUniqueNameRes)) ||
                    (null != dimensionUniqueNameRes && null != record.getDimensionUniqueName() &&
                     0 < record.getDimensionUniqueName().length() &&
                     !equalTo(record.getDimensionUniqueName(), dimensionUniqueNameRes)) ||
                    (null != hierarchyUniqueNameRes && null != record.getHierarchyUniqueName() &&
                     0 < record.getHierarchyUniqueName().length() &&
                     !equalTo(record.getHierarchyUniqueName(), hierarchyUniqueNameRes)) ||
                    (null != levelUniqueNameRes && null != record.getLevelUniqueName() &&
                     0 < record.getLevelUniqueName().length() &&
                     !equalTo(record.getLevelUniqueName(), levelUniqueNameRes)) ||
                    (null != propNameRes && !fetchAll &&
                     !equalTo(record.getUniqueName(), propNameRes))) {
                continue;
            }

            result.add(record);
        }

        return result;
    }

    /**
     * Answers LEVELS by a single unique-name lookup, otherwise by filtering and paging the stored
     * level list of one hierarchy; without HIERARCHY_UNIQUE_NAME there is no list to scan and the
     * result is null.
     */
    private List<LevelRecord> getLevels(RootCache cache,
                                        IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.LEVELS, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String schemaRes = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        final String lunRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        // -1 stands for no LEVEL_NUMBER restriction; it is both the fallback here and the value
        // the filter tests for.
        final int levelNumberRes = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        List<LevelRecord> result = null;
        List<LevelRecord> allLevels = null;

        // A found level is returned alone, subject to FROM and SIZE as in getMeasures; a miss
        // falls through to the list scan.
        if (null != lunRes) {
            LevelRecord record = cache.getLevel(catalogRes, cubeRes, lunRes);
            if (null != record) {
                result = new ArrayList<LevelRecord>(1);
                if (sizeRes > 0 && fromRes == 0) {
                    result.add(record);
                }
                return result;
            }
        }

        if (null != hunRes) {
            allLevels = cache.getAllLevelsForHierarchy(catalogRes, cubeRes, hunRes);
        }

        if (null == allLevels) return null;

        result = new ArrayList<LevelRecord>(Math.min(sizeRes, allLevels.size()));

        int i = 0;
        for (LevelRecord record : allLevels) {
            if (i - fromRes >= sizeRes) break;

            // Every restriction is applied again because a hierarchy's stored list may need
            // narrowing, for example by LEVEL_NUMBER; the lunRes test only matters when the index
            // lookup above missed.
            if ((null != catalogRes && !equalTo(record.getCatalogName(), catalogRes)) ||
                (null != schemaRes && !equalTo(record.getSchemaName(), schemaRes)) ||
                (null != cubeRes && !equalTo(record.getCubeName(), cubeRes)) ||
                (null != dunRes && !equalTo(record.getDimensionUniqueName(), dunRes)) ||
                (null != hunRes && !equalTo(record.getHierarchyUniqueName(), hunRes)) ||
                (null != lunRes && !equalTo(record.getUniqueName(), lunRes)) ||
                (-1 != levelNumberRes && record.getLevelNumber() != levelNumberRes)) {
                continue;
            }

            if (i < fromRes) {
                ++i;
                continue;
            }

            result.add(record);
            ++i;
        }

        return result;
    }

    /**
     * Answers HIERARCHIES by a unique-name lookup, otherwise by filtering and paging the list
     * stored for DIMENSION_UNIQUE_NAME; without that restriction a lookup miss yields null.
     */
    private List<HierarchyRecord> getHierarchies(RootCache cache,
                                                 IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.HIERARCHIES, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String schemaRes = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        List<HierarchyRecord> result = null;
        List<HierarchyRecord> allHiers = null;

        if (null != hunRes) {
            HierarchyRecord record = cache.getHierarchy(catalogRes, cubeRes, hunRes);
            if (null != record) {
                result = new ArrayList<HierarchyRecord>( 1);
                if (sizeRes > 0 && fromRes == 0) {
                    result.add(record);
                }
                return result;
            }
        }

        // Hierarchy lists are stored per dimension, so without DIMENSION_UNIQUE_NAME there is no
        // list to scan and allHiers stays null.
        if (null != dunRes) {
            allHiers = cache.getAllHierarchiesForDimension(catalogRes, cubeRes, dunRes);
        }

        if (null == allHiers) return null;

        result = new ArrayList<HierarchyRecord>(Math.min(sizeRes, allHiers.size()));

        int i = 0;
        for (HierarchyRecord record : allHiers) {
            if (i - fromRes >= sizeRes) break;

            if ((null != catalogRes && !equalTo(record.getCatalogName(), catalogRes)) ||
                    (null != schemaRes && !equalTo(record.getSchemaName(), schemaRes)) ||
                    (null != cubeRes && !equalTo(record.getCubeName(), cubeRes)) ||
                    (null != dunRes && !equalTo(record.getDimensionUniqueName(), dunRes)) ||
                    (null != hunRes && !equalTo(record.getUniqueName(), hunRes))) {
                continue;
            }

            if (i < fromRes) {
                ++i;
                continue;
            }

            result.add(record);
            ++i;
        }

        return result;
    }

    /**
     * Answers DIMENSIONS by a unique-name lookup, otherwise from the cube's complete dimension
     * list, filtered and paged as in getMeasures.
     */
    private List<DimensionRecord> getDimensions(RootCache cache,
                                                IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.DIMENSIONS, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String schemaRes = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        List<DimensionRecord> result = null;

        if (null != dunRes) {
            DimensionRecord record = cache.getDimension(catalogRes, cubeRes, dunRes);
            if (null != record) {
                result = new ArrayList<DimensionRecord>(1);
                if (sizeRes > 0 && fromRes == 0) {
                    result.add(record);
                }
                return result;
            }
        }

        // Also reached when the named dimension is not indexed; the scan then returns it only if
        // it is in the list, and an empty list if the list lacks it.
        List<DimensionRecord> allDims = cache.getAllDimensionsForCube(catalogRes, cubeRes);

        if (null == allDims) return null;

        result = new ArrayList<DimensionRecord>(Math.min(sizeRes, allDims.size()));

        int i = 0;
        for (DimensionRecord record : allDims) {
            if (i - fromRes >= sizeRes) break;

            if ((null != catalogRes && !equalTo(record.getCatalogName(), catalogRes)) ||
                (null != schemaRes && !equalTo(record.getSchemaName(), schemaRes)) ||
                (null != cubeRes && !equalTo(record.getCubeName(), cubeRes)) ||
                (null != dunRes && !equalTo(record.getUniqueName(), dunRes))) {
                continue;
            }

            if (i < fromRes) {
                ++i;
                continue;
            }

            result.add(record);
            ++i;
        }

        return result;
    }

    /**
     * Answers CUBES by looking up the cube under the CUBE value, otherwise by filtering and paging
     * the catalog's complete cube list.
     */
    private List<CubeRecord> getCubes(RootCache cache,
                                      IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.CUBES, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String schemaRes = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        List<CubeRecord> result = null;

        if (null != cubeRes) {
            CubeRecord record = cache.getCube(catalogRes, cubeRes);
            if (null != record) {
                result = new ArrayList<CubeRecord>(1);
                if (sizeRes > 0 && fromRes == 0) {
                    result.add(record);
                }
                return result;
            }
        }

        // Catalog caches sit in a HashMap, so a null CATALOG is a valid key here and reads
        // whatever cube list was stored under null.
        List<CubeRecord> allCubes = cache.getAllCubesForCatalog(catalogRes);

        if (null == allCubes) return null;

        result = new ArrayList<CubeRecord>(Math.min(sizeRes, allCubes.size()));

        int i = 0;
        for (CubeRecord record : allCubes) {
            if (i - fromRes >= sizeRes) break;

            // Here CUBE is compared with getName(), whereas the lookup above used the key written
            // from getUniqueName().
            if ((null != catalogRes && !equalTo(record.getCatalogName(), catalogRes)) ||
                    (null != schemaRes && !equalTo(record.getSchemaName(), schemaRes)) ||
                    (null != cubeRes && !equalTo(record.getName(), cubeRes))) {
                continue;
            }

            if (i < fromRes) {
                ++i;
                continue;
            }

            result.add(record);
            ++i;
        }

        return result;

    }

    /**
     * Answers CATALOGS by a single catalog lookup, otherwise by filtering and paging the root's
     * full catalog list.
     */
    private List<CatalogRecord> getCatalogs(RootCache cache, IRestrictions restrictions) {
        MetadataProviderBase.validateRequiredRestrictions(MetadataOperation.CATALOGS, restrictions);

        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        List<CatalogRecord> result = null;

        // cache.getCatalog creates an empty CatalogCache for an unknown name, so lookups for names
        // never stored still grow the root map.
        if (null != catalogRes) {
            CatalogRecord record = cache.getCatalog(catalogRes);
            if (null != record) {
                result = new ArrayList<CatalogRecord>(1);
                if (sizeRes > 0 && fromRes == 0) {
                    result.add(record);
                }
                return result;
            }
        }

        // Null until putAllCatalogs has stored a full list, which is reported as a miss.
        List<CatalogRecord> allCatalogs = cache.getAllCatalogs();

        if (null == allCatalogs) return null;

        result = new ArrayList<CatalogRecord>(Math.min(sizeRes, allCatalogs.size()));

        int i = 0;
        for (CatalogRecord record : allCatalogs) {
            if (i - fromRes >= sizeRes) break;

            if (null != catalogRes && !equalTo(record.getName(), catalogRes)) continue;

            if (i < fromRes) {
                ++i;
                continue;
            }

            result.add(record);
            ++i;
        }

        return result;
    }

    /**
     * Dispatches a provider result to the writer for its operation; operations without a case
     * store nothing. The casts are unchecked, so records of another type fail with
     * ClassCastException only when a writer reads them as the operation's record type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends MetadataRecord> void putMetadataImpl(MetadataOperation operation,
                                                           IRestrictions restrictions,
                                                           List<T> records) {
        switch (operation) {
        case CATALOGS:
            putCatalogs(rootCache, restrictions, (List<CatalogRecord>) records);
            break;
        case CUBES:
            putCubes(rootCache, restrictions, (List<CubeRecord>) records);
            break;
        case DIMENSIONS:
            putDimensions(rootCache, restrictions, (List<DimensionRecord>) records);
            break;
        case HIERARCHIES:
            putHierarchies(rootCache, restrictions, (List<HierarchyRecord>) records);
            break;
        case HIERARCHYROOTMEMBERS:
            putHierarchyRootMembers(rootCache, restrictions, (List<MemberRecord>) records);
            break;
        case LEVELS:
            putLevels(rootCache, restrictions, (List<LevelRecord>) records);
            break;
        case MEASURES:
            putMeasures(rootCache, restrictions, (List<MeasureRecord>) records);
            break;
        case PROPERTIES:
            putProperties(rootCache, restrictions, (List<PropertyRecord>) records);
            break;
        default:
            break;
        }
    }

    /**
     * Stores a MEASURES result. It counts as the cube's complete list only when it came with no
     * MEASURE_UNIQUE_NAME and no TREEOP, or with TREEOP holding SIBLINGS plus at least one other
     * operator, and in both cases without FROM or SIZE. Everything else is indexed record by
     * record only, because getMeasures treats a stored list as complete.
     */
    private void putMeasures(RootCache cache, IRestrictions restrictions,
                             List<MeasureRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String munRes = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
        final EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
        boolean putAll = false;
        boolean skipSelf = false;

        if (treeOps != null) {
            // A TREEOP set with neither SELF nor SIBLINGS stores nothing, matching getMeasures,
            // which answers such requests with an empty list without reading the cache.
            if (! treeOps.contains(TreeOperatorEnum.SELF) &&
                ! treeOps.contains(TreeOperatorEnum.SIBLINGS)) return;
            if (treeOps.contains(TreeOperatorEnum.SIBLINGS)) {
                // SIBLINGS alone returns the other measures but not the named one, so that result
                // is incomplete; skipSelf sends it to the per-record branch.
                putAll = true;
                // If we only have the SIBLINGS xop, then don't add self to
                // the list.
                if (treeOps.size() == 1)
                    skipSelf = true;
            }
        } else if (null == munRes) {
            // No TREEOP and no named measure means the request asked for every measure of the
            // cube.
            putAll = true;
        }

        // A paged result is only a slice, so it must not be stored as the complete list.
        if (0 != fromRes || Integer.MAX_VALUE != sizeRes) {
            putAll = false;
        }

        if (putAll && !skipSelf) {
            // Stores the list under the CATALOG and CUBE values and also indexes each measure by
            // unique name.
            cache.putAllMeasuresForCube(catalogRes, cubeRes, records);
        } else {
            // Each record is routed by its own getCatalogName() and getCubeName(), not by the
            // restrictions.
            for (MeasureRecord record : records) {
                cache.putMeasure(record);
            }
        }
    }

    /**
     * Stores a PROPERTIES result as the cube's complete list only when no PROPERTY, hierarchy,
     * dimension or level restriction and no paging narrowed it; otherwise each property is only
     * indexed by unique name.
     */
    private void putProperties(RootCache cache, IRestrictions restrictions,
                               List<PropertyRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String propertyRes = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        final String hierRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        final String dimRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final String levelRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
        boolean putAll = false;

        if (null == propertyRes && null == hierRes && null == dimRes && null == levelRes) {
            putAll = true;
        }

        if (0 != fromRes || Integer.MAX_VALUE != sizeRes) {
            putAll = false;
        }

        if (putAll) {
            cache.putAllPropertiesForCube(catalogRes, cubeRes, records);
        } else if (null != records){
            // A null list stores nothing on this per-record path.
            for (PropertyRecord record : records) {
                cache.putProperty(record);
            }
        }
    }

    /**
     * Stores a LEVELS result. An unpaged result with no level restriction becomes complete lists
     * per hierarchy: stored directly when HIERARCHY_UNIQUE_NAME was given, grouped by hierarchy
     * when only DIMENSION_UNIQUE_NAME was, and grouped by dimension and then by hierarchy when
     * neither was.
     */
    private void putLevels(RootCache cache, IRestrictions restrictions,
                           List<LevelRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        final String lunRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        final int levelNumberRes = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        // LEVEL_UNIQUE_NAME or LEVEL_NUMBER narrows the result below a whole hierarchy, and FROM
        // or SIZE makes it a slice, so any of them sends records to the per-record branch.
        if (null == lunRes &&
            -1 == levelNumberRes &&
            0 == fromRes &&
            Integer.MAX_VALUE == sizeRes) {

            if (null != hunRes) {
                cache.putAllLevelsForHierarchy(catalogRes, cubeRes, hunRes, records);
            } else if (null != dunRes) {
                // Groups by each record's getHierarchyUniqueName(), keeping the incoming order
                // within a group; the HashMap gives no order between groups, which does not matter
                // because each group is stored under its own key.
                Map<String, List<LevelRecord>> levelsForHierMap = new HashMap<String, List<LevelRecord>>();
                for (LevelRecord record : records) {
                    List<LevelRecord> levels = levelsForHierMap.get(record.getHierarchyUniqueName());
                    if (null == levels) {
                        levels = new LinkedList<LevelRecord>();
                        levelsForHierMap.put(record.getHierarchyUniqueName(), levels);
                    }
                    levels.add(record);
                }
                for (Map.Entry<String, List<LevelRecord>> e : levelsForHierMap.entrySet()) {
                    cache.putAllLevelsForHierarchy(catalogRes, cubeRes, e.getKey(), e.getValue());
                }
            } else {
                // Example: records for dimension D1 with hierarchies H1 and H2, and for D2 with
                // H3, form groups D1 and D2; each recursive call, carrying its dimension, takes
                // the dimension branch and stores the H1, H2 and H3 lists separately.
                Map<String, List<LevelRecord>> levelsForDimMap = new HashMap<String, List<LevelRecord>>();
                for (LevelRecord record : records) {
                    List<LevelRecord> levels = levelsForDimMap.get(record.getDimensionUniqueName());
                    if (null == levels) {
                        levels = new LinkedList<LevelRecord>();
                        levelsForDimMap.put(record.getDimensionUniqueName(), levels);
                    }
                    levels.add(record);
                }

                for (String dun : levelsForDimMap.keySet()) {
                    List<LevelRecord> levels = levelsForDimMap.get(dun);
                    // The dimension is added to the duplicate() result rather than directly to
                    // restrictions before putLevels is called again with that group.
                    IRestrictions newRestrictions = restrictions.duplicate();
                    newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
                    putLevels(cache, newRestrictions, levels);
                }
            }
        } else {
            // Records are indexed singly by unique name and routed by their own catalog and cube
            // names; no hierarchy's level list is changed.
            for (LevelRecord record : records) {
                cache.putLevel(record);
            }
        }
    }

    /**
     * Stores the root member list under the CATALOG, CUBE and HIERARCHY_UNIQUE_NAME values without
     * looking at paging or other restrictions; a later put for the same hierarchy replaces it.
     */
    private void putHierarchyRootMembers(RootCache cache,
                                         IRestrictions restrictions,
                                         List<MemberRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

        cache.putHierarchyRootMembers(catalogRes, cubeRes, hunRes, records);
    }

    /**
     * Stores a HIERARCHIES result. An unpaged result without HIERARCHY_UNIQUE_NAME becomes
     * complete per-dimension lists, either directly under DIMENSION_UNIQUE_NAME or grouped by each
     * record's dimension; otherwise each hierarchy is indexed singly.
     */
    private void putHierarchies(RootCache cache, IRestrictions restrictions,
                                List<HierarchyRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        if (null == hunRes &&
            0 == fromRes &&
            Integer.MAX_VALUE == sizeRes) {

            if (null != dunRes) {
                cache.putAllHierarchiesForDimension(catalogRes, cubeRes, dunRes, records);
            } else {
                // Example: H1 and H2 of D1 plus H3 of D2 become two stored lists, [H1, H2] under
                // D1 and [H3] under D2, which getHierarchies can later scan for either dimension.
                Map<String, List<HierarchyRecord>> hiersForDimMap = new HashMap<String, List<HierarchyRecord>>();
                for (HierarchyRecord record : records) {
                    List<HierarchyRecord> hiers = hiersForDimMap.get(record.getDimensionUniqueName());
                    if (null == hiers) {
                        hiers = new LinkedList<HierarchyRecord>();
                        hiersForDimMap.put(record.getDimensionUniqueName(), hiers);
                    }
                    hiers.add(record);
                }

                for (String dun : hiersForDimMap.keySet()) {
                    List<HierarchyRecord> hiers = hiersForDimMap.get(dun);
                    cache.putAllHierarchiesForDimension(catalogRes, cubeRes, dun, hiers);
                }
            }
        } else {
            // Each record goes to the catalog and cube named on the record itself.
            for (HierarchyRecord record : records) {
                cache.putHierarchy(record);
            }
        }
    }

    /**
     * Stores a DIMENSIONS result as the cube's complete list when it is unpaged and has no
     * DIMENSION_UNIQUE_NAME, otherwise indexes each dimension by unique name.
     */
    private void putDimensions(RootCache cache, IRestrictions restrictions,
                               List<DimensionRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        if (null == dunRes && 0 == fromRes && Integer.MAX_VALUE == sizeRes) {
            if (null == dunRes) {
                cache.putAllDimensionsForCube(catalogRes, cubeRes, records);
            }
        } else {
            for (DimensionRecord record : records) {
                cache.putDimension(record);
            }
        }
    }

    /**
     * Stores a CUBES result as the catalog's complete list when it is unpaged and has no CUBE;
     * putAllCubes also indexes each cube, while the else branch routes each record by its own
     * catalog name.
     */
    private void putCubes(RootCache cache, IRestrictions restrictions,
                          List<CubeRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final String cubeRes = (String) restrictions.getValueOf(RestrictionType.CUBE);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        if (null == cubeRes && 0 == fromRes && Integer.MAX_VALUE == sizeRes) {
            cache.putAllCubesForCatalog(catalogRes, records);
        } else {
            for (CubeRecord record : records) {
                cache.putCube(record);
            }
        }
    }

    /**
     * Stores a CATALOGS result as the full catalog list when it is unpaged and has no CATALOG;
     * that list indexes no single catalog, whereas the else branch stores each record in its own
     * CatalogCache.
     */
    private void putCatalogs(RootCache cache, IRestrictions restrictions,
                             List<CatalogRecord> records) {
        final String catalogRes = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        final int fromRes = restrictions.getValueOf(RestrictionType.FROM, 0);
        final int sizeRes = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        if (null == catalogRes && 0 == fromRes && Integer.MAX_VALUE == sizeRes) {
            cache.putAllCatalogs(records);
        } else {
            for (CatalogRecord record : records) {
                cache.putCatalog(record);
            }
        }
    }

    /**
     * Null-safe equality used by every filter: null equals only null, and otherwise equals
     * decides, so a null record field never matches a non-null restriction.
     */
    private static boolean equalTo(Object obj1, Object obj2) {
        if (null == obj1) {
            return null == obj2;
        } else {
            // The identity check only skips the equals call when both references point to the same
            // object.
            return obj1 == obj2 || obj1.equals(obj2);
        }
    }
}

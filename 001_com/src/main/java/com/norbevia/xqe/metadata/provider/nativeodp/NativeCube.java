/*
 * Represents one cube from the native metadata provider, built by a catalog and owning the
 * dimensions loaded for it. Dimensions are fetched from the provider once, lazily, by the first
 * call that needs them, restricted to this catalog and cube name, and each one is also stored in a
 * cache keyed by unique name. Lookups by unique name try the dimension or hierarchy cache first
 * and then walk the dimension list. The measures dimension, measures hierarchy and default measure
 * are all derived from that same list. Hierarchy and level caches are filled and read through
 * package-level put and get methods, and each cache has its own read-write lock.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.SimpleModelDataSource;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An implementation of an OLAP cube when using native ODP
 * as a source of metadata.
 */
@BeanClassIntrospection(enabled=false)
public class NativeCube
    extends NativeMetadata
    implements ICube
{
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
        new BeanPropertySupport(NativeCube.class);

    /**
     * Built by the first getModelDataSource call and reused after that.
     */
    private SimpleModelDataSource dataSource = null;
    private final NativeCatalog catalog;
    private final CubeRecord record;

    /**
     * Stays null until initializeDimensions finishes; it is volatile and assigned only once the
     * list is complete, so a reader that sees it non-null sees every dimension.
     */
    private volatile List<NativeDimension> dimensions = null;
    private final Object dimensionsInitLock = new Object();
    /**
     * Stored only once a default member that is a measure is found; while null, getDefaultMeasure
     * repeats the search.
     */
    private volatile NativeMeasure defaultMeasure = null;
    /**
     * Null means either not searched yet or no measures dimension exists, so a cube without one
     * repeats the scan on every call.
     */
    private volatile NativeDimension measuresDimension = null;

    /**
     * Keyed by dimension unique name; a second dimension with the same name replaces the first
     * here, while both stay in the dimension list.
     */
    private final Map<String, NativeDimension> dimensionCache =
        new HashMap<>();
    /**
     * Fair lock: waiting threads get it roughly in arrival order, so a stream of readers does not
     * starve a writer.
     */
    private final ReadWriteLock dimensionCacheLock =
        new ReentrantReadWriteLock(true);

    private final Map<String, NativeHierarchy> hierarchyCache =
        new HashMap<>();
    private final ReadWriteLock hierarchyCacheLock =
        new ReentrantReadWriteLock(true);

    private final Map<String, NativeLevel> levelCache =
        new HashMap<>();
    private final ReadWriteLock levelCacheLock =
        new ReentrantReadWriteLock(true);


    /**
     * Constructs a new NativeCube based on a CubeRecord.
     *
     * @param theMDConnection The metadata connection being used.
     * @param theRecord The Cube record for the Cube.
     * @param theCatalog The Catalog for the Cube.
     */
    NativeCube(NativeMetadataConnection theMDConnection,
        CubeRecord theRecord, NativeCatalog theCatalog)
    {
        super(theMDConnection);
        record = theRecord;
        catalog = theCatalog;
    }
    
    @Override
    protected MetadataRecord getRecord() {
        return record;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    @Override
    public ICatalog getCatalog() {
        return catalog;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public DateTimeValue getCreatedDate() {
        return record.getCreatedDate();
    }

    @Override
    public IMeasure getDefaultMeasure() {
        // Example: if the measures hierarchy's default member is not a measure, nothing is stored
        // and null is returned, and the next call walks the hierarchy again.
        if (null == defaultMeasure) {
            IHierarchy measuresHierarchy = getMeasuresHierarchy();
            if (null == measuresHierarchy) {
                return null; // no measures hierarchy, therefore no default
            }

            IMember defaultMember = measuresHierarchy.getDefaultMember();
            if (null != defaultMember) {
                // The cast happens only after isMeasure confirms the member is a measure.
                if (defaultMember.isMeasure()) {
                    defaultMeasure = (NativeMeasure)defaultMember;
                }
            }
        }

        return defaultMeasure;
    }

    @Override
    public IDimension getDimension(String dimensionUniqueName) {
        // get the dimension from our cache
        IDimension result = getCachedDimension(dimensionUniqueName);
        // On a miss, getDimensions below runs the one-time load, which fills the cache for later
        // calls, and the scan matches by unique name or ends in null.
        if (null != result) {
            return result; // desired dimension found in the cache
        }

        // not in cache, need to go looking for it in the dimensions list
        for (IDimension dimension : getDimensions()) {
            if (dimension.getUniqueName().equals(dimensionUniqueName)) {
                return dimension;
            }
        }

        return null; // dimension could not be found in our list
    }

    @Override
    public IDimension getDimension(int index) {
        // The index follows the provider's load order; any index outside 0 to count minus 1 makes
        // the list's get throw IndexOutOfBoundsException.
        initializeDimensions(); // ensure dimensions are initialized
        return dimensions.get(index);
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public int getDimensionCount() {
        initializeDimensions(); // ensure initialized
        return dimensions.size();
    }

    @Override
    public int getDimensionIndex(IDimension d) {
        initializeDimensions(); // ensure initialized
        // Returns -1 when the dimension is not in the list; matching uses equals.
        return dimensions.indexOf(d);
    }

    @Override
    public List<IDimension> getDimensions() {
        initializeDimensions();
        // Read-only view over the cube's own list, so callers cannot add or remove dimensions.
        List<NativeDimension> result = Collections.unmodifiableList(dimensions);
        return CollectionCast.upcast(result, IDimension.class);
    }

    @Override
    public IHierarchy getHierarchy(String hierarchyUniqueName) {
        // get the hierarchy from our cache
        IHierarchy result = getCachedHierarchy(hierarchyUniqueName);
        if (null != result) {
            return result; // desired hierarchy found in the cache
        }

        // not found in the cache, so walk the dimensions
        // until we hit the one that contains the hierarchy
        for (IDimension dimension : getDimensions()) {
            // Dimensions are asked in load order, and the first non-null hierarchy is returned.
            result = dimension.getHierarchy(hierarchyUniqueName);
            if (null != result) {
                return result;
            }
        }

        return null; // dimensions do not contain this hierarchy
    }

    public IDimension getMeasuresDimension() {
        if (null == measuresDimension) {
            // The loop does not stop at a match, so if several dimensions report being the
            // measures dimension, the last one is kept.
            for (IDimension dimension : getDimensions()) {
                if (dimension.isMeasuresDimension()) {
                    measuresDimension = (NativeDimension)dimension;
                }
            }
        }

        return measuresDimension;
    }

    @Override
    public IHierarchy getMeasuresHierarchy() {
        IDimension dim = getMeasuresDimension();
        if (null != dim) {
            // The measures hierarchy is the measures dimension's default hierarchy.
            return dim.getDefaultHierarchy();
        }
        else {
            return null; // no measures hierarchy since no measures dimension
        }
    }

    @Override
    public INamespace getNamespace() {
        return null;
    }

    @Override
    public boolean getPropagateNulls() {
        return false;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public DateTimeValue getSchemaUpdatedDate() {
        return record.getSchemaUpdateDate();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public CubeSuppressionTypeEnum getSuppressionType() {
        return record.getSuppressionType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public DateTimeValue getUpdatedDate() {
        return record.getDataUpdateDate();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public IDataType getDataType() {
        return DataTypeFactory.getStringType();
    }

    /**
     * Declared final, so subclasses cannot change the reported object type.
     */
    @Override
    @BeanMethodIntrospection(enabled=true)
    public final MetadataType getObjectType() {
        return MetadataType.CUBE;
    }

    @Override
    public IMetadata getParentObject() {
        return catalog;
    }

    @Override
    public boolean hasChildMetadataObjects() {
        initializeDimensions(); // ensure initialized
        return dimensions.size() > 0;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects() {
        List<IDimension> result = getDimensions(); 
        return CollectionCast.upcast(result, IMetadata.class);
    }

    NativeDimension getCachedDimension(String dimensionUniqueName) {
        try {
            // Readers share the lock and do not block each other; only the put methods take the
            // exclusive write lock.
            dimensionCacheLock.readLock().lock();
            return dimensionCache.get(dimensionUniqueName);
        }
        finally {
            dimensionCacheLock.readLock().unlock();
        }
    }

    NativeHierarchy getCachedHierarchy(String hierarchyUniqueName) {
        try {
            hierarchyCacheLock.readLock().lock();
            return hierarchyCache.get(hierarchyUniqueName);
        }
        finally {
            hierarchyCacheLock.readLock().unlock();
        }
    }

    NativeLevel getCachedLevel(String levelUniqueName) {
        try {
            levelCacheLock.readLock().lock();
            return levelCache.get(levelUniqueName);
        }
        finally {
            levelCacheLock.readLock().unlock();
        }
    }

    void putCachedDimension(NativeDimension theDimension) {
        try {
            dimensionCacheLock.writeLock().lock();
            // Keyed by the dimension's own unique name, which is the key getDimension and
            // getCachedDimension look up.
            dimensionCache.put(theDimension.getUniqueName(), theDimension);
        }
        finally {
            dimensionCacheLock.writeLock().unlock();
        }
    }

    void putCachedHierarchy(NativeHierarchy theHierarchy) {
        try {
            hierarchyCacheLock.writeLock().lock();
            hierarchyCache.put(theHierarchy.getUniqueName(), theHierarchy);
        }
        finally {
            hierarchyCacheLock.writeLock().unlock();
        }
    }

    void putCachedLevel(NativeLevel theLevel) {
        try {
            levelCacheLock.writeLock().lock();
            levelCache.put(theLevel.getUniqueName(), theLevel);
        }
        finally {
            levelCacheLock.writeLock().unlock();
        }
    }

    /**
     * Double-checked loading: the unlocked null test is the fast path once loaded, and volatile
     * makes that test see only a completed list.
     */
    private void initializeDimensions() {
        // if the list exists, we are already initialized
        if (null != dimensions) {
            return;
        }

        synchronized (dimensionsInitLock) {
            // don't allow multiple threads into the initializing code at once
            if (null != dimensions) {
                return; // only one thread in will be successful
            }

            NativeMetadataConnection connection = getNativeConnection();
            List<NativeDimension> theList = new ArrayList<NativeDimension>();

            // Catalog and cube name both restrict the provider query, so only this cube's
            // dimensions come back.
            MetadataRestriction restrictions = new MetadataRestriction();
            restrictions.add(RestrictionType.CATALOG, getCatalog().getName());
            restrictions.add(RestrictionType.CUBE, getName());

            List<DimensionRecord> dimensionRecords =
                getMetadataProvider().getDimensions(restrictions);

            for(DimensionRecord dimensionRecord : dimensionRecords) {

                NativeDimension theDimension =
                    new NativeDimension(connection, dimensionRecord, this);

                theList.add(theDimension);
                putCachedDimension(theDimension);
            }
            // Assigned last from the locally built list, so no caller sees a partly filled list;
            // if the provider call throws, the field stays null and a later call retries.
            dimensions = theList;
        }
    }

	public IModelDataSource getModelDataSource() {
		// The properties record the cube name, the catalog name and the type of the connection's
		// data source.
		if(dataSource == null)
		{
			NativeMetadataConnection nmdConnection = getNativeConnection();
			dataSource = new SimpleModelDataSource();
			dataSource.setConnection(nmdConnection);
			dataSource.setProperty("cube", this.getName());
			dataSource.setProperty("catalog", 
					this.getCatalog().getName());
			dataSource.setProperty("interface", 
					nmdConnection.getDataSource().getType());	   
		}
		return dataSource;
	}

	public List<IVariable> getVariables() {
		// TO BE IMPLEMENTED
		return null;
	}

	public IDimension getMeasureDimension() {
		List<IDimension> dimension = getDimensions();
		if(dimension == null)
		{
			return null;
		}
		// Unlike getMeasuresDimension, this returns the first measures dimension found and stores
		// nothing.
		int dimCnt = dimension.size();
		for(int i = 0; i < dimCnt; i++)
		{
			IDimension dim = dimension.get(i);
			if(dim.isMeasuresDimension())
			{
				return dim;
			}
		}
		return null;
	}

	public IDimension queryDimension(String dimensionUName) {
		// TO BE IMPLEMENTED
		return null;
	}

    /*
     * Not used in OLAP
     */
	public boolean hasSAPReplacementVariable() {
		return false;
	}

    /*
     * Not used in OLAP
     */
	public boolean isReplacementVariableUsed(IDimension dimension) {
		return false;
	}

    /*
     * This method is not implemented when using native ODP.
     */
	public CubeTypeEnum getType() {
		// Always throws UnsupportedOperationException, so callers get no cube type from this
		// class.
		throw new UnsupportedOperationException();
	}

    /*
     * Not used in OLAP
     */
	public String getCubeCurrentPeriod() {
		return null;
	}
}

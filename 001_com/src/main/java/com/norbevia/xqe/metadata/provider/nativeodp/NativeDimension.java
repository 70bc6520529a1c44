/*
 * Models one cube dimension from the native OLAP metadata provider, answering its properties from
 * a DimensionRecord. Hierarchies are fetched from the provider on first use, then registered in
 * the owning cube's hierarchy cache. The default hierarchy is resolved through that cache, and the
 * level and member accessors all go through it. The two lazy fields are filled by double-checked
 * locking, each with its own lock. Many interface members return fixed false, null or zero values.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Introspection is off at class level, and getters are marked one by one with
 * BeanMethodIntrospection(enabled=true).
 */
@BeanClassIntrospection(enabled=false)
public class NativeDimension extends NativeMetadata implements IDimension
{
    /**
     * One instance is shared by every NativeDimension and is returned by getBeanPropertySupport.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
            new BeanPropertySupport(NativeDimension.class);

    private final NativeCube cube;
    private final DimensionRecord record;

    /**
     * Stays null until initializeHierarchies assigns a fully built list. Volatile, so the unlocked
     * null check sees the complete list once it is set.
     */
    private volatile List<NativeHierarchy> hierarchies = null;
    private final Object hierarchiesInitLock = new Object();

    /**
     * Set at most once, under defaultHierarchyInitLock. Volatile for the same unlocked fast-path
     * read as hierarchies.
     */
    private volatile NativeHierarchy defaultHierarchy = null;
    private final Object defaultHierarchyInitLock = new Object();

    /**
     * Makes no provider calls, so building a dimension is cheap and hierarchies are loaded only
     * when first needed.
     */
    NativeDimension(NativeMetadataConnection theMDConnection,
            DimensionRecord theRecord, NativeCube theCube)
    {
        super(theMDConnection);
        this.record = theRecord;
        this.cube = theCube;
    }

    @Override
    protected MetadataRecord getRecord()
    {
        return record;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public int getCardinality()
    {
        return record.getCardinality();
    }

    @Override
    public ICube getCube()
    {
        return cube;
    }

    /**
     * Throws XQERuntimeException when the record names no default hierarchy or that name is not
     * found among the loaded hierarchies.
     */
    @Override
    public IHierarchy getDefaultHierarchy()
    {
        initializeDefaultHierarchy();
        return defaultHierarchy;
    }

    @Override
    public List<IHierarchy> getHierarchies()
    {
        initializeHierarchies();
        // Returned as an unmodifiable view, so callers cannot add or remove entries in the shared
        // lazily built list.
        List<NativeHierarchy> result = Collections.unmodifiableList(hierarchies);
        return CollectionCast.upcast(result, IHierarchy.class);
    }

    @Override
    public IHierarchy getHierarchy(String hierarchyUniqueName)
    {
        // A cube cache hit returns at once without loading anything.
        IHierarchy result = cube.getCachedHierarchy(hierarchyUniqueName);
        if (null != result)
        {
            return result;
        }
        else
        {
            // On a miss, getHierarchies loads this dimension's hierarchies, which also fills the
            // cube cache. The list is then scanned with exact, case-sensitive equals, and null is
            // returned when nothing matches.
            for (IHierarchy h : this.getHierarchies())
            {
                if (h.getUniqueName().equals(hierarchyUniqueName))
                {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * The key date and validity range are ignored, so this gives the same result as the name-only
     * lookup.
     */
    @Override
    public IHierarchy getHierarchy(String hierarchyUniqueName, String keyDate, DateValue validFrom, DateValue validTo)
    {
        return getHierarchy(hierarchyUniqueName);
    }

    /**
     * Indexes the list in the order the provider returned the records. An out-of-range index
     * throws IndexOutOfBoundsException from List.get.
     */
    @Override
    public IHierarchy getHierarchy(int index)
    {
        initializeHierarchies();
        return hierarchies.get(index);
    }

    @Override
    public int getHierarchyCount()
    {
        initializeHierarchies();
        return hierarchies.size();
    }

    /**
     * Uses List.indexOf, so the match is by equals and the result is -1 for a hierarchy not in
     * this dimension.
     */
    @Override
    public int getHierarchyIndex(IHierarchy h)
    {
        initializeHierarchies();
        return hierarchies.indexOf(h);
    }

    /**
     * The dimension's index is the rank stored in its record.
     */
    @Override
    @BeanMethodIntrospection(enabled=true)
    public int getIndex()
    {
        return record.getRank();
    }

    /**
     * The cube name is ignored, since the rank comes from this dimension's own record.
     */
    @Override
    public int getIndex(String cubeName)
    {
        return getIndex();
    }

    /**
     * This and the level and member accessors below delegate to the default hierarchy, so they
     * throw the same exception when no default can be resolved.
     */
    @Override
    public ILevel getLevel(int index)
    {
        return getDefaultHierarchy().getLevel(index);
    }

    @Override
    public ILevel getLevel(String levelName)
    {
        return getDefaultHierarchy().getLevel(levelName);
    }

    @Override
    public int getLevelCount()
    {
        return this.getDefaultHierarchy().getLevelCount();
    }

    @Override
    public int getLevelIndex(ILevel l)
    {
        return this.getDefaultHierarchy().getLevelIndex(l);
    }

    @Override
    public IMember getMember(String memberUniqueName)
    {
        return this.getDefaultHierarchy().getMember(memberUniqueName);
    }

    @Override
    public IMember[] getMembers()
    {
        return this.getDefaultHierarchy().getMembers();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public boolean getMembersRollup()
    {
        // Always true for this provider.
        return true;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public DimensionTypeEnum getType()
    {
        return record.getType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public boolean isMeasuresDimension()
    {
        return record.getType() == DimensionTypeEnum.MEASURE;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public boolean isRegularDimension()
    {
        return record.getType() == DimensionTypeEnum.REGULAR;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public boolean isShell()
    {
        return false;
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public boolean isTimeDimension()
    {
        return record.getType() == DimensionTypeEnum.TIME;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects()
    {
        // A dimension's children are its hierarchies, so asking for them triggers the lazy load.
        List<IHierarchy> result = this.getHierarchies();
        return CollectionCast.upcast(result, IMetadata.class);
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public IDataType getDataType()
    {
        return DataTypeFactory.getDimensionUniqueNameType();
    }

    @Override
    @BeanMethodIntrospection(enabled=true)
    public MetadataType getObjectType()
    {
        return MetadataType.DIMENSION;
    }

    @Override
    public IMetadata getParentObject()
    {
        return this.cube;
    }

    @Override
    public boolean hasChildMetadataObjects()
    {
        // The count is taken after loading, so a provider that returns no hierarchy records gives
        // false here.
        this.initializeHierarchies();
        return this.hierarchies.size() > 0;
    }

    private void initializeHierarchies()
    {
        // Fast path without locking once the list has been published.
        if (null != hierarchies)
        {
            return;
        }

        synchronized (hierarchiesInitLock)
        {
            // Checked again inside the lock, so a thread that waited behind another's load does
            // not query the provider a second time.
            if (null == hierarchies)
            {
                NativeMetadataConnection connection = this.getNativeConnection();
                List<NativeHierarchy> theList = new ArrayList<NativeHierarchy>();

                // Narrows the provider query to this dimension by catalog, cube and dimension
                // unique name.
                MetadataRestriction restrictions = new MetadataRestriction();
                restrictions.add(RestrictionType.CATALOG, this.cube.getCatalog().getName());
                restrictions.add(RestrictionType.CUBE, this.cube.getName());
                restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getUniqueName());

                List<HierarchyRecord> hierarchyRecords = this.getMetadataProvider().getHierarchies(restrictions);
                for (HierarchyRecord hierarchyRecord : hierarchyRecords)
                {
                    NativeHierarchy theHierarchy = null;
                    // In a measures dimension every record becomes a NativeMeasureHierarchy, and
                    // otherwise a plain NativeHierarchy.
                    if (isMeasuresDimension())
                    {
                        theHierarchy = new NativeMeasureHierarchy(connection, hierarchyRecord, this);
                    }
                    else
                    {
                        theHierarchy = new NativeHierarchy(connection, hierarchyRecord, this);
                    }
                    theList.add(theHierarchy);
                    // Caching by cube lets getHierarchy(String) and initializeDefaultHierarchy
                    // find hierarchies by unique name without rescanning.
                    this.cube.putCachedHierarchy(theHierarchy);
                }
                // The field is assigned only after the list is complete, so readers never see a
                // partial list. If the provider call throws, the field stays null and the next
                // call retries the load.
                this.hierarchies = theList;
            }
        }
    }

    private void initializeDefaultHierarchy()
    {
        if (null != defaultHierarchy)
        {
            return;
        }

        synchronized (defaultHierarchyInitLock)
        {
            // Re-checked under the lock so only one thread resolves and assigns the default.
            if (null == defaultHierarchy)
            {
                String defaultHUN = record.getDefaultHierarchyUniqueName();
                if (null != defaultHUN)
                {
                    // Hierarchies must be loaded first because the lookup relies on the cube cache
                    // they populate. For example, if the record names hierarchy X but the provider
                    // returned only Y, the cache misses and the exception below is thrown.
                    this.initializeHierarchies();
                    defaultHierarchy = cube.getCachedHierarchy(defaultHUN);
                    if (null != defaultHierarchy)
                    {
                        // A successful lookup returns here. The throw below is reached both for a
                        // null name and for a name that was not cached.
                        return;
                    }
                }
                // defaultHierarchy is left null when this throws, so every later call repeats the
                // attempt and throws again.
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"A default hierarchy was not specified by the OLAP data provider");
            }
        }
    }

    /**
     * From here on, members return fixed values that do not depend on the record or the provider.
     */
    @Override
    public boolean isDMR()
    {
        return false;
    }

    @Override
    public boolean isShareable()
    {
        return false;
   }

    @Override
    public double getOrderOfMagnitude()
    {
        return 0.0;
    }

    @Override
    public boolean isUnderNamespaceShortcut()
    {
        return false;
    }

    @Override
    public boolean isDBMeasureDimension()
    {
        return false;
    }

    /**
     * These accessors return null rather than empty collections or objects, so callers must check
     * for null.
     */
    @Override
    public String[] getParentNamespaces()
    {
        return null;
    }

    @Override
    public boolean isDefaultHierarchyExistInModel()
    {
        return false;
    }

    @Override
    public IDimension getDimUnderTargetNamespace()
    {
        return null;
    }

    @Override
    public IScopeRelationship getScopeRelationship(IMetadata otherMetadata)
    {
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getFilters()
    {
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getPreviewFilters()
    {
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getSecurityFilters()
    {
        return null;
    }

    @Override
    public boolean compareTDHierarchies(IHierarchy hier1, IHierarchy hier2)
    {
        return false;
    }

    @Override
    public boolean isKeyFigureStructure()
    {
        return false;
    }

    @Override
    public boolean isAttributeDimension()
    {
        return false;
    }

    @Override
    public boolean getSortMembersData()
    {
        return false;
    }

    @Override
    public boolean getSortMembersAndEnableMrf()
    {
        return false;
    }

    @Override
    public IDimension getShortcutTarget(IDimension dim)
    {
        return null;
    }

    @Override
    public boolean isAccessedViaShortcut()
    {
        return false;
    }

    @Override
    public IShortcut getShortcut()
    {
        return null;
    }

    @Override
    public boolean convertedFromDBQuerySubject()
    {
        return false;
    }

    @Override
    public INamespace getParentNamespace()
    {
        return null;
    }

}

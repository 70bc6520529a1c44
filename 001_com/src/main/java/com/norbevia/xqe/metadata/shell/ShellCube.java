/*
 * Stands in for a cube with little more than a name and a lazily filled set of dimensions.
 * getDimension is the main working path: it creates one ShellDimension per requested name and
 * guards the shared map with a fair read/write lock. The other members either return fixed values
 * (null, false, the name, or CUBE) or call throwNotImplemented, which always throws an
 * XQERuntimeException naming the class and this cube. Callers can therefore use it only for name,
 * dimension-by-name and identity-style queries.
 */
package com.norbevia.xqe.metadata.shell;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * This class will allow for simple interface to fake StaticCube without
 * the baggage that is associated with it.
 */
public class ShellCube implements ICube {
    /**
     * Set once in the constructor and returned by getName, getUniqueName and toString, and used by
     * compareTo.
     */
    private String name;
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a writer adding a
     * dimension is not starved by a stream of readers.
     */
    private ReadWriteLock lock;
    /**
     * Read and written only inside getDimension(String), always under the lock.
     */
    private OrderedMap<IDimension> dimensions = new  OrderedMap<IDimension>();

    /**
     * 
     * Class Constructor.
     *
     * @param cubeName
     */
    public ShellCube(String cubeName)
    {
        name = cubeName;
        lock = new ReentrantReadWriteLock(true);
    }
    
    /**
     * Always throws. The return statements after each call in the methods below never run, but the
     * compiler needs them.
     */
    protected void throwNotImplemented() throws XQERuntimeException
    {
        throw new XQERuntimeException ( XQEMessageKeys.MD_ShellMetadataInternalError, 
                getClass().getName(), getName() );
    }
    /** 
     * 
     * {@inheritDoc}
     */
    public ICatalog getCatalog() {
        // Unlike the not-implemented members, these getters quietly return null, so callers that
        // walk up to catalog or namespace get null instead of an exception.
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public INamespace getNamespace() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public DateTimeValue getCreatedDate() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IMeasure getDefaultMeasure() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IDimension getDimension(String dimensionName) {
        // Double-checked creation: the shared read lock serves the common case where the dimension
        // already exists without blocking other readers.
        IDimension dimension = null;
        lock.readLock().lock();
        try {
            dimension = dimensions.get(dimensionName);
            if ( dimension != null) {
                return dimension;
            }
        } finally {
            // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock; asking for the
            // write lock while still holding the read lock would deadlock, so the read lock is
            // released first.
            lock.readLock().unlock();
        }

        lock.writeLock().lock();
        try {
            // Checks again because another thread may have added the same name between the two
            // locks. Without this check, two threads asking for "Time" at once could each create a
            // separate ShellDimension.
            dimension = dimensions.get(dimensionName);
            if ( dimension != null) {
                return dimension;
            }
            // The new dimension gets this cube as its owner, so later requests for the same name
            // return this same instance.
            dimension = new ShellDimension(dimensionName, this);
            dimensions.add(dimension);
        } finally {
            lock.writeLock().unlock();
        }
        return dimension;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IDimension getDimension(int index) {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public int getDimensionCount() {
        throwNotImplemented();
        return 0;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public int getDimensionIndex(IDimension dimension) {
        throwNotImplemented();
        return 0;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public List<IDimension> getDimensions() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IHierarchy getHierarchy(String hierarchyName) {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IHierarchy getMeasuresHierarchy() {
        throwNotImplemented();
        return null;
    }

    public Object getParent() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean getPropagateNulls() {
        throwNotImplemented();
        return false;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public DateTimeValue getSchemaUpdatedDate() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public CubeSuppressionTypeEnum getSuppressionType() {
        throwNotImplemented();
        // The constant is only there to satisfy the compiler, since the call above always throws.
        return CubeSuppressionTypeEnum.NULL;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getUniqueName() {
        return name;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public DateTimeValue getUpdatedDate() {
        throwNotImplemented();
        return null;
    }

    public void addDimension(IDimension dimension) {
        throwNotImplemented();
        
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getCaption() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public List<IMetadata> getChildMetadataObjects() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getV5UniqueName() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getID() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public MetadataConnection getConnection() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IDataType getDataType() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getDescription() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getScreenTip() {
        throwNotImplemented();
        return null;
    }

    public Object getImplementationObject() {
        throwNotImplemented();
        return null;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public IMetadata getParentObject() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public Set<String> getAvailableProperties() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public Object getProperty(String propertyName) {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getUniqueID() {
        throwNotImplemented();
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public final MetadataType getObjectType() {
        // Final, so subclasses always report CUBE even though most other metadata calls throw.
        return MetadataType.CUBE;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean hasChildMetadataObjects() {
        throwNotImplemented();
        return false;
    }

    public void setCaption(String caption) {
        throwNotImplemented();
        
    }

    public void setDescription(String description) {
        throwNotImplemented();
        
    }

    public void setImplementationObject(Object obj) {
        throwNotImplemented();
        
    }

    public void setUniqueID(String uniqueID) {
        throwNotImplemented();
        
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public int compareTo(Object other) {
        // The argument must be a ShellCube; any other type raises ClassCastException from the
        // cast. Ordering is plain String comparison of the names.
        return getName().compareTo( ((ShellCube)other).getName() );
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder toString = new StringBuilder();
        // The output is the name in square brackets after a dot: a cube named Sales prints as
        // ".[Sales]".
        toString.append(".").append("[").append(getName()).append("]");
        return toString.toString();
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public BeanPropertySupport getBeanPropertySupport() {
        // This throws UnsupportedOperationException rather than XQERuntimeException, so a caller
        // that catches only the latter does not catch it.
        throw new  UnsupportedOperationException();
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IModelDataSource getModelDataSource() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public List<IVariable> getVariables() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IDimension getMeasureDimension() {
        // Returns the first dimension, in list order, whose isMeasuresDimension is true, or null
        // when the list is null or nothing matches.
        List<IDimension> dimension = getDimensions();
        if (dimension == null) {
            return null;
        }
        int dimCnt = dimension.size();

        for (int i=0; i<dimCnt; ++i) {
            IDimension dim = dimension.get(i);
            if (dim.isMeasuresDimension()) {
                return dim;
            }
        }
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean isDMR() {
        return false;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean isMFW() {
        return false;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IMetadata getParentObjectSkipFolders() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IDimension queryDimension(String dimensionUName) {
        // Does not consult the map that getDimension fills, so it returns null even for names
        // already created there.
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean hasSAPReplacementVariable() {
        return false;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean isReplacementVariableUsed(IDimension dimension) {
        return false;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean isAccessible() {
        // The shell cube always reports itself as inaccessible.
        return false;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public void setParentMetadataObject(IMetadata parent) {
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public IMultiRequestHandle[] getHandles() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public CubeTypeEnum getType() {
        // Like getBeanPropertySupport, this signals with UnsupportedOperationException instead of
        // the cube's own error.
        throw new UnsupportedOperationException();
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
        return null;
    }

    /** 
     * 
     * {@inheritDoc}
     */
    public boolean isHidden()
    {
        return false;
    }
    
    public boolean isVisible(boolean inShortcut)
    {
        // The inShortcut flag is ignored, and the result is always false.
        return false;
    }

	@Override
	public String getCubeCurrentPeriod()
	{
		// No current period is kept, so callers always get null.
		return null;
	}
}

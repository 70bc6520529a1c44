/*
 * Holds the metadata for one cube: its dimensions, a data source, a namespace, creation, update
 * and schema timestamps, a catalog link, a default measure and a suppression type. Dimensions are
 * kept twice, in an ordered list for index access and in a map keyed by unique name, and one fair
 * read-write lock guards both. Readers call initialiseChildren before reading dimensions, so
 * children can be loaded on first use. The measures hierarchy and the default measure are found by
 * scanning the dimensions. toXML writes the cube name and then the XML of each Dimension in list
 * order.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Used for representing the "cube" defined in the model.
 *
 */
public class Cube extends Metadata implements ICube {
	/**
	 * One instance is shared by all cubes and returned by getBeanPropertySupport.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(Cube.class);
	static final long serialVersionUID = 7647274105530911872L;
	protected IModelDataSource datasource;
	protected INamespace namespace = null;
	/**
	 * Insertion order is kept, so indexes in getDimension(int) and getDimensionIndex follow the
	 * order of the addDimension calls.
	 */
	protected List<IDimension> dimensions = new ArrayList<IDimension>();
	/**
	 * Keyed by each dimension's unique name at the time it is added, and updated together with the
	 * list under the write lock.
	 */
	protected Map<String, IDimension> dimensionsLookup = new HashMap<String, IDimension>();
	/**
	 * Each constructor replaces these nulls with a new timestamp value, so a new cube never has
	 * null dates unless a setter passes null.
	 */
	protected DateTimeValue updatedDate = null;
	protected DateTimeValue createdDate = null;
	protected DateTimeValue schemaUpdatedDate;
    protected String schemaName;
    protected ICatalog catalog;
    protected String catalogName;
    protected IMeasure defaultMeasure;
    /**
     * Starts as NULL until setSuppressionType changes it.
     */
    protected CubeSuppressionTypeEnum suppressionType = CubeSuppressionTypeEnum.NULL;

    /**
     * Both locks come from the same ReentrantReadWriteLock, which each constructor creates, so
     * reads of the list and map exclude addDimension.
     */
    private Lock dimensionsReadLock;
    private Lock dimensionsWriteLock;

    public Cube(String objectName) {
        super(objectName);
        datasource = null;
        updatedDate = DataValueFactory.createTimestampValue();
        createdDate = DataValueFactory.createTimestampValue();
        schemaUpdatedDate = DataValueFactory.createTimestampValue();
        // Passing true makes the lock fair, so waiting threads are granted it roughly in arrival
        // order.
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        dimensionsReadLock = lock.readLock();
        dimensionsWriteLock = lock.writeLock();
    }

    public Cube(String theCatalogName, String objectName) {
        super(objectName);
        datasource = null;
        updatedDate = DataValueFactory.createTimestampValue();
        createdDate = DataValueFactory.createTimestampValue();
        schemaUpdatedDate = DataValueFactory.createTimestampValue();
        catalogName = theCatalogName;
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        dimensionsReadLock = lock.readLock();
        dimensionsWriteLock = lock.writeLock();
    }

    public Cube() {
        datasource = null;
        updatedDate = DataValueFactory.createTimestampValue();
        createdDate = DataValueFactory.createTimestampValue();
        schemaUpdatedDate = DataValueFactory.createTimestampValue();
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        dimensionsReadLock = lock.readLock();
        dimensionsWriteLock = lock.writeLock();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#getModelDataSource()
     */
    public IModelDataSource getModelDataSource()
    {
        return datasource;
    }

    @Override
    public List<IDimension> getDimensions() {
        // Runs before the copy, so any dimensions added while children initialise are included in
        // the returned list.
        initialiseChildren();

        //copy the dimension list so that callers do not share the internal list
        //with concurrent modifications.
        dimensionsReadLock.lock();
        try {
            return new ArrayList<IDimension>(dimensions);
        } finally {
            dimensionsReadLock.unlock();
        }
    }

    public void setDataSource(IModelDataSource dataSource)
    {
        this.datasource = dataSource;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#getDimensionCount()
     */
    public int getDimensionCount()
    {
        // Reads the size without the read lock and without calling initialiseChildren, so the
        // count covers only dimensions already added.
        return dimensions.size();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#getDimension(java.lang.String)
     */
    public IDimension getDimension(String name)
    {
    	// A null or empty name returns null at once and does not trigger child initialisation.
    	if (null == name || name.length()==0)
    		return null;
        initialiseChildren();

        dimensionsReadLock.lock();
        try {
            // Matches against unique names, not display names, because addDimension stores entries
            // under getUniqueName.
            return dimensionsLookup.get(name);
        } finally {
            dimensionsReadLock.unlock();
        }
    }

    public IHierarchy getHierarchy(String name) {
        return null;
    }

    public IHierarchy getMeasuresHierarchy() {
        // Works on a copy, so dimensions added during the scan are not seen.
        List<IDimension> cubeDimensions = getDimensions();

        // First look among the dimensions that are already initialised.
        for (int i=0; i<cubeDimensions.size(); i++) {
            // The cast requires every dimension to be a Dimension; any other IDimension here
            // throws ClassCastException.
            Dimension dimension = (Dimension) cubeDimensions.get(i);
            // isInitialised is tested first, so in this pass isMeasuresDimension is asked only of
            // dimensions that are already initialised.
            if (dimension.isInitialised() && dimension.isMeasuresDimension())
                return dimension.getDefaultHierarchy();  // Always uses default hierarchy
        }

        // Otherwise initialise each dimension until the measures dimension is found.
        for (int i=0; i<cubeDimensions.size(); i++) {
            // The second pass asks every dimension in list order and returns the default hierarchy
            // of the first measures dimension.
            IDimension dimension = cubeDimensions.get(i);
            if (dimension.isMeasuresDimension())
                return dimension.getDefaultHierarchy();  // Always uses default hierarchy
        }
        return null;
    }

    /**
     * Adds a dimension to this cube.
     * @param dim
     */
    public void addDimension(IDimension dim)
    {
    	// Takes the dimension's monitor before the write lock, so the order is always monitor
    	// first, then lock.
    	synchronized(dim) {
            dimensionsWriteLock.lock();
            try {
    		    dimensions.add(dim);
    		    if(dim instanceof Dimension)
    			    ((Dimension)dim).setCube(this); // link the dimension back to this cube
    		    // If two dimensions share a unique name, the list keeps both while the map keeps
    		    // only the later one.
    		    dimensionsLookup.put(dim.getUniqueName(),dim);
            } finally {
                dimensionsWriteLock.unlock();
            }
    	}
    }

    public int getDimensionIndex(IDimension d)
    {
    	List<IDimension> dims = getDimensions();
    	// Uses equals on a fresh copy and returns -1 when the dimension is not in this cube.
    	return dims.indexOf(d);
    }

    public IDimension getDimension(int index)
    {
        initialiseChildren();

        // The bounds check uses the unlocked count taken after initialiseChildren, so indexes of
        // loaded dimensions are accepted.
        if(index < 0 || index >= getDimensionCount())
            return null;

        dimensionsReadLock.lock();
        try {
            // With three dimensions, indexes 0 to 2 reach here; index 3 or -1 has already returned
            // null.
            return dimensions.get(index);
        } finally {
            dimensionsReadLock.unlock();
        }
    }

    public DateTimeValue getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(DateTimeValue createdDateParam) {
        this.createdDate = createdDateParam;
    }

    public INamespace getNamespace() {
        return this.namespace;
    }

    public void setNamespace(INamespace aNamespace) {
        namespace = aNamespace;
    }

    public DateTimeValue getUpdatedDate() {
        return this.updatedDate;
    }

    public void setUpdatedDate(DateTimeValue  lastUpdatedDateParam) {
        this.updatedDate = lastUpdatedDateParam;
    }

	public boolean getPropagateNulls() {
		return false;
	}

	public ICatalog getCatalog() {
		return this.catalog;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalog(ICatalog theCatalog) {
		this.catalog = theCatalog;
	}

    public DateTimeValue getSchemaUpdatedDate() {
        return schemaUpdatedDate;
    }

    public void setSchemaUpdatedDate(DateTimeValue theSchemaUpdatedDate) {
        this.schemaUpdatedDate = theSchemaUpdatedDate;
    }

    public IMeasure getDefaultMeasure() {
    	// Caches the result, so once a measure is found, later changes to the dimensions do not
    	// change it until setDefaultMeasure is called.
    	if(null == defaultMeasure) {
    		IHierarchy measuresHierarchy = getMeasuresHierarchy();
    		if (null == measuresHierarchy) {
    			return null;
    		}
    		IMember mem = getMeasuresHierarchy().getDefaultMember();
    		// Only a member that reports isMeasure is cached; otherwise null is returned and the
    		// search runs again on the next call.
    		if(null!=mem && mem.isMeasure()) {
    			defaultMeasure = (IMeasure) mem;
    		}
    	}
    	return defaultMeasure;
    }

    /**
     * @param theDefaultMeasure the defaultMeasure to set
     */
    public void setDefaultMeasure(IMeasure theDefaultMeasure) {
        this.defaultMeasure = theDefaultMeasure;
    }

    public CubeSuppressionTypeEnum getSuppressionType() {
        return suppressionType;
    }

    /**
     * @param theSuppressionType the suppressionType to set
     */
    public void setSuppressionType(CubeSuppressionTypeEnum theSuppressionType) {
        this.suppressionType = theSuppressionType;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getV5UniqueName()
     */
    public String getV5UniqueName() {
        // Computed once from this cube and reused, so later name changes do not alter a value
        // already built.
        if(v5UniqueName == null) {
            v5UniqueName = UniqueNameGenerator.createV5UniqueName(this);
        }
        return v5UniqueName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MetadataType getObjectType() {
        return MetadataType.CUBE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return Cube.BEAN_PROPERTY_SUPPORT;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#getVariables()
     */
    public List<IVariable> getVariables() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#toXML(com.norbevia.xqe.util.xml.XMLWriter)
     */
    public void toXML(XMLWriter xmlWriter) {
        // Opens the Cube element, which the endElement at the end closes after all dimension
        // elements are written.
        xmlWriter.beginElement("Cube", -1);
        xmlWriter.attribute("name", getName());

        xmlWriter.beginElement("CubeName", -1);
        xmlWriter.data(getName());
        xmlWriter.endElement();

        initialiseChildren();
        // The count is taken once after initialisation; each getDimension(i) call then initialises
        // and takes the read lock again.
        int dimSize = getDimensionCount();
        for(int i = 0; i < dimSize; i++) {
            IDimension dim = getDimension(i);
            // Entries that are not Dimension instances are skipped and produce no XML.
            if(dim instanceof Dimension) {
                ((Dimension)dim).toXML(xmlWriter);
            }
        }
        xmlWriter.endElement();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#getMeasureDimension()
     */
    public IDimension getMeasureDimension() {
    	    List<IDimension> dimension = getDimensions();
    	    if(dimension==null)
    		    return null;
    	    int dimCnt = dimension.size();
    	    // Returns the first dimension flagged as measures, in list order, without the
    	    // initialised-first pass that getMeasuresHierarchy makes.
    	    for(int i=0; i<dimCnt; i++) {
    		    IDimension dim = dimension.get(i);
    		    if (dim.isMeasuresDimension())
    			    return dim;
    	    }
    	    return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#queryDimension(java.lang.String)
     */
    public IDimension queryDimension(String dimensionUName) {
        return null;
    }

    public boolean hasSAPReplacementVariable() {
        return false;
    }

    public boolean isReplacementVariableUsed(IDimension dimension) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICube#getType()
     */
    public CubeTypeEnum getType() {
        // Every call throws, so callers cannot read a cube type from this class.
        throw new UnsupportedOperationException();
    }

    public String getCubeCurrentPeriod() {
        return null;
    }
}

/*
 * Stands in for a cube dimension when only names are known. It keeps a name, an owning cube and a
 * lazily filled set of ShellHierarchy objects, creating a hierarchy the first time its name is
 * asked for and returning that same object afterwards. A fair read-write lock guards the set, so
 * concurrent lookups share the read lock and only a miss takes the write lock. Identity, kind
 * flags and parent links answer from fields or constants, and most other metadata queries throw
 * through throwNotImplemented.
 */
package com.norbevia.xqe.metadata.shell;

import com.norbevia.xqe.data.types.DimensionType;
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
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ShellDimension implements IDimension {
	private ICube cube;
	private String name;
	/**
	 * Guards hierarchies only, and is fair so a steady stream of readers cannot starve a thread
	 * waiting for the write lock; cube is written by setCube without it.
	 */
	private ReadWriteLock lock;
	/**
	 * Filled only by getHierarchy(String), so every entry is a ShellHierarchy, which is what makes
	 * the cast in getHierarchy(String,int) hold.
	 */
	private OrderedMap<IHierarchy> hierarchies = new OrderedMap<IHierarchy>();
	
	public ShellDimension(String name, ICube cube) {
		this.name = name;
		this.cube = cube;
		this.lock = new ReentrantReadWriteLock(true);
	}
	
	/**
	 * Shared exit for each query this placeholder cannot answer: the exception carries the runtime
	 * class name and the dimension name, so a subclass reports its own class, and callers' return
	 * statements after it are never reached.
	 */
	protected void throwNotImplemented() throws XQERuntimeException {
		throw new XQERuntimeException(XQEMessageKeys.MD_ShellMetadataInternalError, this.getClass().getName(), this.getName());
		
	}
	
	public int getCardinality() {
		this.throwNotImplemented();
		return 0;
	}

	public ICube getCube() {
		return this.cube;
	}

	public IHierarchy getDefaultHierarchy() {
		this.throwNotImplemented();
		return null;
	}

	public List<IHierarchy> getHierarchies() {
		this.throwNotImplemented();
		return null;
	}

	public IHierarchy getHierarchy(String hierarchyName) {
		IHierarchy hierarchy = null;
		
		// Fast path: a hit under the shared read lock returns without blocking other readers, and
		// the finally releases the lock even on the early return.
		this.lock.readLock().lock();
		try {
			hierarchy = this.hierarchies.get(hierarchyName);
			if (hierarchy != null) return hierarchy; // EARLY EXIT
		} finally {
			this.lock.readLock().unlock();
		}
		
		// The read lock is released before the write lock is taken because a
		// ReentrantReadWriteLock cannot upgrade; asking for the write lock while holding the read
		// lock would block forever.
		this.lock.writeLock().lock();
		try {
			// Checked again because another thread may have created the same hierarchy between the
			// two locks; without this, two ShellHierarchy objects could exist for one name.
			hierarchy = this.hierarchies.get(hierarchyName);
			if (hierarchy != null) return hierarchy; // EARLY EXIT
			
			// New hierarchies start at UNKNOWN_DEPTH until getHierarchy(String,int) sets a depth.
			hierarchy = new ShellHierarchy(hierarchyName, ShellHierarchy.UNKNOWN_DEPTH, this);
			this.hierarchies.add(hierarchy);
		} finally {
			this.lock.writeLock().unlock();
		}
		
		return hierarchy; 
	}
	
	public IHierarchy getHierarchy(String hierarchyName, int hierarchyDepth) {
		// Overwrites the depth on every call, including for a hierarchy that already existed, so
		// the last caller wins: getHierarchy("H", 3) then getHierarchy("H", 5) leaves one
		// hierarchy of depth 5, and setDepth runs outside the lock.
		ShellHierarchy hierarchy = (ShellHierarchy)this.getHierarchy(hierarchyName);
		hierarchy.setDepth(hierarchyDepth);
		return hierarchy;
	}

	public IHierarchy getHierarchy(String hierarchyUniqueName, String keyDate, DateValue validFrom,
			DateValue validTo) {
		this.throwNotImplemented();
		return null;
	}

	public IHierarchy getHierarchy(int index) {
		this.throwNotImplemented();
		return null;
	}

	public int getHierarchyCount() {
		this.throwNotImplemented();
		return 0;
	}

	public int getHierarchyIndex(IHierarchy hierarchy) {
		this.throwNotImplemented();
		return 0;
	}

	public int getIndex() {
		this.throwNotImplemented();
		return 0;
	}
	
	/**
	 * cubeName is ignored, and the call ends in throwNotImplemented through getIndex().
	 */
	public int getIndex(String cubeName) {
		return this.getIndex();
	}

	public ILevel getLevel(int index) {
		this.throwNotImplemented();
		return null;
	}

	public ILevel getLevel(String levelName) {
		this.throwNotImplemented();
		return null;
	}
	
	public int getLevelCount() {
		this.throwNotImplemented();
		return 0;
	}
	
	public int getLevelIndex(ILevel level) {
		this.throwNotImplemented();
		return 0;
	}

	public IMember getMember(String memberName) {
		this.throwNotImplemented();
		return null;
	}

	public IMember[] getMembers() {
		this.throwNotImplemented();
		return null;
	}

	public DimensionTypeEnum getType(){
		this.throwNotImplemented();
		return DimensionTypeEnum.REGULAR;
	}
	
	/**
	 * Returns the bare name, the same as getName, not the bracketed path that toString builds.
	 */
	@Override
	public String getUniqueName() {
		return this.name;
	}

	public boolean isMeasuresDimension() {
		return false;
	}

	public boolean isRegularDimension() {
		return false;
	}
	/**
	 * isShell is the only kind flag here that answers true; the measures, regular and time checks
	 * around it return false.
	 */
	@Override
	public boolean isShell()
	{
		return true;
	}

	public boolean isTimeDimension() {
		return false;
	}

	public boolean getMembersRollup() {
		this.throwNotImplemented();
		return false;
	}
	public void setCube(ICube cube) {
		this.cube = cube;
	}
	
	public void setHierarchy(IHierarchy h) {
		this.throwNotImplemented();
	}

	public String getCaption() {
		this.throwNotImplemented();
		return null;
	}

	public List<IMetadata> getChildMetadataObjects() {
		this.throwNotImplemented();
		return null;
	}

	public String getV5UniqueName() {
		this.throwNotImplemented();
		return null;
	}

	public String getID() {
		this.throwNotImplemented();
		return null;
	}

	public MetadataConnection getConnection() {
		this.throwNotImplemented();
		return null;
	}

	public IDataType getDataType() {
		return DimensionType.DIMENSIONTYPE;
	}

	public String getDescription() {
		this.throwNotImplemented();
		return null;
	}

	public String getScreenTip() {
		this.throwNotImplemented();
		return null;
	}

	public Object getImplementationObject() {
		this.throwNotImplemented();
		return null;
	}

	public Set<String> getAvailableProperties() {
		this.throwNotImplemented();
		return null;
	}

	public Object getProperty(String propertyName) {
		this.throwNotImplemented();
		return null;
	}

	public String getUniqueID() {
		this.throwNotImplemented();
		return null;
	}

	public MetadataType getObjectType() {
		return MetadataType.DIMENSION;
	}

	public boolean hasChildMetadataObjects() {
		this.throwNotImplemented();
		return false;
	}

	public void setCaption(String caption) {
		this.throwNotImplemented();
	}

	public void setDescription(String description) {
		this.throwNotImplemented();
	}

	public void setImplementationObject(Object obj) {
		this.throwNotImplemented();
	}

	public void setUniqueID(String uniqueID) {
		this.throwNotImplemented();
	}

	/**
	 * Orders by name only; other must be a ShellDimension or the cast throws ClassCastException,
	 * whereas ShellHierarchy.compareTo returns -1 for other types.
	 */
	public int compareTo(Object other) {
		return this.getName().compareTo(((ShellDimension)other).getName());
	}

	public String getName() {
		return this.name;
	}

	public IMetadata getParentObject() {
		return this.getCube();
	}
	/**
	 * Prefixes the cube's own text: if the cube prints as Sales and this dimension is Time, the
	 * result is Sales.[Time].
	 */
	public String toString(){
		StringBuilder toString = new StringBuilder(this.getParentObject().toString());
		toString.append(".").append("[").append(this.getName()).append("]");
		return toString.toString();
	}
	/**
	 * Throws UnsupportedOperationException instead of going through throwNotImplemented, so
	 * callers see a different exception type here.
	 */
	public BeanPropertySupport getBeanPropertySupport() {
		throw new UnsupportedOperationException();
	}
	/**
	 * From here to the end, each override returns a fixed false, null or 0.0, or does nothing,
	 * instead of throwing.
	 */
	@Override
	public boolean isDMR()
	{
		return false;
	}
	public boolean isMFW(){
		return false;
	}
	@Override
	public boolean isShareable() {
		return false;
	}
	@Override
	public double getOrderOfMagnitude() {
		return 0.0;
	}
	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isUnderNamespaceShortcut() {
		return false;
	}
	@Override
	public boolean isDBMeasureDimension() {
		return false;
	}
	@Override
	public String[] getParentNamespaces() {
		return null;
	}
	@Override
	public boolean isDefaultHierarchyExistInModel() {
		return false;
	}

	@Override
	public IDimension getDimUnderTargetNamespace() {
		return null;
	}

	@Override
	public IScopeRelationship getScopeRelationship(IMetadata fromObject) {
		return null;
	}
	@Override
	public List<IEmbeddedFilter> getFilters() {
		return null;
	}
	@Override
	public List<IEmbeddedFilter> getPreviewFilters() {
		return null;
	}
	@Override
	public List<IEmbeddedFilter> getSecurityFilters() {
		return null;
	}
	@Override
	public boolean compareTDHierarchies(IHierarchy currHier, IHierarchy activeHier) {
		return false;
	}
	@Override
	public boolean isKeyFigureStructure() {
		return false;
	}
	@Override
	public boolean isAttributeDimension() {
		return false;
	}
	@Override
	public boolean getSortMembersData() {
		return false;
	}
	@Override
	public boolean getSortMembersAndEnableMrf() {
		return false;
	}
	@Override
	public IDimension getShortcutTarget(IDimension currentDimension) {
		return null;
	}
	@Override
	public boolean isAccessedViaShortcut() {
		return false;
	}
	@Override
	public IShortcut getShortcut() {
		return null;
	}
	@Override
	public boolean convertedFromDBQuerySubject() {
		return false;
	}
	@Override
	public INamespace getParentNamespace() {
		return null;
	}
	@Override
	public boolean isAccessible() {
		return false;
	}
	/**
	 * Ignores its argument; the cube changes only through setCube.
	 */
	@Override
	public void setParentMetadataObject(IMetadata cube) {
	}
	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}
	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}
	@Override
	public boolean isVisible(boolean considerSharedDim) {
		return false;
	}
	@Override
	public boolean isHidden() {
		return false;
	}
}

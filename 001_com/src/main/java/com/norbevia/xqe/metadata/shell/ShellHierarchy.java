/*
 * Stands in for a hierarchy under a dimension, keeping a name, a settable depth and a lazily
 * filled set of ShellLevel objects. Levels are found or created by name, or by index through a
 * generated name made of Level plus the index. Both paths share one map under a fair read-write
 * lock, so each name maps to a single level object. Naming, parent links and type constants answer
 * directly, getLevels hands out a copy, and most other queries throw through throwNotImplemented.
 */
package com.norbevia.xqe.metadata.shell;

import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ShellHierarchy implements IHierarchy {
	
	/**
	 * Depth a hierarchy gets when ShellDimension creates it by name alone;
	 * ShellDimension.getHierarchy(String,int) overwrites it through setDepth.
	 */
	public static final int UNKNOWN_DEPTH = 1;
	/**
	 * Prefix of the names of levels requested by index.
	 */
	public static final String LEVEL = "Level";
	private String name;
	private int depth;
	private IDimension dimension;
	/**
	 * Guards levels and is fair, as in ShellDimension; depth is read and written without it.
	 */
	private ReadWriteLock lock;
	private OrderedMap<ILevel> levels = new OrderedMap<ILevel>();
	
	public ShellHierarchy(String name, int depth, IDimension dimension) {
		this.name = name;
		this.depth = depth;
		this.dimension = dimension;
		this.lock = new ReentrantReadWriteLock(true);
	}
	
	protected void throwNotImplemented() throws XQERuntimeException {
		throw new XQERuntimeException(XQEMessageKeys.MD_ShellMetadataInternalError, this.getClass().getName(), this.getName());
	}

	  /**
	   * Appends the bracketed member name directly to the unique name with no dot: hierarchy H and
	   * member Profit give H[Profit].
	   */
	  @Override
	public String createCalculatedMemberUniqueName(String calculatedMemberName)
	  {
		  StringBuilder strBuf = new StringBuilder(this.getUniqueName());
		  strBuf.append("[").append(calculatedMemberName).append("]");
		  return strBuf.toString();
	  }
	  
	@Override
	public int getCardinality() {
		this.throwNotImplemented();
		return 0;
	}
	
	@Override
	public IMember getDefaultMember() {
		this.throwNotImplemented();
		return null;
	}
	
	@Override
	public IDimension getDimension() {
		return this.dimension;
	}
	
	@Override
	public IMember getHighestLevelRollup() {
		this.throwNotImplemented();
		return null;
	}
	
	@Override
	public ILevel getLevel(int index) {
		ILevel level = null;
		
		// Index 3 gives the key Level3; no range is checked, so a negative index such as -1 gives
		// Level-1.
		StringBuilder nameBuff = new StringBuilder(ShellHierarchy.LEVEL);
		nameBuff.append(XQEIntegerPool.getInteger(index).toString());
		String levelName = nameBuff.toString();
		
		this.lock.readLock().lock();
		try {
			level = this.levels.get(levelName);
			if (level != null) return level; // EARLY EXIT
		} finally {
			this.lock.readLock().unlock();
		}
		
		// Same sequence as in getLevel(String): the read lock is released first because it cannot
		// be upgraded, and the lookup is repeated because another thread may have inserted the
		// level in between.
		this.lock.writeLock().lock();
		try {
			level = this.levels.get(levelName);
			if (level != null) return level; // EARLY EXIT
			
			// Only this path passes the index to ShellLevel. Because both getLevel methods share
			// the map, getLevel(3) after getLevel("Level3") returns the level made without an
			// index, and getLevel("Level3") after getLevel(3) returns the one with index 3.
			level = new ShellLevel(levelName, index, this);
			this.levels.add(level);
		} finally {
			this.lock.writeLock().unlock();
		}
		
		return level;
	}
	
	@Override
	public ILevel getLevel(String levelName) {
		ILevel level = null;
		
		this.lock.readLock().lock();
		try {
			level = this.levels.get(levelName);
			if (level != null) return level; // EARLY EXIT
		} finally {
			this.lock.readLock().unlock();
		}
		
		this.lock.writeLock().lock();
		try {
			level = this.levels.get(levelName);
			if (level != null) return level; // EARLY EXIT
			
			// Any name is accepted and becomes a new level without an index.
			level = new ShellLevel(levelName, this);
			this.levels.add(level);
		} finally {
			this.lock.writeLock().unlock();
		}		
		
		return level;
	}
	
	
	@Override
	public int getLevelCount() {
		this.throwNotImplemented();
		return 0;
	}
	
	@Override
	public int getLevelIndex(ILevel level) {
		this.throwNotImplemented();
		return -1;
	}

	@Override
	public List<ILevel> getLevels() {
		this.lock.readLock().lock();
		try {
			// Copied into a new ArrayList under the read lock, so the caller can iterate or change
			// the list while other threads add levels.
			return new ArrayList<ILevel>(this.levels.toArrayList());
		} finally {
			this.lock.readLock().unlock();
		}
	}
	
	@Override
	public IMember[] getMembers() {
		this.throwNotImplemented();
		return null;
	}

	@Override
	public IMember getMember(String memberUniqueName) {
		this.throwNotImplemented();
		return null;
	}	
	@Override
	public List<String> getRelatedHierarchyNames(ILevel lowestLevel) {
		this.throwNotImplemented();
		return null;
	}
	
	public String getRootCaption() {
		this.throwNotImplemented();
		return null;
	}
	
	@Override
	public IMember getRootMember() {
		this.throwNotImplemented();
		return null;
	}
	
	@Override
	public String getUniqueName() {
		return this.getName();
	}
	
	@Override
	public boolean isMultiRoot() {
		this.throwNotImplemented();
		return false;
	}

	@Override
	public boolean isParentChild() {
		this.throwNotImplemented();
		return false;
	}
	@Override
	public boolean isRagged() {
		this.throwNotImplemented();
		return false;
	}
	@Override
	public boolean isShell()
	{
		return true;
	}
	@Override
	public boolean isUnbalanced() {
		this.throwNotImplemented();
		return false;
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
		return HierarchyType.HIERARCHYTYPE;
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
	
	/**
	 * Returns null for any name instead of throwing, and hasChildMetadataObjects below reports
	 * false, while getChildMetadataObjects throws.
	 */
	public Object getProperty(String propertyName) {
		return null;
	}
	public String getUniqueID(){
		this.throwNotImplemented();
		return null;
	}
	
	public boolean hasChildMetadataObjects() {
		return false;
	}
	
	public MetadataType getObjectType() {
		return MetadataType.HIERARCHY;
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
	 * Orders by name among ShellHierarchy objects and returns -1 for any other type instead of
	 * throwing.
	 */
	public int compareTo(Object other) {
		if (other instanceof ShellHierarchy) {
			return this.getName().compareTo(((ShellHierarchy)other).getName());
		} else {
			return -1;
		}
	}
	public String getName() {
		return this.name;
	}
	public int getDepth() {
		return this.depth;
	}

	/**
	 * Protected so ShellDimension in the same package can set the depth after lookup; getDepth
	 * returns whatever was last set.
	 */
	protected void setDepth(int depth) {
		this.depth = depth;
	}
	public IMetadata getParentObject() {
		return this.getDimension();
	}
	
	/**
	 * Built on the dimension's toString, so under a ShellDimension D whose cube prints as C,
	 * hierarchy H prints as C.[D].[H].
	 */
	public String toString(){
		StringBuilder toString = new StringBuilder(this.getParentObject().toString());
		toString.append(".").append("[").append(this.getName()).append("]");
		return toString.toString();
	}
	public boolean isAutoGenerated(){
		return false;
	}
	public BeanPropertySupport getBeanPropertySupport() {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isDMR()
	{
		return false;
	}
	public boolean isMFW(){
		return false;
	}
	/**
	 * Returns null, while the no-argument getMembers throws.
	 */
	@Override
	public IMember[] getMembers(InterpreterContext context) {
		return null;
	}
	/**
	 * From here on, every override returns null or false, or does nothing.
	 */
	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}
	@Override
	public List<IMember> getCalculatedMembers() {
		return null;
	}
	@Override
	public String getValidFrom() {
		return null;
	}
	@Override
	public String getValidTo() {
		return null;
	}
	@Override
	public IMember getDefaultMemberFromProvider() {
		return null;
	}
	@Override
	public boolean isAccessible() {
		return false;
	}
	/**
	 * Ignores its argument; the dimension is fixed at construction.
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

/*
 * Models a level of a shell hierarchy that holds only a name, its owning hierarchy and an index.
 * Most metadata queries raise the shell-metadata internal error through throwNotImplemented. A
 * small set of answers is built from the stored fields: name, unique name, hierarchy, dimension,
 * parent, index, ordering and the text form. Some other methods return fixed values without
 * looking at any field. Nothing changes the fields after construction, so a shell level keeps the
 * hierarchy it was created with.
 */
package com.norbevia.xqe.metadata.shell;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

/**
 * This represents a level of a shell hierarchy.
 * 
 * @see ShellHierarchy
 */
public class ShellLevel implements ILevel{

	/**
	 * Index given to levels built with the two-argument constructor.
	 */
	public static final int ROOTLEVELINDEX = 0;
	
	private String name;
	private IHierarchy hierarchy;
	/**
	 * Starts at ROOTLEVELINDEX, so only the three-argument constructor yields an index other than
	 * 0.
	 */
	private int index = ROOTLEVELINDEX;
	
	/**
	 * Creates a shell level with the specified name and hierarchy.
	 */
	public ShellLevel(String levelName, IHierarchy levelHierarchy) {
		this.name = levelName;
		this.hierarchy = levelHierarchy;
	}
	
	/**
	 * Creates a shell level with the specified name, hierarchy and index.
	 */
	public ShellLevel(String levelName, int aLevelIndex, IHierarchy levelHierarchy) {
		this.name = levelName;
		this.hierarchy = levelHierarchy;
		this.index = aLevelIndex; 
	}
	
	/**
	 * The exception carries the runtime class name, which is a subclass name when subclassed, and
	 * getName(), so the error points at the exact level. It is protected so subclasses can raise
	 * the same error.
	 */
	protected void throwNotImplemented() throws XQERuntimeException {
		throw new XQERuntimeException(
			XQEMessageKeys.MD_ShellMetadataInternalError,
			this.getClass().getName(),
			this.getName()
		);
	}
	
	/**
	 * @see com.norbevia.xqe.metadata.IMetadata#getCardinality()
	 */
	public int getCardinality() {
		throwNotImplemented();
		// Never reached; the compiler cannot tell that throwNotImplemented always throws, so a
		// return statement is still required here and in the methods below.
		return 0;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getHierarchy()
	 */
	public IHierarchy getHierarchy() {
		return this.hierarchy;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getDimension()
	 */
	public IDimension getDimension() {
		// Resolved through the hierarchy each call, so a level built with a null hierarchy fails
		// here with a NullPointerException.
		return getHierarchy().getDimension();
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getMembers()
	 */
	public List<IMember> getMembers() {
		throwNotImplemented();
		return null;
	}

	/**
	 * @see com.norbevia.xqe.metadata.IMetadata#getUniqueName()
	 */
	public String getUniqueName() {
		// The unique name is the bare level name, with no hierarchy prefix, so two shell levels
		// with the same name in different hierarchies share a unique name.
		return getName();
	}

	public boolean isShell() {
		return true;
	}

	public boolean isUnbalanced() {
		throwNotImplemented();
		return false;
	}

	public String getCaption() {
		throwNotImplemented();
		return null;
	}

	public List<IMetadata> getChildMetadataObjects() {
		throwNotImplemented();
		return null;
	}

	public MetadataConnection getConnection() {
		throwNotImplemented();
		return null;
	}

	public IDataType getDataType() {
		// Answered without throwing, so code that asks only for the type or kind of object can
		// still handle a shell level.
		return LevelType.LEVELTYPE;
	}

	public String getDescription() {
		throwNotImplemented();
		return null;
	}

	public String getScreenTip() {
		throwNotImplemented();
		return null;
	}

	public Object getImplementationObject() {
		throwNotImplemented();
		return null;
	}

	public Set<String> getAvailableProperties() {
		throwNotImplemented();
		return null;
	}

	public Object getProperty(String propertyName) {
		// Yields null for every property name instead of raising the internal error.
		return null;
	}

	public String getUniqueID() {
		throwNotImplemented();
		return null;
	}

	public boolean hasChildMetadataObjects() {
		return false;
	}

	public MetadataType getObjectType() {
		return MetadataType.LEVEL;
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

	public int compareTo(Object arg0) {
		// Orders by name with String.compareTo, so "Month" sorts before "Year"; a non-ShellLevel
		// argument throws ClassCastException, and a null name throws NullPointerException.
		return this.getName().compareTo(((ShellLevel)arg0).getName());
	}

	public String getName() {
		return this.name;
	}

	public IMetadata getParentObject() {
		return this.hierarchy;
	}

	public String getV5UniqueName() {
		throwNotImplemented();
		return null;
	}

	public String getID() {
		throwNotImplemented();
		return null;
	}
	
	/**
	 * @see com.norbevia.xqe.metadata.IMetadata#getIndex()
	 */
	public int getIndex() {
		// Returns the stored constructor index, while getLevelIndex below throws instead.
		return this.index;
	}

	public int getLevelIndex() {
		throwNotImplemented();
		return 0;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getMemberProperties()
	 */
	public List<IProperty> getMemberProperties() {
		throwNotImplemented();
		return null;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getMemberProperty(java.lang.String)
	 */
	public IProperty getMemberProperty(String propertyName) {
		throwNotImplemented();
		return null;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getMembers(int, int)
	 */
	public List<IMember> getMembers(int startIndex, int count) {
		throwNotImplemented();
		return null;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getNextLevel()
	 */
	public ILevel getNextLevel() {
		throwNotImplemented();
		return null;
	}

	public ILevel getPreviousLevel() {
		throwNotImplemented();
		return null;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#isLeafLevel()
	 */
	public boolean isLeafLevel() {
		throwNotImplemented();
		return false;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#isRootLevel()
	 */
	public boolean isRootLevel() {
		throwNotImplemented();
		return false;
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#isUnique()
	 */
	public boolean isUnique() {
		throwNotImplemented();
		return false;
	}
	
	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getOrderOfMagnitude()
	 */
	public double getOrderOfMagnitude() {
		throwNotImplemented();
		return 0.0;
	}

	public String toString() {
		// Prefixes the parent's text, so a hierarchy printing "H" and a level named "Year" give
		// "H.[Year]".
		StringBuilder toString = new StringBuilder( this.getParentObject().toString() );
		toString.append(".").append("[").append(this.getName()).append("]");
		return toString.toString();
	}

	/**
	 * See {@link IMetadata#isAutoGenerated() }
	 */
	public boolean isAutoGenerated(){
		// shell levels have no autogenerated object
		return false;
	}

	public BeanPropertySupport getBeanPropertySupport() {
		// Throws UnsupportedOperationException instead of the shell-metadata error that the other
		// methods raise.
		throw new UnsupportedOperationException();
	}

	public IMember getMember(final String uniqueName) {
		throwNotImplemented();
		return null;
	}
	
	public ISortItem[] getSortItems() {
		throwNotImplemented();
		return null;
	}

	public boolean isDMR() {
		return false;
	}

	public boolean isMFW() {
		return false;
	}

	/**
	 * These remaining members answer fixed values (null, false or nothing) instead of raising the
	 * shell error.
	 */
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	public boolean isAccessible() {
		return false;
	}

	/**
	 * The argument is ignored, so getParentObject keeps returning the constructor's hierarchy.
	 */
	public void setParentMetadataObject(IMetadata parent) {
	}

	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isVisible(boolean inShortcut) {
		// Reports not visible whatever the inShortcut flag is.
		return false;
	}
}

/*
 * Describes a regular dimension that lies under a parent cube and has at most one hierarchy. The
 * hierarchy and level queries delegate to that hierarchy, and return an empty list, 0, -1 or null
 * when there is none. The connection, V5 unique name and index come from the parent cube, so
 * setParentMetadataObject must be given a MoserCube before those are used. Member and handle
 * access throw UnsupportedOperationException.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.DimensionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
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
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MoserDimension extends MoserBaseMetadata implements IDimension {
	
	/**
	 * Assigned only through setParentMetadataObject. getConnection, getV5UniqueName and getIndex
	 * dereference it.
	 */
	protected MoserCube parentCube;
	/**
	 * Null means no hierarchy: the child and hierarchy lists are empty, the counts are 0 and index
	 * lookups return -1.
	 */
	protected MoserHierarchy defaultHierarchy;
	
	public MoserDimension(long id, String name) {
		super(id, name, -1);
		this.objectType = MetadataType.DIMENSION;
	}
	
	@Override
	public Set<String> getAvailableProperties() {
		return Collections.emptySet();
	}


	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return DimensionType.DIMENSIONTYPE;
	}

	@Override
	public MetadataConnection getConnection() {
		return parentCube.getConnection();
	}

	@Override
	public IMetadata getParentObject() {
		return (IMetadata)parentCube;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		// The only possible child is the hierarchy and no folders are involved, so descendants
		// equal children.
		return this.getChildMetadataObjects();
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		// Builds a new list on each call, holding zero or one element.
		List<IMetadata> result = new ArrayList<IMetadata>();
		if( this.defaultHierarchy != null)
			result.add(this.defaultHierarchy);
		return result;
	}

	@Override
	public String getV5UniqueName() {
		// Appends this dimension's name to the cube's V5 unique name.
		return UniqueNameGenerator.appendUniqueName(parentCube.getV5UniqueName(), getName());
	}

	@Override
	public String getID() {
		// getID, getUniqueID, getDescription and getUniqueName all come down to the plain name.
		return this.getUniqueID();
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return this.defaultHierarchy != null;
	}

	@Override
	public String getDescription() {
		return this.getName();
	}

	@Override
	public String getUniqueID() {
		return this.getName();
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return new BeanPropertySupport(MoserDimension.class);
	}

	@Override
	public boolean isDMR() {
		return true;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return (IMetadata)parentCube;
	}

	@Override
	public boolean isAccessible() {
		return true;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		// Null fails the instanceof test as well, so it also throws.
		if(parent instanceof MoserCube)
			this.parentCube = (MoserCube)parent;
		else
			throw new UnsupportedOperationException();
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int compareTo(Object obj) {
		// Anything that is not MoserBaseMetadata, including null, sorts first as -1.
		if(!(obj instanceof MoserBaseMetadata)){
			return -1;
		}else{
			MoserBaseMetadata other = (MoserBaseMetadata)obj;
			// Ordered by object id: ids 3 and 7 give a negative result, so id 3 sorts first.
			return Long.compare(this.objectId, other.objectId);
		}
	}

	@Override
	public String getUniqueName() {
		return this.getName();
	}

	@Override
	public ICube getCube() {
		return parentCube;
	}

	@Override
	public List<IHierarchy> getHierarchies() {
		List<IHierarchy> result = new ArrayList<IHierarchy>();
		if( this.defaultHierarchy != null)
			result.add(this.defaultHierarchy);
		return result;
	}

	@Override
	public IHierarchy getDefaultHierarchy() {
		return this.defaultHierarchy;
	}

	@Override
	public int getCardinality() {
		return 0;
	}

	@Override
	public int getHierarchyCount() {
		if(this.defaultHierarchy != null)
			return 1;
		return 0;
	}

	@Override
	public boolean isDBMeasureDimension() {
		return false;
	}

	@Override
	public boolean isMeasuresDimension() {
		return false;
	}

	@Override
	public boolean isRegularDimension() {
		return true;
	}

	@Override
	public boolean isTimeDimension() {
		return false;
	}

	@Override
	public IHierarchy getHierarchy(String name) {
		// Case-sensitive match against the hierarchy's unique name; any name returns null when
		// there is no hierarchy.
		if(this.defaultHierarchy != null && this.defaultHierarchy.getUniqueName().equals(name))
			return this.defaultHierarchy;
		else
			return null;
	}

	@Override
	public IHierarchy getHierarchy(String hierarchyUniqueName, String keyDate, DateValue validFrom, DateValue validTo) {
		// The key date and the validity range are ignored.
		return this.getHierarchy(hierarchyUniqueName);
	}

	@Override
	public int getIndex() {
		// The position is taken from the parent cube's own dimension ordering.
		return this.parentCube.getDimensionIndex(this);
	}

	@Override
	public int getIndex(String cubeName) {
		// The cube name is ignored; the parent cube decides the index.
		return this.getIndex();
	}

	@Override
	public int getLevelIndex(ILevel level) {
		// Returns -1 when there is no hierarchy to search.
		if(this.defaultHierarchy != null)
			return this.defaultHierarchy.getLevelIndex(level);
		return -1;
	}

	@Override
	public ILevel getLevel(int index) {
		if(this.defaultHierarchy != null)
			return this.defaultHierarchy.getLevel(index);
		return null;
	}

	@Override
	public int getLevelCount() {
		if(this.defaultHierarchy != null)
			return this.defaultHierarchy.getLevelCount();
		return 0;
	}

	@Override
	public int getHierarchyIndex(IHierarchy hierarchy) {
		// The match uses equals, and a matching hierarchy is at position 0.
		if(this.defaultHierarchy != null && this.defaultHierarchy.equals(hierarchy))
			return 0;
		return -1;
	}

	@Override
	public IHierarchy getHierarchy(int index) {
		// Only index 0 is valid, and even that gives null when there is no hierarchy.
		if(index == 0)
			return this.defaultHierarchy;
		else
			return null;
	}

	@Override
	public IMember[] getMembers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ILevel getLevel(String levName) {
		if(this.defaultHierarchy != null)
			return this.defaultHierarchy.getLevel(levName);
		return null;
	}

	@Override
	public IMember getMember(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getMembersRollup() {
		return true;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public DimensionTypeEnum getType() {
		return DimensionTypeEnum.REGULAR;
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
	public boolean isUnderNamespaceShortcut() {
		return false;
	}

	@Override
	public INamespace getParentNamespace() {
		return null;
	}

	@Override
	public String[] getParentNamespaces() {
		return new String[0];
	}

	@Override
	public boolean isDefaultHierarchyExistInModel() {
		return false;
	}

	@Override
	public IDimension getDimUnderTargetNamespace() {
		// This dimension acts as its own target, just as getShortcutTarget returns its argument
		// unchanged.
		return this;
	}

	@Override
	public IScopeRelationship getScopeRelationship(IMetadata otherMetadata) {
		return null;
	}

	@Override
	public List<IEmbeddedFilter> getFilters() {
		return Collections.emptyList();
	}

	@Override
	public List<IEmbeddedFilter> getPreviewFilters() {
		return Collections.emptyList();
	}

	@Override
	public List<IEmbeddedFilter> getSecurityFilters() {
		return Collections.emptyList();
	}

	@Override
	public boolean compareTDHierarchies(IHierarchy hier1, IHierarchy hier2) {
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
	public IDimension getShortcutTarget(IDimension dimension) {
		return dimension;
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

}

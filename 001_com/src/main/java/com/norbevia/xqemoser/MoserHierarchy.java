/*
 * Hierarchy under a MoserDimension whose levels, default member and calculated members are held in
 * protected fields; setUniqueID is the only setter here. List getters return copies, so callers
 * cannot change the hierarchy's own lists. It reports itself as an accessible DMR hierarchy that
 * is not ragged, unbalanced, parent-child or multi-root, and its default member doubles as the
 * root. Member lookups, handles and calculated-member naming throw UnsupportedOperationException.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MoserHierarchy extends MoserBaseMetadata implements IHierarchy {

	protected String uniqueId;
	protected MoserDimension parentDimension;
	protected List<MoserLevel> levels = new ArrayList<>();
	protected MoserMember defaultMember;
	protected String simpleV5UniqueName;
	protected List<MoserMember> calculatedMembers = new ArrayList<>();
	
	public MoserHierarchy(long id, String n) {
		// Hierarchies take no location, so -1 is passed.
		super(id, n, -1);
		objectType = MetadataType.HIERARCHY;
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
		return HierarchyType.HIERARCHYTYPE;
	}

	@Override
	public MetadataConnection getConnection() {
		// Requires both parentDimension and its cube to be set, or this throws
		// NullPointerException.
		return parentDimension.parentCube.getConnection();
	}

	@Override
	public IMetadata getParentObject() {
		return parentDimension;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		
		return getChildMetadataObjects();
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		
		return new ArrayList<IMetadata>(levels);
	}

	@Override
	public String getV5UniqueName() {
		
		return simpleV5UniqueName;
	}

	@Override
	public String getID() {
		return getUniqueID();
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return !levels.isEmpty();
	}

	@Override
	public String getDescription() {
		// The name also serves as the description.
		return getName();
	}

	@Override
	public String getUniqueID() {
		return uniqueId;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return new BeanPropertySupport(MoserHierarchy.class);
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
		return getParentObject();
	}

	@Override
	public boolean isAccessible() {
		return true;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		// Only a MoserDimension is accepted as parent; any other type, including null, throws.
		if ( parent instanceof MoserDimension ) {
			parentDimension = (MoserDimension)parent;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int compareTo(Object o) {
		if ( !(o instanceof MoserBaseMetadata) ) {
			return -1;
		}
		
		MoserBaseMetadata other = (MoserBaseMetadata)o;
		
		// Orders by objectId, so ids 3 and 7 give a negative result. A non-MoserBaseMetadata
		// argument always yields -1, which places this hierarchy first.
		return Long.compare( objectId, other.objectId );
	}

	@Override
	public String getUniqueName() {
		// The unique name is the same string as the unique id.
		return getUniqueID();
	}

	@Override
	public IDimension getDimension() {
		return parentDimension;
	}

	@Override
	public List<ILevel> getLevels() {
		return new ArrayList<ILevel>(levels);
	}

	@Override
	public IMember getDefaultMember() {
		return defaultMember;
	}

	@Override
	public IMember getMember(String memberUniqueName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IMember[] getMembers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IMember[] getMembers(InterpreterContext interpreterContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCardinality() {
		// Reports 0 without counting any members.
		return 0;
	}

	@Override
	public int getLevelCount() {
		return levels.size();
	}

	@Override
	public boolean isRagged() {
		return false;
	}

	@Override
	public boolean isUnbalanced() {
		return false;
	}

	@Override
	public boolean isParentChild() {
		return false;
	}

	@Override
	public String createCalculatedMemberUniqueName(String suffix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ILevel getLevel(int index) {
		// Out-of-range indexes return null instead of throwing; for example, index 2 with two
		// levels gives null.
		if ( index >= 0 && index < getLevelCount() ) {
			return levels.get(index);
		}
		return null;
	}

	@Override
	public int getLevelIndex(ILevel l) {
		// Uses equals on the level list and returns -1 when the level is absent.
		return levels.indexOf(l);
	}

	@Override
	public ILevel getLevel(String uniqueName) {
		
		// Scans a copy of the levels and returns the first level with an equal unique name, or
		// null when none matches.
		for ( ILevel l: getLevels() ) {
			if ( l.getUniqueName().equals(uniqueName) ) {
				return l;
			}
		}
		return null;
	}

	@Override
	public boolean isMultiRoot() {
		return false;
	}

	@Override
	public List<String> getRelatedHierarchyNames(ILevel lowestLevel) {
		
		return null;
	}

	@Override
	public IMember getRootMember() {
		return defaultMember;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public IMember getHighestLevelRollup() {
		return null;
	}

	@Override
	public boolean isAutoGenerated() {
		return false;
	}

	@Override
	public List<IMember> getCalculatedMembers() {
		// Returns a copy, so adding to the result does not change the hierarchy.
		return new ArrayList<IMember>(calculatedMembers);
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
	
	public void setUniqueID(String uid) {
		uniqueId = uid;
	}
	
	public String getSimpleV5UniqueName() {
		return simpleV5UniqueName;
	}
}

/*
 * Physical column metadata that carries only a data type and a nullable flag, both set through
 * public setters after construction. Every other query returns null or false, and
 * setParentMetadataObject does nothing. Ordering comes from the base class's doCompareTo, so
 * callers get no names, properties or parent from this column.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IPhysicalColumn;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

/**
 * A dynamic query physical column
 */
public class MoserPhysicalColumn extends MoserBaseMetadata implements IPhysicalColumn {

	/**
	 * Null until setDataType is called; getDataType returns it as stored.
	 */
	protected IDataType dataType;
	/**
	 * False unless setIsNullable sets it.
	 */
	protected boolean nullable;
	
	/**
	 * Only the span and name come from the caller; the third base argument is fixed at -1.
	 */
	public MoserPhysicalColumn(long span, String name) {
		super(span, name, -1);
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		// Returns null rather than an empty set, so any caller that iterates the properties must
		// check for null first.
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return dataType;
	}
	/**
	 * Not part of the interface; it is the only way the data type gets set.
	 */
	public void setDataType(IDataType type) {
		dataType = type;
	}

	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	@Override
	public IMetadata getParentObject() {
		return null;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public String getV5UniqueName() {
		return null;
	}

	@Override
	public String getID() {
		return null;
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return null;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	/**
	 * Ordering is whatever the base class's doCompareTo defines; this class adds nothing to it.
	 */
	@Override
	public int compareTo(Object obj) {
		return doCompareTo(obj);
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}
	public void setIsNullable(boolean n) {
		nullable = n;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isKey() {
		return false;
	}

	@Override
	public boolean isPseudoColumn() {
		return false;
	}

	@Override
	public List<String> getDependentColumns() {
		return null;
	}
}

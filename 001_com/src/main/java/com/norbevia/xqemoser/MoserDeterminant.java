/*
 * Describes a determinant by its key and attribute query items, copied from the given sets at
 * construction and copied again on every read. Callers can therefore never change its stored
 * lists. It reports that it identifies a row and cannot group.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MoserDeterminant extends MoserBaseMetadata implements IDeterminant {
	
	/**
	 * Fixed at construction; the order follows the iteration order of the set that was passed in.
	 */
	private final ArrayList<IQueryItem> keyItems;
	private final ArrayList<IQueryItem> attributeItems;
	
	/**
	 * Both sets are copied at once, so later changes to them are not seen. A null set makes the
	 * ArrayList constructor throw NullPointerException.
	 */
	public MoserDeterminant(long id, String name, Set<IQueryItem> keys, Set<IQueryItem> attributes){
		super(id, name, -1);
		this.keyItems = new ArrayList<IQueryItem>(keys);
		this.attributeItems = new ArrayList<IQueryItem>(attributes);
	}

	/**
	 * Returns a fresh copy, so callers may change the result freely.
	 */
	@Override
	public List<IQueryItem> getKeys() {
		return new ArrayList<IQueryItem>(this.keyItems);
	}

	@Override
	public List<IQueryItem> getAttributes() {
		return new ArrayList<IQueryItem>(this.attributeItems);
	}


	/**
	 * Together with getIdentifiesRow, this marks the keys as identifying a single row rather than
	 * defining a grouping.
	 */
	@Override
	public boolean getCanGroup() {
		return false;
	}

	@Override
	public boolean getIdentifiesRow() {
		return true;
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return null;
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
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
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

	@Override
	public void setParentMetadataObject(IMetadata parent) {
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	/**
	 * Every object compares equal, so a stable sort leaves determinants in their existing relative
	 * order.
	 */
	@Override
	public int compareTo(Object obj) {
		return 0;
	}

	

}

/*
 * Catalog metadata object that passes its id and name to the base class with a fixed location of
 * -1. Every other interface method returns null or false, or does nothing: no connection, parent,
 * children, ids or properties. That includes the cube accessors, so callers get null rather than
 * an empty array and must check for it. Only compareTo does real work, and it hands off to the
 * base class.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Set;

public class MoserCatalog extends MoserBaseMetadata implements ICatalog {
	
	public MoserCatalog (long id, String name) {
		// The -1 location is fixed, since a catalog takes no location argument.
		super(id, name, -1);
		
		objectType = MetadataType.CATALOG;
		
	}

	/**
     * @return null
     */
	@Override
    public String getUniqueName() {
    	return null;
    }

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty (String propertyName) {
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
	public java.util.List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	/**
	 * @return null 
	 */
	@Override
	public java.util.List<IMetadata> getChildMetadataObjects() {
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

	/**
	 * @return false 
	 */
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

	/**
	 * @return false 
	 */
	@Override
	public boolean isMFW() {
		return false;
	}

	/**
	 * always returns null
	 */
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

	@Override
	public ICube[] getCubes() {
		return null;
	}

	@Override
	public ICube getCube(String cubeName) {
		return null;
	}

	@Override
	public int compareTo(Object o) {
		// Ordering comes entirely from doCompareTo in the base class.
		return doCompareTo(o);
	}
}

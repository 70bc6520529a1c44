/*
 * Physical table metadata that keeps an external name and an ordered list of columns, filled
 * through setExternalName and addColumn. getColumns returns a fresh copy on each call, so callers
 * cannot change the table's own list through it. Other queries return null or false, or an empty
 * set for properties. Ordering comes from the base class's doCompareTo.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IPhysicalColumn;
import com.norbevia.xqe.metadata.IPhysicalIndex;
import com.norbevia.xqe.metadata.IPhysicalSource;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MoserPhysicalTable extends MoserBaseMetadata implements IPhysicalTable {
	/**
	 * Null until setExternalName is called.
	 */
	protected String externalName;
	/**
	 * Columns stay in the order addColumn received them.
	 */
	protected ArrayList<MoserPhysicalColumn> columns = new ArrayList<MoserPhysicalColumn>();

	public MoserPhysicalTable(long span, String name) {
		super(span, name, -1);
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		// Unlike MoserPhysicalColumn, this returns an empty set, so callers can iterate it without
		// a null check. Collections.emptySet cannot be modified.
		return Collections.emptySet();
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

	@Override
	public int compareTo(Object obj) {
		return doCompareTo(obj);
	}

	@Override
	public String getExternalName() {
		return externalName;
	}
	public void setExternalName(String externName) {
		externalName = externName;
	}

	@Override
	public String getSchemaName() {
		return null;
	}

	@Override
	public List<IPhysicalColumn> getColumns() {
		// Builds a new list on each call, typed as IPhysicalColumn. Adding or removing items in it
		// leaves the table unchanged, though the column objects themselves are shared.
		ArrayList<IPhysicalColumn> list = new ArrayList<IPhysicalColumn>(columns);
		return list;
	}
	/**
	 * The column is not checked; null or the same object more than once is accepted and later
	 * shows up in getColumns.
	 */
	public void addColumn(MoserPhysicalColumn column) {
		columns.add(column);
	}

	@Override
	public List<IPhysicalIndex> getIndexes() {
		return null;
	}

	@Override
	public IPhysicalSource getPhysicalSource() {
		return null;
	}
}

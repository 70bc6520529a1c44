/*
 * Acts as the relational physical model: it creates the four relational metadata kinds and keeps
 * tables and cross references as root metadata. Tables are found by schema, catalog and table
 * name, and primary keys are gathered from the tables. Columns and primary keys are created under
 * a parent table and are not roots. createWatcher ignores its arguments and returns a
 * NoChangeModelWatcher bound to this model.
 */
package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalModelType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelCrossReference;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelPrimaryKey;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModel;
import com.ibm.cognos.aurora.qls.model.physical.NoChangeModelWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of IRelModel.
 *  
 */
public final class RelModel extends AbstractPhysicalModel implements IRelModel
{
	public EPhysicalModelType getType()
	{
		return EPhysicalModelType.RELATIONAL;
	}

	/**
	 * The parent is used only for columns and primary keys, and must then be a RelTable or null;
	 * any other type throws ClassCastException. For tables and cross references the parent is
	 * ignored. Any other type throws IllegalArgumentException naming the type.
	 */
	public IPhysicalMetadata createMetadata(EPhysicalMetadataType type, IPhysicalMetadata parent)
	{
		switch (type)
		{
			case REL_COLUMN:
				return new RelColumn(this, (RelTable) parent);
			case REL_CROSS_REFERENCE:
				return new RelCrossReference(this);
			case REL_PRIMARY_KEY:
				return new RelPrimaryKey(this, (RelTable) parent);
			case REL_TABLE:
				return new RelTable(this);
			default:
				throw new IllegalArgumentException("Unsupported metadata type: " + String.valueOf(type));
		}
	}

	public List<IRelTable> getTables()
	{
		return getRoots(EPhysicalMetadataType.REL_TABLE, IRelTable.class);
	}

	/**
	 * A null argument matches any value for that part. For example, findTables("SALES", null,
	 * null) returns every table in schema SALES across all catalogs, in the order returned by
	 * getTables().
	 */
	public List<IRelTable> findTables(String schemaName, String catalogName, String tableName)
	{
		List<IRelTable> results = new ArrayList<IRelTable>();
		for (IRelTable table : getTables())
		{
			if (null == schemaName || schemaName.equals(table.getSchemaName()))
			{
				if (null == catalogName || catalogName.equals(table.getCatalogName()))
				{
					if (null == tableName || tableName.equals(table.getTableName()))
					{
						results.add(table);
					}
				}
			}
		}
		return results;
	}
	
	/**
	 * Uses the same null-as-wildcard matching as findTables, but returns only the first match, or
	 * null when nothing matches.
	 */
	public IRelTable findTable(String schemaName, String catalogName, String tableName)
	{
		for (IRelTable table : getTables())
		{
			if (null == schemaName || schemaName.equals(table.getSchemaName()))
			{
				if (null == catalogName || catalogName.equals(table.getCatalogName()))
				{
					if (null == tableName || tableName.equals(table.getTableName()))
					{
						return table;
					}
				}
			}
		}
		return null;
	}

	public void addTable(IRelTable table)
	{
		addRoot(table);
	}

	/**
	 * Builds a new list on each call by joining each table's primary keys in table order.
	 */
	public List<IRelPrimaryKey> getPrimaryKeys()
	{
		List<IRelPrimaryKey> primaryKeys = new ArrayList<IRelPrimaryKey>();
		for (IRelTable table : getTables())
		{
			primaryKeys.addAll(table.getPrimaryKeys());
		}
		return primaryKeys;
	}
	
	public List<IRelCrossReference> getCrossReferences()
	{
		return getRoots(EPhysicalMetadataType.REL_CROSS_REFERENCE, IRelCrossReference.class);
	}

	public void addCrossReference(IRelCrossReference xref)
	{
		addRoot(xref);
	}
	
	public IPhysicalModelWatcher createWatcher(
		IQueryLogicalStorage qls, 
		boolean isAsynchronous, 
		long updateInterval)
	{
		return new NoChangeModelWatcher(this);
	}
}

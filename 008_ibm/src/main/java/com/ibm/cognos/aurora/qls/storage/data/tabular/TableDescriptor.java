/*
 * Mutable description of a table. Its name and storage identifier are fixed at construction,
 * columns are appended in order, and the unique and primary-key column name arrays can be set
 * afterward. Column identifiers come from IdentifierMaker.fromParts applied to the column name.
 * AbstractLocalTabularStorage builds these descriptors in describeTable for new tables and in its
 * decode step when reloading.
 */
package com.ibm.cognos.aurora.qls.storage.data.tabular;

import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnConstraint;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnType;
import com.ibm.cognos.aurora.api.storage.data.tabular.IColumnDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITableDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.SequenceParameters;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.norbevia.aurora.qls.util.IdentifierMaker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TableDescriptor implements ITableDescriptor
	{
	private final String mName;

	private final String mIdentifier;	

	/**
	 * Insertion order is the column order, and getColumns hands out this list itself, so callers
	 * can change it directly.
	 */
	private final List<IColumnDescriptor> mColumns;

	/**
	 * Null until setUniqueColumns is called; the same holds for the primary-key array below.
	 */
	private String [] mUniqueColumns;

	private String [] mPrimaryKeyColumns;


	public TableDescriptor (final String name, final String identifier)
	{
	mColumns = new ArrayList<IColumnDescriptor>();
	mName = name;
	mIdentifier = identifier;

	}

	@Override
	public String getName ()
	{
	return mName;
	}

	@Override
	public String getIdentifier ()
	{
	return mIdentifier;
	}

	@Override
	public List<IColumnDescriptor> getColumns ()
	{
	return mColumns;
	}

	/**
	 * Scans linearly and returns the first column whose name matches exactly, case-sensitively, or
	 * null when none does.
	 */
	@Override
	public IColumnDescriptor getColumn (final String name)
	{
	for (final IColumnDescriptor col : mColumns)
		if (col.getName().equals (name))
			return col;

	return null;
	}

	/**
	 * Rejects a name already in use with a QLSRuntimeException. The new column gets null
	 * constraints and default value, and neither auto-increment nor identity.
	 */
	public IColumnDescriptor addColumn (final String name, final ColumnType type)
	{
	if (null != getColumn (name))
		throw new QLSRuntimeException (QLSMessageKeys.MOD_ColumnNameAlreadyUsed,name);

	final String identifier = IdentifierMaker.fromParts (name);
	final IColumnDescriptor colDesc = new ColumnDescriptor (name, identifier, type, null, null, false, false, null);
	mColumns.add (colDesc);
	return colDesc;
	}

	/**
	 * Unlike the two-argument form, this one does not check for an existing column of the same
	 * name, so duplicates can be added; getColumn then finds only the first.
	 */
	public IColumnDescriptor addColumn (final String name, final ColumnType type, EnumSet<ColumnConstraint> constraints, Object defaultValue, boolean isAutoIncrement, 
													boolean isGenerateAsIdentity, SequenceParameters identityParameters)
	{
	final String identifier = IdentifierMaker.fromParts (name);
	final IColumnDescriptor colDesc = new ColumnDescriptor (name, identifier, type, constraints, defaultValue,  isAutoIncrement, isGenerateAsIdentity, identityParameters);
	mColumns.add (colDesc);
	return colDesc;
	}

	@Override
	public String [] getUniqueColumns ()
		{
	return mUniqueColumns;
		}

	/**
	 * Stores the caller's array without copying it, so later changes to that array show through
	 * getUniqueColumns.
	 */
	public void setUniqueColumns (final String [] uniqueColumns)
		{
	mUniqueColumns = uniqueColumns;
		}

	@Override
	public String [] getPrimaryKeyColumns ()
		{
	return mPrimaryKeyColumns;
		}

	public void setPrimaryKeyColumns (final String [] primaryKeyColumns)
		{
	mPrimaryKeyColumns = primaryKeyColumns;
		}

	}

/*
 * Lightweight handle on one table of an AbstractLocalTabularStorage. It holds only the owning
 * storage and the table's descriptor, and forwards each operation to the storage. Most calls pass
 * the table name, which the storage uses as its registry key; exists passes the storage identifier
 * instead.
 */
package com.ibm.cognos.aurora.qls.storage.data.tabular;

import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.tabular.IBatchRowInsert;
import com.ibm.cognos.aurora.api.storage.data.tabular.ILocalTabularStorage;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITable;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITableDescriptor;

import java.io.File;

@SuppressWarnings ("unused")
public class Table implements ITable
	{
	private final AbstractLocalTabularStorage mStorage;

	private final ITableDescriptor mDescriptor;

	protected Table (final AbstractLocalTabularStorage storage, final ITableDescriptor descriptor)
	{
	mStorage = storage;
	mDescriptor = descriptor;
	}

	public String getName ()
	{
	return mDescriptor.getName();
	}

	@Override
	public String getIdentifier ()
	{
	return mDescriptor.getIdentifier();
	}

	@Override
	public ITableDescriptor getDescriptor ()
	{
	return mDescriptor;
	}

	@Override
	public ILocalTabularStorage getStorage ()
	{
	return mStorage;
	}

	// Passes the descriptor's identifier, not the name; queryTableExists may answer false when it
	// cannot confirm the table, so false does not prove the table is absent.
	public boolean exists ()
	{
	return mStorage.queryTableExists (mDescriptor.getIdentifier());
	}

	public void clear ()
	{
	mStorage.clearTable (mDescriptor.getName());
	}

	@Override
	public void drop ()
	{
	// Goes through the storage's dropTable by name, so the table also leaves the storage registry
	// and the descriptor is saved.
	mStorage.dropTable (mDescriptor.getName());
	}

	public void importCSV (final File csvPath, final String fieldSeparator, final String recordSeparator, final String encapsulator, final String nullIndicator) throws StorageException
	{
	mStorage.importCSV (mDescriptor.getName(),csvPath,fieldSeparator,recordSeparator,encapsulator,nullIndicator);
	}

	@Override
	public void importCSV (final File csvPath, final long recordCount, final String fieldSeparator, final String recordSeparator, final String encapsulator, final String nullIndicator) throws StorageException
	{
	// The storage method takes recordCount before csvPath, the reverse of this method's parameter
	// order.
	mStorage.importCSV (mDescriptor.getName(),recordCount,csvPath,fieldSeparator,recordSeparator,encapsulator,nullIndicator);
	}

	// Delegates to the storage by table name; the returned batch insert comes from the storage
	// unchanged.
	public IBatchRowInsert prepareBatchInsert ()
	{
	return mStorage.prepareBatchInsert (mDescriptor.getName());
	}
	}

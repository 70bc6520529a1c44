package com.ibm.cognos.aurora.api.storage.data.tabular;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.storage.StorageException;

/**
 * Batch row inserter creates multi-row insert object for the table defined by descriptor to which
 * the instance is tied.
 */
public interface IBatchRowInsert
{
	/**
	 * Start batch insert (allocate resources needed to support inserting).
	 */
	public void				begin()
		throws StorageException;

	/**
	 * Add single row to insert.
	 */ 
	public void 			addRow( IValue[] row)
		 throws StorageException;
	/**
	 * Same as the IValue variant but with plain Java objects as column values; rows may be added
	 * only between begin() and finish().
	 */
	public void 			addRow( Object[] row)
		 throws StorageException;

	/**
	 * Finish batch insert (execute all the insert statements and clean/free resources allocated
	 * when begin() was invoked).
	 */
	public void				finish()
		throws StorageException;
}

package com.norbevia.xqe.metadata;

import java.util.List;

/**
 * A model object representing a physical table obtained from metadata
 */
public interface IPhysicalTable extends IPhysicalMetadata {
	/**
	 * The external name is the one that can be used by the underlying database.  It may or may not be
	 * enclosed by quoted.
	 * 
	 * @return
	 */
	String getExternalName();
	
	/**
	 * The schema within the physical source where this table was found
	 * @return
	 */
	String getSchemaName ();
	
	/**
	 * All of the columns of this table
	 * NB: For dependent tables created for pushdown calculations, filters, or outer-joins 
	 * this will include the columns of the original table as well as any new dependent 
	 * columns created to satisfy the query-specific pushdown calculations or filters.
	 */
	List<IPhysicalColumn> getColumns();

	/** Returns a list of indexes using PhysicalColumns */
	List<IPhysicalIndex> getIndexes();
	
	/** Gets the DataSource object that this table is defined within */
	IPhysicalSource getPhysicalSource();
}

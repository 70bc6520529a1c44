package com.norbevia.xqe.metadata;

/**
 * Physical source named by catalog and schema.
 */
public interface IPhysicalSource extends IPhysicalMetadata {

	/**
	 * @return the name of the database
	 */
	public String getCatalogName();

	/**
	 * @return the name of the schema
	 */
	public String getSchemaName();
}

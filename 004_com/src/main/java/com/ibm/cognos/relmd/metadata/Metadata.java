package com.ibm.cognos.relmd.metadata;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

import java.util.Collection;

/**
 * Root of imported metadata: the databases plus the version string.
 */
public interface Metadata 
	extends ApiSpecification, MetadataElement 
{
	
	/**
	 * The databases this metadata describes.
	 */
	public Collection<Database> databaseCollection();

	/**
	 * Returns the application version
	 * 
	 * @return String containing the version of the application
	 */
	public String applicationVersion(); 

}

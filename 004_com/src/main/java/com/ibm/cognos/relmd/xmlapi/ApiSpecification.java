package com.ibm.cognos.relmd.xmlapi;

/**
 * Interface for objects that represent parts of the Relational Metadata XML API.
 * 
 *
 */
public interface ApiSpecification extends IWriteableAsXml, ApiElement
{
	/**
	 * Namespace URI of API documents; changing it breaks matching with documents already written
	 * under this URI.
	 */
	public static final String RELMD_NSURI			= "http://www.ibm.com/xmlns/prod/norbevia/relmd/1/0";
	public static final String DEFAULT_NSPREFIX_RELMD	= "relmd";	
	/**
	 * Default schema location, relative, used when none is given.
	 */
	public static final String DEFAULT_SCHEMALOCATION	= "../webcontent/relmd";
	public static final String APISCHEMAFILENAME		= "relmdApi.xsd";
}

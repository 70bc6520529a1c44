package com.norbevia.xqe.metadata;

import java.util.List;
import java.util.Map;

/**
 * Datasource description; the string constants name its types and the keys used in
 * getMetadataProperties.
 */
public interface IDatasource extends IMetadata {
	// Types
	public static final String RELATIONAL = "relational";
	public static final String SCHEMA = "schema";
	public static final String CUBE = "cube";
	public static final String CATALOG = "catalog";

	// Properties	    
	public static final String ATTRIBUTEDIMENSIONSASPROPERTIES_STR = "attributeDimensionsAsProperties";
	public static final String ALIASTABLEMAPREF = "aliasTableMapRef";
	public static final String PARAMETERMAPENTRY = "parameterMapEntry";

    /**
     * @return the list of cubes
     */
    public List<ICube> getCubes();
    
    /**
     * @return return the first Cube encountered in the list of Cubes.  Will return 
     * null if no Cubes exist.
     */
    public ICube getCube();
    
    /**
     * Catalog, interface and schema as given by the datasource definition.
     */
    public ICatalog getCatalog();
    
    public String getInterface();

    /**
     * @return the CM datasource name
     */
    public String getCMDataSource();
    
    /**
     * @param newName sets the CM datasource name
     */
    public void setCMDataSource(String newName);

    // query type						                          
    public String getQueryType();

    public String getSchema();

    public IAlias getAlias();

    /**
     * Keys such as ATTRIBUTEDIMENSIONSASPROPERTIES_STR, ALIASTABLEMAPREF and PARAMETERMAPENTRY are
     * looked up in this map.
     */
    public Map<String, Object> getMetadataProperties(); 
    
    public boolean isMultidimensional(); 
    
    public boolean isRelational();
    
    /**
     * Marks a datasource that stands in place and is not tied to a real source.
     */
    public boolean isDummy();
}

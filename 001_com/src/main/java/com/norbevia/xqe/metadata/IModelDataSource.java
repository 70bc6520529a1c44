/*
 * Describes a model data source: the cubes or single cube and the catalog it serves, its schema,
 * interface, query type, alias, variables and metadata properties. It also carries flags for
 * multidimensional, relational, ROLAP, dummy and content-manager sources. setCMDataSource is its
 * only setter and pairs with getCMDataSourceName.
 */
package com.norbevia.xqe.metadata;

import java.util.List;
import java.util.Map;

/**
 * An MDS in the MDDS model. Typical examples of an MDS are configured
 * data accessors and views.
 */
public interface IModelDataSource extends IMetadata {
	/**
	 * Fixed strings that callers and implementations both use.
	 */
	public static final String RELATIONAL = "relational";
	public static final String SCHEMA = "schema";
	public static final String CUBE = "cube";
	public static final String CATALOG = "catalog";
	public static final String ATTRIBUTEDIMENSIONSASPROPERTIES_STR =  "attributeDimensionsAsProperties";
	public static final String ALIASTABLEMAPREF="aliasTableMapRef";
	public static final String PARAMETERMAPENTRY="parameterMapEntry";

	public List<ICube> getCubes();
	public ICube getCube();
	public ICatalog getCatalog();
	public String getInterface();
	public String getCMDataSourceName();
	public void setCMDataSource(String contentManagerDataSource);
	public String getQueryType();
	public String getSchema();
	public IAlias getAlias();
	public Map<String, Object> getMetadataProperties();

	public boolean isMultidimensional();
	public boolean isRelational();
	public boolean isDummy();
	public boolean isROLAP();
	public List<IVariable> getVariables();
	public boolean isContentManager();
}

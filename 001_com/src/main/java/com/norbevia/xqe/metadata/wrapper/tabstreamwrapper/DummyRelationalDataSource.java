/*
 * Stands in as a relational data source for a cube that has no real one. Its name joins the given
 * data source name, "_dummy_" and the cube name, and it answers type questions with fixed
 * relational values. Its property map starts with queryType and isDummy and can be extended
 * through setProperty. Lookups for schema, alias, cube, cubes, catalog, query type and variables
 * return null.
 */
package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dummy data source used as a placeholder. This is used when there is no real 
 * datasource to use on a cube. Example: a view cube that has no native relational 
 * references to Framework Manager.
 */
public class DummyRelationalDataSource extends Metadata implements IModelDataSource
{
	/**
	 * Infix of the composed name; e.g. data source "sales" and cube "cubeA" give
	 * "sales_dummy_cubeA".
	 */
	public static final String DUMMY = "_dummy_";

	/**
	 * Backing map for getMetadataProperties; setProperty adds or replaces entries in it.
	 */
	protected HashMap<String, Object> mDummyProperties = new HashMap<String, Object>();	
	protected String mCMdataSource = null;

	public DummyRelationalDataSource(String cubeName, String cmDataSourceName)
	{
		super();
		setName(cmDataSourceName + DUMMY + cubeName);
		// Holds the composed name, not the data source name passed in, so getCMDataSourceName
		// returns the dummy name.
		mCMdataSource = getName();
		mDummyProperties.put("queryType", "relational");
		mDummyProperties.put("isDummy", Boolean.TRUE);
	}
	
	public void setProperty(String propertyName, Object value) {
		mDummyProperties.put(propertyName, value);
	}

	public String getType()	{
		return "OR";
	}

	public boolean isMultidimensional()	{
		return false;
	}

	public boolean isRelational() {
		return true;
	}
	
	public boolean isDummy(){
		return true;
	}

	public String getInterface() {
		// Delegates to getType, so both return "OR".
		return getType();
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.DATASOURCE;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public String getSchema() {
		return null;
	}

	@Override
	public IAlias getAlias() {
		return null;
	}

	@Override
	public ICube getCube() {
		return null;
	}

	@Override
	public List<ICube> getCubes() {
		return null;
	}

	@Override
	public String getCMDataSourceName() {
		return mCMdataSource;
	}

	@Override
	public ICatalog getCatalog() {
		return null;
	}

	@Override
	public Map<String, Object> getMetadataProperties() {
		// Return unmodifiable map 
		return Collections.unmodifiableMap(mDummyProperties);
	}

	@Override
	public String getQueryType() {
		return null;
	}

	@Override
	public void setCMDataSource(String dataSourceVal) {
	}


	@Override
	public boolean isROLAP() {
		return false;
	}

	@Override
	public List<IVariable> getVariables() {
		return null;
	}

	@Override
	public boolean isContentManager() {
		return true;
	}
}

/*
 * Models a data source whose settings live in string properties: query type, interface, schema,
 * cube, catalog and alias reference. From these it builds linked `Cube` and `Catalog` objects on
 * demand. `getCube` creates one cube from the "cube" property and ties it to this source, its
 * catalog and its connection; `getCubes` falls back to that cube when none were added. The catalog
 * is created once, inside `initialiseProperties`, which `getCatalog` triggers. `getAlias` binds
 * the alias reference through the connection each time it is called.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SimpleModelDataSource extends Metadata implements IModelDataSource
{
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(SimpleModelDataSource.class);

	private static final String MULTIDIMENSIONAL = "multidimensional";
	private static final String RELATIONAL = "relational";
	private static final String QUERY_TYPE_STR = "queryType";
	private static final String COLON = ":";
	
	static final long serialVersionUID = 7647274105530911872L;

	/**
	 * Filled by `addCube(Cube)` or, when still empty, by the fallback in `getCubes`.
	 */
	protected List<ICube> cubes = new ArrayList<ICube>();
	/**
	 * Created lazily from the "cube" property.
	 */
	protected ICube cube =  null;
	ICatalog catalog;
	
	public SimpleModelDataSource(String objectName){
		super (objectName);
	}
	
	public SimpleModelDataSource() {
		super();
	}

	public synchronized List<ICube> getCubes()
	{
		// If none set explicitly, use "Cube" property as proxy
		if ((cubes.size() == 0) && (getCube() != null))
			cubes.add(getCube());
		return cubes;
	}

	/**
	 * Not synchronized, unlike `getCubes`. A missing or empty "cube" property gives null, and the
	 * property is reread on each later call.
	 */
	public ICube getCube(){
		
		if (cube == null)
		{
			String cubeName = (String)getProperty("cube");
			if ((cubeName != null) && (cubeName.length() > 0))
			{
				Cube theCube = new Cube(cubeName);
				theCube.setDataSource(this); 
				// Going through `getCatalog()` ensures `initialiseProperties` has built the
				// catalog first.
				theCube.setCatalog(this.getCatalog());
				theCube.setConnection(getConnection());
				cube = theCube;
			}
		}
		return cube;
		
	}

	public synchronized void addCube(Cube theCube)
	{
		cubes.add(theCube);
		theCube.setDataSource(this);
		theCube.setConnection(getConnection());
	}


	/**
	 * The new cube is wired to this source but not put in `cubes`, so `getCubes` does not list it
	 * unless it is passed to `addCube(Cube)`.
	 */
	public synchronized Cube addCube(String name)
	{
		Cube theCube = new Cube(name);
		theCube.setDataSource(this);
		theCube.setCatalog(this.getCatalog());
		theCube.setConnection(getConnection());
		return theCube;
	}


	public String getQueryType(){
		return (String)getProperty(QUERY_TYPE_STR);
	}

	public boolean isMultidimensional(){
		// The "queryType" property must be set, and the match is case-sensitive; the same holds
		// for `isRelational`.
		return (this.getQueryType().equals(MULTIDIMENSIONAL));
	}

	public boolean isRelational(){
		return (this.getQueryType().equals(RELATIONAL));
	}

	public boolean isDummy()
	{
		return false;
	}

	public String getInterface()
	{
		return (String)getProperty("interface");
	}

	@Override
	public String getCMDataSourceName(){
		return (String)getProperty("cmDataSource");
	}

	public String getSchema()
	{
		return (String) getProperty("schema");
	}

	protected synchronized void initialiseProperties()
	{
		if (!this.isInitialised())
		{
			super.initialiseProperties();
			// Set straight after the superclass call so the catalog below is built only once per
			// instance.
			initialised = true;
			
			String catalogName = (String)getProperty("catalog");
			// The catalog's name and unique name both come from the "catalog" property, which may
			// be null.
			Catalog theCatalog = new Catalog();
			theCatalog.setName(catalogName);
			theCatalog.setUniqueName(catalogName);
			this.catalog = theCatalog;
		}
	}

	public ICatalog getCatalog()
	{
		this.initialiseProperties();
		return catalog;
	}

	public IAlias getAlias()
	{
		// With no alias reference, null is returned. Otherwise the bound object is cast to
		// `IAlias`, and `getChildMetadataObjects()` is called on it with the result discarded
		// before it is returned.
		String aliasTableMapRef = (String)getProperty("aliasTableMapRef");
		if (aliasTableMapRef == null)
			return null;
		
		IAlias metadata = (IAlias)(getConnection().bindMetadataReference(aliasTableMapRef));
		metadata.getChildMetadataObjects();
		return metadata;
	}

	@Override
	public Map<String, Object> getMetadataProperties()
	{
		// Callers get a read-only wrapper and cannot change properties through it.
		return Collections.unmodifiableMap(getDynamicProperties());
	}

	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.DATASOURCE;
	}
	
	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public String toString(){
		StringBuilder toString = new StringBuilder();
		// With name "DS1" and interface "OD" this yields "dataSource:DS1;interface:OD;cube:DS1;",
		// because the cube segment also prints `getName()`.
		toString.append("dataSource").append(COLON)
		.append(getName()).append(";")
		.append("interface").append(COLON).append(getInterface()).append(";")
		.append("cube").append(COLON).append(getName()).append(";");
		return toString.toString();
	}

	/**
	 * The argument is not kept; `getCMDataSourceName` still reads the "cmDataSource" property.
	 */
	public void setCMDataSource(String dataSourceVal){
	}

	public boolean isROLAP(){
		// Comparing from the constant makes a null interface return false.
		return "RO".equals(this.getInterface());
	}

	@Override
	public List<IVariable> getVariables() {
		return null;
	}

	public boolean isContentManager() {		
		return true;
	}
}

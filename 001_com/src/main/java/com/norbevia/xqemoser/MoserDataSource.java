/*
 * Describes a relational data source: a connection name, an interface type, a catalog, a schema,
 * an immutable property map and a registry of physical tables sorted by name.
 * matchCMNameCatalogSchema checks a requested data source, catalog and schema in that order and
 * stops at the first mismatch. Before comparing, a stored catalog name or schema that is a macro
 * is expanded through the planning environment. A stored error, once set, makes
 * getMetadataProperties throw instead of returning the map.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MoserDataSource extends MoserBaseMetadata implements IModelDataSource {


	/**
	 * Compared with equals in matchCMNameCatalogSchema, so it must be set before that method is
	 * called.
	 */
	protected String cmDataSource;
	protected String databaseType; 
	protected MoserCatalog catalog;
	protected String schema;
	protected Map<String, Object> metadataProperties;
	/**
	 * Keyed by table name, so getTables lists tables in ascending name order. Adding a second
	 * table under an existing name replaces the first.
	 */
	protected TreeMap<String, MoserPhysicalTable> physicalTables = new TreeMap<>();
	protected boolean isCM = true;
	protected String parquetFilePath;
	/**
	 * When non-null, throwIfError rethrows this same instance on every call.
	 */
	protected XQERuntimeException error = null;
	

	public MoserDataSource(long id, String name){
		super(id, name, -1);
		// Sets the metadata kind reported for this object; the base constructor receives -1 as its
		// third argument.
		this.objectType = MetadataType.DATASOURCE;
	}



	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return null;
	}

	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	@Override
	public IMetadata getParentObject() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public String getV5UniqueName() {
		return null;
	}

	@Override
	public String getID() {
		return null;
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return null;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public int compareTo(Object obj) {
		return doCompareTo(obj);
	}

	@Override
	public List<ICube> getCubes() {
		return null;
	}

	@Override
	public ICube getCube() {
		return null;
	}

	@Override
	public ICatalog getCatalog() {
		return catalog;
	}
	
	public void setCatalog(MoserCatalog newCatalog) {
		catalog = newCatalog;
	}

	@Override
	public String getInterface() {
		// With no type set this falls back to "JDBC"; calling setInterface(null) restores that
		// default.
		if ( databaseType != null )
			return databaseType;
		else
			return "JDBC";
	}
	
	public void setInterface(String dbType) {
		databaseType = dbType;
	}
	
	@Override 
	public String getCMDataSourceName()
	{
		return cmDataSource;
	}
	
	@Override
	public void setCMDataSource(String dataSourceName)
	{
		cmDataSource = dataSourceName;
	}

	@Override
	public String getQueryType() {
		return null;
	}

	@Override
	public String getSchema() {
		return schema;
	}
	
	public void setSchema(String newSchema)
	{
		schema = newSchema;
	}

	@Override
	public IAlias getAlias() {
		return null;
	}

	@Override
	public Map<String, Object> getMetadataProperties() {
		// A stored error takes priority over the property map.
		throwIfError();
		return metadataProperties;
	}

	/**
	 * Null or empty input is ignored and leaves the previous map in place, which may still be
	 * null. Other input is copied and wrapped as unmodifiable, so later changes to the caller's
	 * map do not show here and callers cannot change the result.
	 */
	public void setMetadataProperties(Map<String, Object> properties) {
		if(properties != null && !properties.isEmpty()){
			Map<String, Object> pCopy = new HashMap<String, Object>(properties);
			this.metadataProperties = Collections.unmodifiableMap(pCopy);
		}
	}

	@Override
	public boolean isMultidimensional() {
		return false;
	}

	@Override
	public boolean isRelational() {
		return true;
	}

	@Override
	public boolean isDummy() {
		return false;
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
		return this.isCM;
	}  

	protected void setIsContentManager(boolean value) {
		this.isCM = value;
	}
	
	public void addTable(String name, MoserPhysicalTable table)
	{
		physicalTables.put(name, table);
	}
	
	/**
	 * Example: with data source "A", no catalog and schema "S", the call ("A", null, "S", env)
	 * matches. The call ("B", ...) fails at the first check without looking at catalog or schema.
	 */
	public boolean matchCMNameCatalogSchema(String ds, String catalog, String s, IPlanningEnvironment planEnv)
	{
		// match data source first
		if(!cmDataSource.equals(ds)) {
			return false;
		}
		
		// match catalog
		boolean result = checkCatalog(catalog, planEnv);
		if (!result) {
			return false;
		}
		
		// match schema
		result = checkSchema(s, planEnv);
		return result;
	}

	private boolean checkSchema(String otherSchema, IPlanningEnvironment planEnv)
	{		
		boolean result;
		
		// Two nulls count as a match; exactly one null is a mismatch.
		if (schema == null || otherSchema == null) {
			result = schema == null && otherSchema == null;
			return result;
		}
		
		String schemaName = schema;
		
		// Expansion happens only when a planning environment is given. Without one, a macro schema
		// is compared as its literal text.
		if (planEnv != null && (MacroExpander.isMacro(schemaName))) {
			MacroExpander expander = new MacroExpander();
			schemaName = expander.expand(null, 
										 planEnv, 
										 schemaName);
		}

		// Case-sensitive: if the schema expands to "SALES", then "sales" does not match.
		result = otherSchema.equals(schemaName);
		
		return result;		
	}

	private boolean checkCatalog(String otherCatalog, IPlanningEnvironment planEnv)
	{		
		boolean result;
		
		if (catalog == null || otherCatalog == null) {
			result = catalog == null && otherCatalog == null;
			return result;
		}
		
		// The catalog is matched by its name, following the same null and macro rules as the
		// schema.
		String catName = catalog.getName();
		
		if (planEnv != null && (MacroExpander.isMacro(catName))) {
			MacroExpander expander = new MacroExpander();
			catName = expander.expand(null, 
										 planEnv, 
										 catName);
		}

		result = otherCatalog.equals(catName);
		
		return result;		
	}
	
	public IMetadata getTableByName(String name)
	{
		// Exact, case-sensitive key lookup; an unknown name returns null.
		return physicalTables.get(name);
	}
	   
	public List<MoserPhysicalTable> getTables()
	{
		// Returns a new list in name order, so changing it does not affect the registry.
		return new ArrayList<MoserPhysicalTable>(physicalTables.values());
	}

	protected void throwIfError()
	{
		if(error != null)
			throw error; 
	}
}

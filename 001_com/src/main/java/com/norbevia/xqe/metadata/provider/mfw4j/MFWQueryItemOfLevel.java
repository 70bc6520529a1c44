/*
 * Represents a query item that belongs to a level. It reaches its level, hierarchy and dimension
 * by walking up from the parent handle, and reads other values through the connection's gateway.
 * The constructor rejects any handle whose parent is not named "level", so every later call can
 * rely on a level parent. The level, unique name, ID and boolean flag are worked out on first
 * request and cached in fields, while the SQL text is fetched again on every call. Boolean
 * detection may query an OLAP metadata provider, which needs an execution environment in the
 * current context.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MFWQueryItemOfLevel extends MFWQueryItem
						implements IProperty
{
	/**
	 * Cached parent level, built on the first getLevel call; getHierarchy and getDimension both
	 * derive from it, so they all see the same level object.
	 */
	protected ILevel level = null;
	/**
	 * Tri-state cache for isBoolean: null means not yet computed, otherwise it holds the stored
	 * answer.
	 */
	protected Boolean isBoolean = null;

	MFWQueryItemOfLevel( MFWMetadataConnection mfwConnection,
								MFWMultiRequestHandle[] mfwHandle )
	{
		super( mfwConnection, mfwHandle );
		MFWMultiRequestHandle parent = getParentHandle();
		// A null parent, or a parent not named "level", makes the object invalid before any other
		// method can run.
		if( parent == null || !"level".equals(parent.getName()) )
			throwInvalidObject();
	}

	public IDimension getDimension()
	{
		return getHierarchy().getDimension();
	}

	public IHierarchy getHierarchy()
	{
		return getLevel().getHierarchy();
	}

	public ILevel getLevel()
	{
		if( level == null )
			level = (ILevel)buildParentMetadataObject( "level" );
		return level;
	}

	public IQuerySubject getQuerySubject()
	{
		// The query subject is the dimension itself when the dimension also implements
		// IQuerySubject; otherwise null comes back, and isDMR then treats it as neither of the two
		// db dimension types.
		IMetadata qs = getHierarchy().getDimension();
		if( qs instanceof IQuerySubject )
			return (IQuerySubject)qs;
		else
			return null;
	}

	public String getSql() {
		MFWMultiRequestGateway gw = getConnection().getGateway();

		return gw.getObjectPropertyValue( getHandle(), 
				MFWModelRes.getInstance().RID_sql );
	}
	
	/*
	 * If the parent object that dominates this property object
	 * does not have a defined unique name then one is created
	 * using the convention: 
	 * 		[hier].[level].[property]
	 */
	public String getUniqueName()
	{
		if( uniqueName == null ) {
			// A unique name from the superclass wins; only when it is null is one generated from
			// the hierarchy, level and item names. Either result is cached in uniqueName, so later
			// renames are not seen.
			String queryItemUniqueName = (super.getUniqueName());
			if (queryItemUniqueName == null) {
				queryItemUniqueName = UniqueNameGenerator.createUniqueName(
						getHierarchy().getName(), getLevel().getName(), getName());				
			}
			
			uniqueName = queryItemUniqueName;
		}
		
		return uniqueName;
	}

	@Override
	protected synchronized Map<String, Object> getDynamicProperties() {
		Map<String, Object> dynamicProperties = super.getDynamicProperties();
		// Only an item whose unique name is exactly [MEMBER_UNIQUE_NAME], on a cube whose
		// datasource interface is "BW", gets the extra XQE_CUSTOM_PROPERTY_NAME entry. The
		// superclass map is first copied into a new HashMap, so the map it returned is never
		// written to.
		if ("[MEMBER_UNIQUE_NAME]".equals(getUniqueName())) {
			if ("BW".equals(getDimension().getCube().getDatasource().getInterface())) {
				Map<String, Object> extendedDynamicProperties = new HashMap<String, Object>();
				extendedDynamicProperties.putAll(dynamicProperties);
				extendedDynamicProperties.put("XQE_CUSTOM_PROPERTY_NAME", "SAP_BUSINESS_KEY");
				dynamicProperties = extendedDynamicProperties;
			}
		}
		
		return dynamicProperties;
	}
	
	public String getID()
	{
		if( id == null ) {
			id = (buildID());      
		}
		
		return id;
	}

	public boolean isDMR()
	{
		IMetadata querySubject = getQuerySubject();
		// Items under a db dimension or db measure dimension query subject are never DMR; for
		// every other item the dimension decides.
		if( querySubject instanceof MFWdbDimension ||
			querySubject instanceof MFWdbMeasureDimension )
			return false;
		else
			return getDimension().isDMR();
	}
	
	public boolean isBoolean() 
	{
		if (isBoolean == null) {
			boolean isBooleanType = false;
			// Only integer-typed items are candidates; any other type stays false without
			// contacting a provider.
			if (getDataType().isInteger()) {
				// Each link of dimension, cube and datasource is null-checked before the interface
				// code is compared against the two accepted values, so missing metadata yields
				// false instead of an exception.
				boolean essbase = 
					   getDimension() != null &&
					   getDimension().getCube() != null &&
					   getDimension().getCube().getDatasource() != null &&
					   ("EB".equals(getDimension().getCube().getDatasource().getInterface()) ||
					    "DO".equals(getDimension().getCube().getDatasource().getInterface()));
				
				if (essbase) {
					ICube cube = getDimension().getCube();
					IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(cube.getDatasource().getInterface());
			        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
			        // The arguments combine the environment's data source for this cube with the
			        // connection's expression locale. A null environment from
			        // ExecutionEnvironmentContext would throw a NullPointerException here.
			        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
			                executionEnvironment.getDataSource(cube), executionEnvironment, cube.getDatasource().getConnection().getExpressionLocale());
			        
			        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
			        // The restrictions narrow the lookup to this one property by cube, dimension,
			        // hierarchy and unique name; the catalog is added only when the cube has one.
			        MetadataRestriction restrictions = new MetadataRestriction();
			        if (getDimension().getCube().getCatalog() != null) {
			        	restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getUniqueName());
			        }
			        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
			        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
			        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getHierarchy().getUniqueName());
			        restrictions.add(RestrictionType.NAME, getUniqueName());
			        
			        List<PropertyRecord> records = metadataProvider.getProperties(restrictions);
			        // The provider is released right after the lookup, before the returned records
			        // are scanned.
			        metadataProvider.release();
			        
			        // Any record whose data type name is "boolean" marks the item as boolean; with
			        // no records, or none matching, the answer stays false.
			        for(PropertyRecord record : records) {
			        	IDataType recordType = record.getDataType();
			        	if ("boolean".equals(recordType.getTypeName())) {
			        		isBooleanType = true;
			        	}
			        }

				}
			}
			
			// Stored whether true or false, so after a successful run the provider query is not
			// repeated for this object.
			isBoolean = isBooleanType;
		}
			
		return isBoolean; 
	}

	public String getV5UniqueNameInExpressionLocale() {
		// The item name is appended to the parent's expression-locale unique name. Under a
		// shortcut that targets a namespace, the parts are parent, dimension, hierarchy, level and
		// name. Under any other shortcut they are parent, hierarchy, level and name. Without a
		// shortcut they are just parent and name.
		IMetadata parentObj = queryParentObject();

		String parentName = ((MFWMetadata) parentObj).getV5UniqueNameInExpressionLocale();

		if (parentObj instanceof MFWShortcut) {
			if (((MFWShortcut) parentObj).getTarget() instanceof INamespace) {
				return UniqueNameGenerator.appendUniqueName(parentName, getDimension().getName(),
						getHierarchy().getName(), getLevel().getName(), getName());
			} else {
				return UniqueNameGenerator.appendUniqueName(parentName, getHierarchy().getName(),
						getLevel().getName(), getName());
			}
		}
		
		return UniqueNameGenerator.appendUniqueName(parentName, getName());
	}
}

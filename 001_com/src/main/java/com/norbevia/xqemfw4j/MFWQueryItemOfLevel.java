/*
 * Represents a query item that sits under a level in the model, built from a metadata handle whose
 * nearest non-folder parent must be a level. Hierarchy, dimension and query subject are all
 * reached by walking up from the level object, which is built from the parent handle on first use.
 * Level, unique name, ID, the boolean flag and the v5 unique name are each computed on first call
 * and then kept in fields, so later calls reuse them. The boolean check is the only path here that
 * calls out to a data provider: for integer items in a cube whose data source interface is "EB" or
 * "DO", it asks the OLAP metadata provider for this property's records and looks for a "boolean"
 * type.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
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
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Map;

class MFWQueryItemOfLevel extends MFWQueryItem implements IProperty, IQueryItemOfLevel
{
	/**
	 * Cached parent level; stays null until getLevel first builds it, and the hierarchy, dimension
	 * and query subject lookups all go through it.
	 */
	protected ILevel level = null;
	/**
	 * Cached v5 unique name, filled on the first getV5UniqueName call.
	 */
	protected String v5UniqueName = null;


	
	/**
	 * Constructor
	 * @param mfwConnection : the connection from which this object comes from
	 * @param mfwHandle : the handle that describes this object
	 */
	MFWQueryItemOfLevel(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection, mfwHandle);

		// Item folders are skipped, so an item nested in folders under a level is still accepted;
		// any other parent type, or no parent at all, goes to throwInvalidObject.
		MFWMultiRequestHandle parent = this.getParentHandleSkipItemFolders();
		if (parent == null || parent.getNameRID() != MFWModelRes.getInstance().RID_level )
		{
			throwInvalidObject();
		}
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IQueryItemOfLevel#getDimension()
	 */
	public IDimension getDimension() 
	{
		// Resolved through getHierarchy and thus getLevel, so the dimension always comes from the
		// level this item hangs under.
		return getHierarchy().getDimension();
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IQueryItemOfLevel#getHierarchy()
	 */
	public IHierarchy getHierarchy()
	{
		return getLevel().getHierarchy();
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IProperty#getLevel()
	 */
	public ILevel getLevel()
	{
		if ( level == null )
		{
			// The cast assumes the parent found for RID_level is an ILevel, which the
			// constructor's parent check supports.
			level = (ILevel)buildParentMetadataObject(MFWModelRes.getInstance().RID_level);
		}
		return level;
	}


	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IProperty#getQuerySubject()
	 */
	public IQuerySubject getQuerySubject()
	{
		IMetadata qs = getHierarchy().getDimension();
		// Returns null when the dimension is not also a query subject; isDMR relies on that null
		// failing its instanceof tests.
		if (qs instanceof IQuerySubject) return (IQuerySubject)qs;
		else return null;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IProperty#getSql()
	 */
	public String getSql()
	{
		MFWMultiRequestGateway gw = getConnection().getGateway();
		// Not cached: each call asks the gateway again for the SQL property of this handle.
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
	}
	

	@Override
	public String getUniqueName()
	{
		if ( this.uniqueName == null)
		{
			// The unique name from the superclass wins; only when it is null is one built from the
			// hierarchy, level and item names, and either result is then cached.
			String queryItemUniqueName = super.getUniqueName();
			if ( queryItemUniqueName == null)
			{
				queryItemUniqueName = UniqueNameGenerator.createEscapedUniqueName(getHierarchy().getName(), getLevel().getName(), this.getName());
			}
			uniqueName = queryItemUniqueName;
		}
		return uniqueName;
	}

	@Override
	protected Map<String, Object> queryDynamicProperties() {
		Map<String, Object> dynamicProperties = super.queryDynamicProperties();
		
		// The custom property is added only when the unique name is exactly "[MEMBER_UNIQUE_NAME]"
		// and the cube's data source interface is SAP BW; note that getUniqueName may build and
		// cache the fallback name here.
		if ( "[MEMBER_UNIQUE_NAME]".equals(getUniqueName()) && DataSourceTypeEnum.isSAPBW(getDimension().getCube().getModelDataSource().getInterface()))
		{
			dynamicProperties.put("XQE_CUSTOM_PROPERTY_NAME", "SAP_BUSINESS_KEY");
		}
		return dynamicProperties;
	}
	
	public String getID()
	{
		// The ID is built once by buildID and reused on later calls.
		if ( this.id == null ) {
			id =  buildID();
		}
		
		return id;
	}

	public boolean isDMR()
	{
		boolean isDMR = false;
		IMetadata querySubject = getQuerySubject();
		// Database dimensions and database measure dimensions always count as non-DMR; any other
		// subject, including the null from getQuerySubject, defers to the dimension's own isDMR.
		if (querySubject instanceof MFWDbDimension || querySubject instanceof MFWDbMeasureDimension)
			isDMR = false;
		else
			isDMR = getDimension().isDMR();
		
		return isDMR;
	}

	
	
	/**
	 * Tri-state cache: null means not yet computed, so the provider round trip in isBoolean
	 * happens at most once per object once it succeeds.
	 */
	protected Boolean isBoolean = null;
	public boolean isBoolean()
	{
		if ( isBoolean == null )
		{
			boolean isBooleanType = false;
			
			// Only integer-typed items are checked; every other type is cached as false without
			// asking any provider.
			if ( getDataType().isInteger() ) {
				
				// The null checks guard each step of the dimension, cube and data source chain
				// before the interface code is compared with "EB" or "DO".
				boolean essbase = getDimension() != null && getDimension().getCube() != null && getDimension().getCube().getModelDataSource() != null && ("EB".equals(getDimension().getCube().getModelDataSource().getInterface()) || "DO".equals(getDimension().getCube().getModelDataSource().getInterface()));
				
				if( essbase ) {
					
					ICube cube = getDimension().getCube();
					
					// Find the mdProvider and make a request for the property.
					IModelDataSource modelDS = cube.getModelDataSource();
					// The cast assumes the current context always holds an ExecutionEnvironment;
					// it supplies the data source and the provider arguments.
					ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
					
					IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
			        
					IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
			        
			        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
			        		ds, 
			        		executionEnvironment, 
			        		modelDS.getConnection().getExpressionLocale());
			        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

				    // Restrictions narrow the request to this property: the catalog is added only
				    // when the model data source has one, then cube, dimension, hierarchy and this
				    // item's unique name.
				    MetadataRestriction restrictions = new MetadataRestriction();
					if (modelDS.getCatalog() != null) restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
					restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
					restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
					restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getHierarchy().getUniqueName());
					restrictions.add(RestrictionType.NAME, getUniqueName());
					List<PropertyRecord> records = metadataProvider.getProperties(restrictions);
					// The provider is released as soon as the records are returned; the loop below
					// only reads the list it already returned.
					metadataProvider.release();
					
					// Every record is scanned with no early exit; any record whose type name is
					// "boolean" makes the result true.
					for (PropertyRecord record : records)
					{
						IDataType recordType = record.getDataType();
						if ("boolean".equals(recordType.getTypeName()))
							isBooleanType = true;
					} 				
				}
			}
			
			// False is cached too, so a non-boolean item never queries the provider again.
			this.isBoolean = isBooleanType;
		}

		return this.isBoolean;
	}
	
	
	@Override
	public String getV5UniqueName() 
	{
		
		if (v5UniqueName == null)
		{

			// The parent's v5 name is the prefix; the cast assumes the non-folder parent is an
			// MFWMetadata.
			IMetadata parentObj = getParentObjectSkipFolders();
			String parentName = ((MFWMetadata)parentObj).getV5UniqueName();
			String queryItemUniqueName = null;
			// With a shortcut parent the path is longer: a shortcut to a namespace appends
			// dimension, hierarchy, level and item names, while any other shortcut appends
			// hierarchy, level and item names; a plain parent appends only the item name.
			if (parentObj instanceof MFWShortcut)
			{
				if(((MFWShortcut)parentObj).getTarget() instanceof INamespace)
				{
					queryItemUniqueName = UniqueNameGenerator.appendUniqueName(parentName, getDimension().getName(),getHierarchy().getName(),getLevel().getName(),getName());
				}
				else
				{
					queryItemUniqueName = UniqueNameGenerator.appendUniqueName(parentName, getHierarchy().getName(),getLevel().getName(),getName());	
				}
			}
			else
			{
				queryItemUniqueName = UniqueNameGenerator.appendUniqueName(parentName,getName());
			}

			v5UniqueName = queryItemUniqueName;
		}
		
		return v5UniqueName;
	}

}

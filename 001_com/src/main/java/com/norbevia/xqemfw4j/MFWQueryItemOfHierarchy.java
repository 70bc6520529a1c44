/*
 * Query item that must sit under a hierarchy, possibly inside query item folders, and takes its
 * dimension from that hierarchy. It adds an SAP BW custom-property marker to the dynamic
 * properties of the member unique name item. For sources with interface EB or DO, it asks the OLAP
 * metadata provider whether an integer item is really boolean. It builds its V5 unique name from
 * the parent's name, inserting the dimension name when the parent is a shortcut to a namespace.
 * Hierarchy, boolean flag and V5 unique name are cached per instance.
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
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItemOfHierarchy;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Map;

class MFWQueryItemOfHierarchy extends MFWQueryItem implements IProperty, IQueryItemOfHierarchy {
	
	protected IHierarchy hierarchy = null;
	protected Boolean isBoolean = null;
	protected String v5UniqueName = null;
	
	MFWQueryItemOfHierarchy(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
		
		MFWMultiRequestHandle parent = getParentHandleSkipItemFolders();
		// The parent is found with query item folders skipped; a missing parent or one that is not
		// a hierarchy is rejected.
		if (parent == null || parent.getNameRID() != MFWModelRes.getInstance().RID_hierarchy) {
			throwInvalidObject();
		}
	}

	public IDimension getDimension() {
		// This is not cached here; each call goes through the cached hierarchy.
		return this.getHierarchy().getDimension(); 
	}
	
	public IHierarchy getHierarchy() {
		if (hierarchy == null) {
			hierarchy = (IHierarchy)getConnection().mfwObjectToMetadataObject(getParentHandleSkipItemFolders());
		}
		return hierarchy;
	}
	
	protected Map<String, Object> queryDynamicProperties() {
		Map<String, Object> dynamicProperties = super.queryDynamicProperties();

		// Only the item whose unique name is exactly [MEMBER_UNIQUE_NAME] on an SAP BW source gets
		// the extra entry; all others keep the inherited map unchanged.
		if ("[MEMBER_UNIQUE_NAME]".equals(getUniqueName())) {
			if (DataSourceTypeEnum.isSAPBW(getDimension().getCube().getModelDataSource().getInterface())) {
				dynamicProperties.put("XQE_CUSTOM_PROPERTY_NAME", "SAP_BUSINESS_KEY");
			}
		}
		
		return dynamicProperties;
	}
	
	/*
	 * For Essbase sources, the property info is retrieved from the OLAP metadata
	 * provider and its data type is checked for boolean.
	 */
	public boolean isBoolean() {
		// The result is computed once; the Boolean wrapper uses null to mean not yet computed, so
		// a false result is cached too.
		if(isBoolean == null){
			boolean isBooleanType = false;
			// Non-integer types are never boolean, so the provider is queried only for integer
			// items.
			if ( getDataType().isInteger()) {
				// Every link from dimension to interface is null-checked, so a missing cube or
				// data source falls through to false.
				boolean essbase = (getDimension() != null && getDimension().getCube() != null && getDimension().getCube().getModelDataSource() != null
						&& ("EB".equals(getDimension().getCube().getModelDataSource().getInterface()) || "DO".equals(getDimension().getCube().getModelDataSource().getInterface())));
				if (essbase){
					ICube cube = getDimension().getCube();
		    		IModelDataSource modelDS = cube.getModelDataSource();
					ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		    		IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
		    		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
					MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
					IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
					
					// The restrictions narrow the provider lookup to this item: the catalog when
					// the data source has one, then the cube, dimension, hierarchy, and this
					// item's unique name as the property name.
					MetadataRestriction restrictions = new MetadataRestriction();
					
					if (modelDS.getCatalog() != null) {
		    			restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
		    		}
		    		restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
		    		restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
		    		restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getHierarchy().getUniqueName());
		    		restrictions.add(RestrictionType.NAME, getUniqueName());
					List<PropertyRecord> records = metadataProvider.getProperties(restrictions);
					// The provider is released right after fetching, before the records are
					// scanned.
					metadataProvider.release();
					for (PropertyRecord record : records) {
			    		IDataType recordType = record.getDataType();	    		
			    		if (recordType.getTypeName() == "boolean") {
			    			isBooleanType = true;
			    		}				
			    	}
				}
			}
			isBoolean = isBooleanType;
		}
		return isBoolean;
	}
	
	public String getV5UniqueName(){
		if (v5UniqueName == null){
			IMetadata parentObj = getParentObjectSkipFolders();
			String parentName = ((MFWMetadata)parentObj).getV5UniqueName();
			String queryItemV5UniqueName = null;
			// For a shortcut whose target is a namespace, the dimension name is inserted: parent
			// P, dimension D and item N give appendUniqueName(P, D, N) instead of
			// appendUniqueName(P, N).
			if (parentObj instanceof MFWShortcut && ((MFWShortcut)parentObj).getTarget() instanceof INamespace) {
				queryItemV5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, getDimension().getName(), getName());
			}
			else{
				queryItemV5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, getName());
			}
			v5UniqueName = queryItemV5UniqueName;
		}
		
	    return v5UniqueName;
	}
}

/*
 * A query item whose nearest non-folder ancestor must be a hierarchy; its dimension is reached
 * through that hierarchy. It adds one extra dynamic property for a particular unique name and data
 * source interface. It also decides whether an integer-typed item is really boolean by asking the
 * OLAP metadata provider for matching property records, and caches that answer.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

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
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MFWQueryItemOfHierarchy extends MFWQueryItem implements IProperty {
	protected IHierarchy hierarchy = null;
	/**
	 * Tri-state cache: null until isBoolean first runs, then the computed answer.
	 */
	protected Boolean isBoolean = null;

	MFWQueryItemOfHierarchy(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
		MFWMultiRequestHandle parent = getParentHandle();
		// Any other ancestor, or no ancestor at all, leads to throwInvalidObject.
		if ((parent == null) || (!"hierarchy".equals(parent.getName()))) {
			throwInvalidObject();
		}
	}

	@Override
	public IDimension getDimension() {
		return getHierarchy().getDimension();
	}

	@Override
	public IHierarchy getHierarchy() {
		if (this.hierarchy == null) {
			this.hierarchy = ((IHierarchy) getConnection().mfwObjectToMetadataObject(getParentHandle()));
		}
		return this.hierarchy;
	}

	@Override
	protected synchronized Map<String, Object> getDynamicProperties() {
		Map<String, Object> dynamicProperties = super.getDynamicProperties();
		// The map is extended only when the unique name is [MEMBER_UNIQUE_NAME] and the cube's
		// data source interface is "BW"; otherwise the superclass map is returned as is.
		if ("[MEMBER_UNIQUE_NAME]".equals(getUniqueName())
				&& "BW".equals(getDimension().getCube().getDatasource().getInterface())) {
			// The extra entry goes into a new map that holds all the superclass entries, so the
			// superclass map itself is left unchanged.
			Map<String, Object> extendedDynamicProperties = new HashMap<String, Object>();
			extendedDynamicProperties.putAll(dynamicProperties);
			extendedDynamicProperties.put("XQE_CUSTOM_PROPERTY_NAME", "SAP_BUSINESS_KEY");
			dynamicProperties = extendedDynamicProperties;
		}

		return dynamicProperties;
	}

	@Override
	public boolean isBoolean() {
		if (this.isBoolean == null) {
			boolean isBooleanType = false;
			// Items that are not integer-typed are never boolean, and the provider lookup is made
			// only for integer types.
			if (getDataType().isInteger()) {
				boolean essbase = false;
				// Each link from dimension to data source is checked for null, so a missing link
				// gives false instead of a lookup.
				if ((getDimension() != null) && (getDimension().getCube() != null)
						&& (getDimension().getCube().getDatasource() != null)) {
					essbase = ("EB".equals(getDimension().getCube().getDatasource().getInterface()))
							|| ("DO".equals(getDimension().getCube().getDatasource().getInterface()));
				}
				if (essbase) {
					ICube cube = getDimension().getCube();
					IOLAPDataProvider dataProvider = ProviderManager.getInstance()
							.getOLAPProvider(cube.getDatasource().getInterface());
					ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();

					MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
							executionEnvironment.getDataSource(cube), executionEnvironment,
							cube.getDatasource().getConnection().getExpressionLocale());

					IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
					// The restrictions narrow the lookup to this cube, dimension, hierarchy and
					// item unique name, plus the catalog when the cube has one.
					MetadataRestriction restrictions = new MetadataRestriction();

					if (getDimension().getCube().getCatalog() != null) {
						restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getUniqueName());
					}
					restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
					restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
					restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getHierarchy().getUniqueName());
					restrictions.add(RestrictionType.NAME, getUniqueName());

					List<PropertyRecord> records = metadataProvider.getProperties(restrictions);
					// The provider is released as soon as the records are returned, before they
					// are scanned.
					metadataProvider.release();
					for (PropertyRecord record : records) {
						IDataType recordType = record.getDataType();
						// A single record typed "boolean" is enough to make the answer true; with
						// no records the answer stays false.
						if ("boolean".equals(recordType.getTypeName())) {
							isBooleanType = true;
						}
					}
				}
			}
			this.isBoolean = isBooleanType;
		}

		return this.isBoolean;
	}

	@Override
	public String getV5UniqueNameInExpressionLocale() {
		IMetadata parentObj = queryParentObject();
		String parentName = ((MFWMetadata) parentObj).getV5UniqueNameInExpressionLocale();
		if (parentObj instanceof MFWShortcut) {
			MFWShortcut shortcut = (MFWShortcut) parentObj;
			boolean isShortcutOfNamespace = shortcut.getTarget() instanceof INamespace;
			// With a namespace shortcut as parent, the dimension's short name and then this item's
			// name are appended to the parent's name. Any other parent gets only this item's name
			// appended.
			if (isShortcutOfNamespace) {
				String dimShortName = getDimension().getName();
				return UniqueNameGenerator.appendUniqueName(parentName, new String[] { dimShortName, getName() });
			}
		}
		return UniqueNameGenerator.appendUniqueName(parentName, getName());
	}

}

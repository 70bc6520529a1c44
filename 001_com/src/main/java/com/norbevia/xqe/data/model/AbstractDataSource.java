package com.norbevia.xqe.data.model;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.datasource.DataSourceCapabilities;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.apache.commons.configuration2.AbstractConfiguration;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Abstract base class for IDataSource.
 * 
 */
public abstract class AbstractDataSource implements IDataSource, IXQEPersist {

	/** Unique flag distinguishing dummy data sources from real ones */
	public static final String DUMMY_FLAG = "isDummy";
	/** Persist XML name for canonical data source name */
	public static final String STRING_PROPERTY_NAME =
		"name";
	/** Persist XML name for type */
	public static final String STRING_PROPERTY_TYPE =
		"type";
	/** Persist XML name for metadata properties bag */
	public static final String STRING_PROPERTY_METADATA_PROPERTIES = "metadataProperties";

	/**
	 * Shared by every data source subclass; logs under the "Connection" category at INFO level.
	 */
	protected static final XQELogger LOGGER = XQELog.getLogger(
			ServiceEnumeration.XQE, 
			"XQE", 
			"Connection",
			LogLevel.INFO);

	/**
	 * Restored from the "name" attribute and replaced by setCMDataSourceName, so it is not fixed
	 * for the object's life.
	 */
	private String name;
	/**
	 * Null means "not yet resolved"; getType fills it lazily from the connection string, and
	 * restore or setType may overwrite it.
	 */
	protected String type;
	private Map<String,Object> metadataProperties;
	/**
	 * Built on first use by getCapabilities, so a null here means no capabilities have been asked
	 * for or set yet.
	 */
	private IDataSourceCapabilities capabilities = null;
	
	// Constructor is protected so that only subclasses can create things
	// of this class type.
	protected AbstractDataSource(String theName, String theType, Map<String,Object> theMetadataProperties) {
		name = theName;
		type = theType;
		// A caller's map is copied so that later changes by the caller don't leak into this data
		// source; a null map becomes an empty small map.
		if (theMetadataProperties != null) {
			metadataProperties = new HashMap<String,Object>(theMetadataProperties);
		} else {
			metadataProperties = new Flat3Map();
		}
	}
	
	public final boolean isCapabilitySupported(String key) {
		return getCapabilities().isSupported(key);
	}
	
	/**
	 * Create a new IDataSourceCapabilities for this data source from the values
	 * of the specified CapabilitiesKeyParts and the specified initialization 
	 * configurations, and keep it as the capabilities of this data source.
	 * 
	 * @param keyParts the parts of a capabilities key
	 * @param configs the capabilities initialization configurations
	 * 
	 * @return a datasource specific capabilities definitions object for the keys
	 * 		derived from the specified parts. (Never null)
	 *
	 */
	@Override
	public final IDataSourceCapabilities createCapabilities(
			CapabilitiesKeyParts keyParts,
			HashMap<String, AbstractConfiguration> configs) {
		// Replaces any capabilities built earlier, so later lookups and getCapabilitiesKey use the
		// new key.
		capabilities = new DataSourceCapabilities(this, keyParts, configs);
		return capabilities;
	}

	@Override
	public final IDataSourceCapabilities getCapabilities() {
		// Lazy default: with no key parts or configs supplied, capabilities are built from the
		// data source alone.
		if (null == capabilities) {
			capabilities = new DataSourceCapabilities(this);
		}
		return capabilities;
	}

	@Override
	public final void setCapabilities(IDataSourceCapabilities caps) {
		capabilities = caps;
	}
	
	@Override
	public final CapabilitiesKey getCapabilitiesKey() {
		// Unlike getCapabilities, this never builds capabilities, so it stays null until they are
		// created or set.
		if (null == capabilities) {
			return null;
		} else {
			return capabilities.getKey();
		}
	}
	
	/**
	 * Get the metadataProperties for this DataSource as a map
	 */
	@Override
	public final Map<String,Object> getMetadataProperties() {
		return metadataProperties;
	}
	
	/**
	 * Set the metadataProperties for this DataSource as a map
	 */
	@Override
	public final void setMetadataProperties(final Map<String,Object> theMetadataProperties) {
		// Stores the given map itself, not a copy, and accepts null; isRelational and
		// setIsRelational would then throw.
		metadataProperties = theMetadataProperties;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public String getCMDataSourceName() {
		return name;
	}

	@Override
	public void setCMDataSourceName(String theName) {
		this.name = theName;
	}
	
	@Override
	public final String getType() {
		// Resolved only once; a null result stays null, so the next call resolves again.
		if (null == type) {
			type = resolveInterfaceType();
			// DO is treated as a synonym for EB
			if("DO".equals(type))
			{
				type="EB";
			}
			// The usage indicator is bumped only when the type is first resolved, so a type set by
			// setType or restore is not counted.
			if(null != type)
			{
				// Update the usage tracking indicators
				IUsageIndicator ind = UsageTrackingService.getIndicator(
						UsageIndicatorType.ONCE_PER_REPORT_INDICATOR, 
						UsageIndicatorCategory.DATA_SOURCE_TYPE, 
						type);
				ind.increment();
			}
			
		}
		return type;
	}

	public void setType(String newType)
	{
		this.type = newType;
	}
	
	/** Accessor for the "isRelational" metadata property of this data source. This
	 * is syntatic sugar for getting the value of the "queryType" metadata property.
	 * @return true, if and only if the "queryType" metadata property is set and equals
	 * 		the value "relational".
	 */
	@Override
	public final boolean isRelational() {
		// Test if the queryType metadata property is set to "relational"
		return "relational"
			.equals(metadataProperties.get("queryType"));
	}

	/**
	 * Set the query type to relational in the metadata properties. This is the same as calling
	 * {@code this.getMetadataProperties().put("queryType", "relational");}.
	 */
	@Override
	public void setIsRelational() {
		// Mutates the map in place; if the map passed to setMetadataProperties cannot be changed,
		// this throws.
		this.metadataProperties.put("queryType",
				"relational");
	}

	@Override
	public boolean isROLAP() {
		// Reads the field directly, so it can see null where getType would have resolved a type.
		return DataSourceTypeEnum.isROLAP(type);
	}
	
	
	// determine the interface type of this datasource. This method
	// should only be called once, and the result value is stored.
	private String resolveInterfaceType() {
		// Needs a data source connection; getType calls this only when the type is still null.
		String connectionString = getDataSourceConnection().getConnectionString(null);
		return DataSourceTypeEnum.getInterfaceTypeFromConnectionString(connectionString);
	}

	@Override
	public void persist(XQEPersistContext ctx, String tagName) {
		// Called for its side effect before writing; its result is not used.
		asXML();//initialize
			
		// The -1 is passed through as given; nothing is written unless beginElement returns true.
		if (ctx.beginElement(this, tagName, -1)) {
			// store the type attribute
			persistProperties(ctx);
			ctx.endElement();
		}
	}
	
	public void persistProperties(XQEPersistContext ctx) {
		persistAttributeProperties(ctx);
		persistElementProperties(ctx);
	}
	
	public void persistAttributeProperties(XQEPersistContext ctx) {
		// An unresolved type is left out, so a restored copy resolves its type again from the
		// connection.
		if (type != null) {
			ctx.property(STRING_PROPERTY_TYPE, type);
		}
	}
	
	public void persistElementProperties(XQEPersistContext ctx) {
		//noop
	}

	@Override
	public void restore(XQERestoreContext ctx, Element node) {
		restoreAttributes(ctx, node);
		restoreChildren(ctx, node);
	}

	public void restoreAttributes(XQERestoreContext ctx, Element node) {
		// Attributes are read by index in document order; a later duplicate would overwrite an
		// earlier value.
		int size = node.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = node.attribute(i);
			restoreAttributeProperty(ctx, att, node);
		}
	}

	@SuppressWarnings("unused")
	protected void restoreAttributeProperty(XQERestoreContext ctx,
			Attribute att, Element inputNode) {

		String attname = att.getName();
		// Only "name" and "type" are read here; any other attribute is ignored unless a subclass
		// overrides this method.
		if (attname.equals(STRING_PROPERTY_NAME)) {
			Object value = ctx.attributeValue(att);
			name = (String) value;
		} else if (attname.equals(STRING_PROPERTY_TYPE)) {
			Object value = ctx.attributeValue(att);
			type = (String) value;
		}
	}

	/**
	 * The planning environment is fetched before the children, though its result is not used.
	 */
	protected void restoreChildren(XQERestoreContext ctx, Element node) {
		/* do we need a planning environment before we can restore the children? */
		ctx.getPlanningEnvironment();
		
		// fetch the children elements
		List<Element> childList = node.elements();
		// process each of the children
		int nChildren = childList.size();
		for (int i = 0; i < nChildren; i++) {
			// fetch the current child
			Element child = childList.get(i);
			// The base implementation ignores every child; subclasses override
			// restoreElementProperty to read their own elements.
			restoreElementProperty(ctx, child, node);			
		}	
	}

	@SuppressWarnings("unused")
	protected void restoreElementProperty(XQERestoreContext ctx,
			Element node, Element inputNode) {
	}

}

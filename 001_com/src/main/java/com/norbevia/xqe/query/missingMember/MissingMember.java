package com.norbevia.xqe.query.missingMember;

import java.util.HashMap;
import java.util.Map;

//This class holds the properties of the missing members
public class MissingMember {
	public static final String PROP_QUERY_NAME = "queryName";
	public static final String PROP_DATA_ITEM_NAME = "dataItemName";

	/**
	 * Property bag keyed by name; setting a name again replaces its earlier value, and an unset
	 * name reads back as null.
	 */
	protected Map<String, String> mProperties = new HashMap<String, String>();

	public MissingMember() {

	}

	public String getPropertyValue(String aPropName) {

		// The cast is redundant because the map is typed to String values.
		return mProperties.get(aPropName);
	}

	public void setPropertyValue(String aPropName, String aValue) {
		mProperties.put(aPropName, aValue);
	}

	/**
	 * @return Query name used in model description to describe the query
	 */
	public String getQueryName() {
		return getPropertyValue(PROP_QUERY_NAME);
	}

	/**
	 * set Query name used in model description to describe the query
	 */
	public void setQueryName(String aQuertName) {
		setPropertyValue(PROP_QUERY_NAME, aQuertName);
	}

	/**
	 * @return data item which defines the MUN
	 */
	public String getRefDataItem() {
		return getPropertyValue(PROP_DATA_ITEM_NAME);
	}

	/**
	 * set data item which defines the MUN
	 */
	public void setRefDataItem(String aDataItemName) {
		this.setPropertyValue(PROP_DATA_ITEM_NAME, aDataItemName);
	}
}

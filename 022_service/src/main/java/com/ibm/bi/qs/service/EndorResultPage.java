/*
 * Result page for the version 1 JSON layout, with its key names published as constants; the
 * getters return the JSON result and date that the constructor stores in the base-class fields.
 */
package com.ibm.bi.qs.service;

import java.util.Date;

import org.apache.commons.json.OrderedJSONObject;

public class EndorResultPage extends AbstractResultPage {

	private static final long serialVersionUID = -6541661900327508055L;

	public static final String VERSION_KEY = "version";
	public static final String VERSION_VALUE = "1";
	public static final String DATAITEMS_KEY = "dataItems";
	public static final String DATA_KEY = "data";
	public static final String ITEM_CLASS_KEY = "itemClass";
	public static final String ITEMS_KEY = "items";

	/**
	 * Neither argument is checked, so a null result or date comes back unchanged from the getters.
	 */
	public EndorResultPage(OrderedJSONObject result, Date lastModified) {
		finalResult = result;
		this.lastModified = lastModified;
	}

	@Override
	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public OrderedJSONObject getFinalResult() {
		return finalResult;
	}

}

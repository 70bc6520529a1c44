/*
 * Maps connection option names to the keys used on the request side. Each constant holds an option
 * name and a key, and lookup resolves an option name through a static map that is filled once when
 * the enum class loads.
 */
package com.norbevia.jdbc.driver.sfdc;

import java.util.HashMap;
import java.util.Map;

public enum SFDCOptionEnum {

	USER_NAME("USER_NAME", "userName"),
	PASSWORD("PASSWORD", "password"), 
	URL("URL", "url"), 
	USER_CONCURRENT_CALLS_LIMIT("USER_CONCURRENT_CALLS_LIMIT", "userConcurrentCallsLimit"), 
	CONCURRENT_CALLS_LIMIT("CONCURRENT_CALLS_LIMIT", "concurrentCallsLimit"), 
	QUERY_BATCH_SIZE("QUERY_BATCH_SIZE", "queryBatchSize"), 
	MAXIMUM_RETRIES("MAXIMUM_RETRIES", "maximumRetries"), 
	WAIT_BETWEEN_RETRIES("WAIT_BETWEEN_RETRIES","waitBetweenRetries"),
	PROXY_ENABLED("PROXY_ENABLED", "proxyEnabled"), 
	PROXY_HOST("PROXY_HOST", "proxyHost"), 
	PROXY_PORT("PROXY_PORT", "proxyPort"), 
	/**
	 * Both proxy credential constants use the same camel-case text for both names, so lookup finds
	 * them by that text and not by PROXY_USER or PROXY_PWD.
	 */
	PROXY_USER("proxyUserName","proxyUserName"), 
	PROXY_PWD("proxyPassword","proxyPassword"), 
	BATCH_DELETES_ENABLED("BATCH_DELETES_ENABLED", "batchDeletesEnabled"), 
	BATCH_UPDATES_ENABLED("BATCH_UPDATES_ENABLED", "batchUpdatesEnabled"), 
	CONNECTION_TIMEOUT("CONNECTION_TIMEOUT", "connectionTimeOut");

	private String mOptionName = null;
	private String mSForceKey = null;

	public String getOptionName() {
		return mOptionName;
	}

	public String getSForceKey() {
		return mSForceKey;
	}

	private static Map<String, SFDCOptionEnum> mOptionMap = new HashMap<String, SFDCOptionEnum>();

	static {
		for (SFDCOptionEnum optionEnum : SFDCOptionEnum.values()) {
			mOptionMap.put(optionEnum.getOptionName(), optionEnum);
		}
	}

	private SFDCOptionEnum(String optionName, String key) {
		mOptionName = optionName;
		mSForceKey = key;
	}

	/**
	 * The match is exact and case-sensitive, and an unknown name returns null rather than
	 * throwing.
	 */
	public static SFDCOptionEnum lookup(String optionName) {
		return mOptionMap.get(optionName);
	}
}

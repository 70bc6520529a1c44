package com.norbevia.xqe.ma4j.framework;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Data holder class for metadata parameter properties.
 *
 */
public class MAMetadataParameters {

	/**
	 * Constructor
	 */
	public MAMetadataParameters()
	{
		// All collections are created here and never null, so getters can be used without null
		// checks.
		mAttributes = new HashMap<String, String>();
		mPlainProperties = new HashSet<String>();
		mGlobalProperties = new HashSet<String>();
		mCollections = new HashSet<String>();
		mInternalProperties = new HashSet<String>();
		mSpecialProperties =  new HashSet<String>();
		mRestrictedProperties = new HashMap<String, Set<String>>();
	}
	
	/**
	 * Adds an attribute to the attributes map unless its value is null
	 * @param localName
	 * @param text
	 */
	public void addAttributeProperty(String localName, String text)
	{
		// Null values are dropped so an existing entry is never overwritten with null.
		if (text!=null) mAttributes.put(localName, text);
	}
	
	/**
	 * Adds query info to the attributes map
	 * @param queryInfo
	 */
	public void addQueryInfo(MAQueryInfo queryInfo)
	{
		// Only non-null locale and start-at values become attributes, under the keys written here.
		mQueryInfo = queryInfo;
		String text = mQueryInfo.getAuthoringLocale();
		if (text!=null) addAttributeProperty("authoringLocale", text);
		
		text = mQueryInfo.getProductLocale();
		if (text!=null) addAttributeProperty("productLocale", text);
		
		text = mQueryInfo.getRunLocale();
		if (text!=null) addAttributeProperty("runLocale", text);
		
		text = mQueryInfo.getStartAtPath();
		if (text!=null) addAttributeProperty("start_atPath", text);
		
		text = mQueryInfo.getStartAtRef();
		if (text!=null) addAttributeProperty("start_atRef", text);
	}

	/**
	 * Adds plain properties set
	 * @param localName
	 */
	public void addPlainProperty(String localName)
	{
		// The contains check is redundant with Set semantics; adding a duplicate is a no-op either
		// way.
		if (!mPlainProperties.contains(localName))
			mPlainProperties.add(localName);
	}
	
	/**
	 * Adds global properties 
	 * @param localName
	 */
	public void addGlobalProperty(String localName)
	{
		if (!mGlobalProperties.contains(localName))
			mGlobalProperties.add(localName);
	}
	
	/**
	 * Adds internal properties
	 * @param localName
	 */
	public void addInternalProperty(String localName)
	{
		if (!mInternalProperties.contains(localName))
			mInternalProperties.add(localName);
	}
	
	/**
	 * Adds special properties set
	 * @param localName
	 */
	public void addSpecialProperty(String localName)
	{
		if (!mSpecialProperties.contains(localName))
			mSpecialProperties.add(localName);
	}

	/**
	 * Adds collection properties
	 * @param localName
	 */
	public void addCollection(String localName)
	{
		if (!mCollections.contains(localName))
			mCollections.add(localName);
	}

	/**
	 * Adds restricted properties
	 * @param parentTypeLocalName
	 * @param propertyName
	 */
	public void addRestrictedProperty(String parentTypeLocalName, String propertyName)
	{
		Set<String> properties = null;
		
		// The set for a parent type is created on first use, so each parent type maps to one set
		// that collects all its property names.
		if (!mRestrictedProperties.containsKey(parentTypeLocalName))
		{
			properties = new HashSet<String>();
			mRestrictedProperties.put(parentTypeLocalName, properties);
		}
		else properties = mRestrictedProperties.get(parentTypeLocalName);
		
		if (!properties.contains(propertyName))
		{
			properties.add(propertyName);
		}
	}

	/**
	 * Getter for the depth parameter value
	 * @return the depth value
	 */
	public int getDepth() {
		return mDepth;
	}
	
	/**
	 * Setter for the depth parameter value
	 * @param depth the depth value to set
	 */
	public void setDepth(int depth) {
		mDepth = depth;
	}

	/**
	 * Getter for the query info
	 * @return the query info set by addQueryInfo, or null
	 */
	public MAQueryInfo getQueryInfo() {
		return mQueryInfo;
	}

	/**
	 * Getter for the view attributes map
	 * @return view attributes map
	 */	
	public Map<String, String> getAttributes() {
		// The live map is returned; changes made by callers affect this holder.
		return mAttributes;
	}

	/**
	 * Getter for the plain properties
	 * @return plain properties
	 */	
	public Set<String> getPlainProperties() {
		return mPlainProperties;
	}

	/**
	 * Getter for the global properties
	 * @return global properties
	 */
	public Set<String> getGlobalProperties() {
		return mGlobalProperties;
	}

	/**
	 * Getter for collections
	 * @return collection properties
	 */
	public Set<String> getCollections() {
		return mCollections;
	}

	/**
	 * Getter for internal properties
	 * @return internal properties
	 */
	public Set<String> getInternalProperties() {
		return mInternalProperties;
	}

	/**
	 * Getter for special properties
	 * @return special properties
	 */
	public Set<String> getSpecialProperties() {
		return mSpecialProperties;
	}

	/**
	 * Getter for restricted properties
	 * @return restricted properties
	 */
	public Map<String, Set<String>> getRestrictedProperties() {
		return mRestrictedProperties;
	}

	private Map<String, String> mAttributes = null;
	private Set<String> mPlainProperties = null;
	private Set<String> mGlobalProperties = null;
	private Set<String> mCollections = null;
	private Set<String> mInternalProperties = null;
	private Set<String> mSpecialProperties = null;
	private MAQueryInfo mQueryInfo = null;
	private Map<String, Set<String>> mRestrictedProperties = null;
	private int mDepth = 0;
}

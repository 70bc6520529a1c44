/*
 * Represents a metadataSource XML element whose attributes carry a data source name plus an
 * optional connection name, signon name and encrypted credentials XML. It is built either from
 * values, writing only the non-null ones as attributes, or by wrapping an existing dom4j element.
 * The getters read those attributes back, and the has-methods test them for null. Equality and
 * hashing use only the data source name.
 */
package com.ibm.cognos.internal.relmd.vendor.connection;

import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;

import org.dom4j.Element;

/**
 * reference implementation for the data source
 *
 **/
public class DataSourceElem extends RelmdElement implements MetadataSource {
	public static final String ATTRIBUTE_dataSourceName = "dataSourceName";
	public static final String ATTRIBUTE_dataSourceConnectionName = "dataSourceConnectionName";
	public static final String ATTRIBUTE_dataSourceSignonName = "dataSourceSignonName";
	public static final String ATTRIBUTE_encryptedCredentialsXml = "encryptedCredentialsXml";
	public static final String TAGNAME = "metadataSource";
	
	/**
	 * Name-only form; the three optional attributes are left out entirely.
	 */
	public DataSourceElem(final String dataSourceName) {
		this(dataSourceName,
				null,
				null,
				null);
	}
	
	public DataSourceElem(final String dataSourceName,
		    final String dataSourceConnectionName,
		    final String dataSourceSignonName,
		    final String encryptedCredentialsXml) {
		super(TAGNAME);
		
		// Null arguments are skipped rather than written, so an omitted value is absent from the
		// element instead of present with empty text.
		if (null != dataSourceName)
			addAttribute(ATTRIBUTE_dataSourceName, dataSourceName);		
		if (null != dataSourceConnectionName)
			addAttribute(ATTRIBUTE_dataSourceConnectionName, dataSourceConnectionName);		
		if (null != dataSourceSignonName)
			addAttribute(ATTRIBUTE_dataSourceSignonName, dataSourceSignonName);		
		if (null != encryptedCredentialsXml)
			addAttribute(ATTRIBUTE_encryptedCredentialsXml, encryptedCredentialsXml);
	}

	public DataSourceElem(final Element elem) {
		super(elem);
	}

	public Boolean hasDataSourceSignonName() {		
		return null != dataSourceSignonName();
	}

	public String dataSourceName() {
		return attributeValue(ATTRIBUTE_dataSourceName);
	}

	public String dataSourceSignonName() {
		return attributeValue(ATTRIBUTE_dataSourceSignonName);
	}
	
	@Override
	public boolean equals(final Object rhs) {
		boolean bEquals = false;
		
		// Any MetadataSource with the same name counts as equal, not only a DataSourceElem, so
		// objects of different classes can match.
		if ((null != rhs) && (rhs instanceof MetadataSource)) {
			String rhsName = ((MetadataSource)rhs).dataSourceName();
			bEquals = dataSourceName().equals(rhsName);
		}
		
		return bEquals;
	}
	
	/**
	 * Uses the same name as equals, so equal objects produce equal hash codes.
	 */
	@Override
	public int hashCode() {
		return dataSourceName().hashCode();
	}

	public String encryptedCredentialsXml() {
		return attributeValue(ATTRIBUTE_encryptedCredentialsXml);
	}

	public Boolean hasEncryptedCredentialsXml() {
		return (null != encryptedCredentialsXml());
	}

	public String dataSourceConnectionName() {
		return attributeValue(ATTRIBUTE_dataSourceConnectionName);
	}

	public Boolean hasDataSourceConnectionName() {
		return (null != dataSourceConnectionName());
	}
}

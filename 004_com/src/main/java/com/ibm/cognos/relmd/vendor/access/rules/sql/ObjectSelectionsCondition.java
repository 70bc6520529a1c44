/*
 * XML element that selects objects by catalog, schema, object and column expressions. Each string
 * constant is the tag or an attribute name that matches one of the four accessors below.
 */
package com.ibm.cognos.relmd.vendor.access.rules.sql;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;

public interface ObjectSelectionsCondition extends XmlElement
{
	public final static String TAGNAME = "objectSelectionsCondition";
	public final static String ATTTIBUTE_CATALOGEXPRESSION = "catalogExpression";
	public final static String ATTTIBUTE_SCHEMAEXPRESSION = "schemaExpression";
	public final static String ATTTIBUTE_OBJECTEXPRESSION = "objectExpression";
	public final static String ATTRIBUTE_COLUMNEXPRESSION = "columnExpression";

	public String catalogExpression();
	public String schemaExpression();
	public String objectExpression();
	public String columnExpression();
}

package com.ibm.cognos.relmd.metadata.browse.rules.query;

import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObject;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.util.Collection;

/**
 * This interface should be used by browse rule implementors
 * to specify which system objects should be filtered from
 * their result sets.
 * <br/>
 * The effect of applying this rule should be to make system objects
 * invisible to the query.
 */
public interface SystemObjectFilter extends WhereClauseInsertionRule {
	//XML element tag for this element.
	public static final String TAGNAME = "systemObjectFilter";

	//XML attribute name for the object expression
	//to be placed in the query that will filter
	//system objects.
	public static final String ATTRIBUTE_OBJECTEXPRESSION = "objectExpression";

	/**
	 * @return A collection of system objects to be filtered out
	 * of this rule's browse queries.
	 */
	Collection<SystemObject> getSystemObjects();
	
	/**
	 * The expression named by ATTRIBUTE_OBJECTEXPRESSION, placed in the query's where clause so
	 * the objects from getSystemObjects() can be matched against it and filtered out.
	 */
	String getObjectExpression();
}

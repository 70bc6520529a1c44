/*
 * A WHERE clause insertion rule that carries a collection of ObjectSelectionsCondition entries
 * under its tag.
 */
package com.ibm.cognos.relmd.vendor.access.rules.sql;

import java.util.Collection;

public interface ObjectSelectionsInclusion extends WhereClauseInsertionRule
{
	public final static String TAGNAME = "objectSelectionsInclusion";
	
	public Collection<ObjectSelectionsCondition> objectSelectionConditionCollection();
}

/*
 * Contract for model objects that expose their parent and produce an aliased SQL expression for a
 * given node, using a map of table aliases.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.HashMap;

public interface ISQLExpression {

	public CSMetaObject getParent();
	public String getAliasedSQLExpression(CSMetaObject forNode, HashMap<String, String> tabAliasMap);
		
}

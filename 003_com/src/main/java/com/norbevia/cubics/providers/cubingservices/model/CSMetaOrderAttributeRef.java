/*
 * Reference to an attribute used for ordering. It caches the sort direction from its order
 * attribute, drops its XML node, and resolves its SQL through the referenced attribute.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.HashMap;

public class CSMetaOrderAttributeRef extends CSMetaObject 
implements ISQLExpression {

	private String direction = null;
	
	public CSMetaOrderAttributeRef() {
		super();
	}
	
	public String getSortDirection() {
		if (direction == null) {
			direction = captureAttribute("order");
		}
		return direction;
	}
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		getSortDirection();
		clearDOMNode();
	}

	/**
	 * Uses the grandparent: parent.getParent() is both the context for the attribute lookup and
	 * the node handed to that attribute's own getAliasedSQLExpression.
	 */
	public String getAliasedSQLExpression(CSMetaObject parent, HashMap<String, String> tabAliasMap) {
		return getAttribute(parent.getParent()).getAliasedSQLExpression(parent.getParent(), tabAliasMap);
	}

	/**
	 * Looks up the attribute in the enclosing schema by this reference's schema and name, passing
	 * the given object's name and class as extra lookup keys.
	 */
	public CSMetaAttribute getAttribute(CSMetaObject parent) {
		String schema = getSchema();
		String name = getName();
		CSMetaMdSchema schemaObj = getMdSchema();
		CSMetaAttribute attrib = (CSMetaAttribute)
			schemaObj.get(
					CSMetaAttribute.class, 
					schema, 
					name, 
			parent.getName(), parent.getClass());
		return attrib;
	}
	
}

/*
 * Points to an attribute by schema and name, finds it through the metadata schema, and delegates
 * SQL rendering to the attribute it finds.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.HashMap;

public class CSMetaAttributeRef extends CSMetaObject implements ISQLExpression{

	/**
	 * Constructor for CSMetaAttributeRef
	 */
	public CSMetaAttributeRef() {
		super();		
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cubics.providers.cubingservices.model.ISQLExpression#getAliasedSQLExpression(com.norbevia.cubics.providers.cubingservices.model.CSMetaObject, java.util.HashMap)
	 */
	public String getAliasedSQLExpression(CSMetaObject parent, HashMap<String,String> tabAliasMap) {

		return this.getAttribute(parent).getAliasedSQLExpression(parent, tabAliasMap);
	}

	/**
	 * The parent's name and class are part of the lookup, so the same reference can resolve to
	 * different attributes under different parents. The parent must be non-null because its name
	 * is read.
	 */
	public CSMetaAttribute getAttribute(CSMetaObject parent) {
		String schema = this.getSchema();
		String name = this.getName();		
		CSMetaMdSchema schemaObj = this.getMdSchema();
		CSMetaAttribute attrib = (CSMetaAttribute)schemaObj.get(CSMetaAttribute.class, schema, name, parent.getName(), parent.getClass());
		return attrib;
	}
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);												
		this.clearDOMNode();
	}

}

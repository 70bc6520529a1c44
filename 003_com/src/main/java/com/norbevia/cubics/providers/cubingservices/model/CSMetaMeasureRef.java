/*
 * Stands for a measure stored elsewhere in the schema. getMeasure finds it by this reference's
 * schema and name plus the given parent's name and class, and SQL generation is handed to the
 * measure found.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.HashMap;

/**
 * Reference to a measure, resolved through the schema.
 */
public class CSMetaMeasureRef extends CSMetaObject {
	public String getAliasedSQLExpression(boolean parentHasAggr, CSMetaObject parent, HashMap<String, String> tabAliasMap) {
		return getMeasure(parent).getAliasedSQLExpression(parentHasAggr,parent,tabAliasMap);
	}
		
	public CSMetaMeasure getMeasure(CSMetaObject parent) {
		String schema=getSchema();
		String name = getName();
		CSMetaMdSchema schemaObj = getMdSchema();
		// Returns null when no matching measure was put.
		CSMetaMeasure result = (CSMetaMeasure)schemaObj.get(CSMetaMeasure.class,schema,name,parent.getName(),parent.getClass());	
		return result;
	}
	
	@Override
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		clearDOMNode();
	}

}

/*
 * Represents a table column and renders it as SQL. With no alias map the form is
 * "schema"."table"."column"; with a map it is alias.column. The table name and schema are read
 * lazily and cached before the DOM node is cleared.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.HashMap;

public class CSMetaColumn extends CSMetaObject implements ISQLExpression{

	
	private String tableName = null;
	private String tableSchema = null;	
	
	public String getTableName()
	{
		if(this.tableName == null){
			this.tableName = this.captureAttribute("tableName");				
		}
		return this.tableName;
	}

	public String getTableSchema()
	{
		if(this.tableSchema == null){
			this.tableSchema = this.captureAttribute("tableSchema");				
		}
		return this.tableSchema;
	}

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getTableName();
		this.getTableSchema();		
		clearDOMNode();
	}

	/**
	 * parentSqlExpr must be the SQL expression node whose grandparent is the owning dimension or
	 * facts.
	 */
	public String getAliasedSQLExpression(CSMetaObject parentSqlExpr, HashMap<String,String> tabAliasMap) {
		String tabName =   "\"" + getTableName() +"\""; 
		String schema = "\"" + getTableSchema() + "\"";
		String column = "\"" + getName() + "\"";

		if (tabAliasMap == null){
			return  schema+"."+tabName+"."+column;
		}else{
			String tabIdentifier = null;
			CSMetaObject dimOrFact = parentSqlExpr.getParent().getParent();
			if (dimOrFact instanceof CSMetaDimension){
				CSMetaDimension parentDim = (CSMetaDimension) dimOrFact;
				String keyPrefix = parentDim.getName()+parentDim.getCategory();
				// The alias is looked up first under the plain "schema"."table" key. If that
				// fails, it is looked up under the same key prefixed with the dimension's name and
				// category.
				tabIdentifier = tabAliasMap.get(schema+"."+tabName);
				if (tabIdentifier == null) {
					tabIdentifier = tabAliasMap.get(keyPrefix+ schema+"."+tabName);
				}
				
			}else{
				// Fact columns use the fixed fact table alias
				tabIdentifier = "f0%";
			}
			// The last character of the stored alias is dropped, so "f0%" becomes f0 and the
			// result is f0."column".
			tabIdentifier = tabIdentifier.substring(0, tabIdentifier.length()-1);
			String result = tabIdentifier+"."+column;
			return result;
		}
	}	
	
}

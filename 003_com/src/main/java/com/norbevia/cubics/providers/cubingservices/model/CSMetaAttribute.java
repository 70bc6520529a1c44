/*
 * Models an attribute whose SQL comes from its first CSMetaSqlExpression child, a template with
 * numbered placeholders filled by that child's operands. getAliasedSQLExpression substitutes each
 * operand's SQL into the template. getSQLTableExpressions collects the quoted schema.table names
 * the expression uses, following measure and attribute references recursively, and caches the
 * result. The business name is read once and kept even when it is absent.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import com.norbevia.cubics.providers.cubingservices.util.StringReplacer;

import java.util.ArrayList;
import java.util.HashMap;

public class CSMetaAttribute extends CSMetaObject implements ISQLExpression{

	private String sqlExpression = null;
	private String[] tableExpressions = null;
	private String businessName = null;
	/**
	 * Records that the business name lookup already ran, so a missing attribute keeps returning
	 * null without being read again.
	 */
	private boolean businessNameCaptured = false;
		
	public CSMetaAttribute() {
	}
	
	public String getBusinessName() {
		if(businessName == null && !businessNameCaptured) {
			businessName = captureAttribute("businessName");						
			businessNameCaptured = true;
		}
		return businessName;
	}
	
	
	public boolean isStringType() {
		// The type is not checked; every attribute is treated as a string.
		return true;
	}

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getBusinessName();		
		clearDOMNode();
	}
	
	/**
	 * Operand i replaces placeholder {$$i+1}, so a template {$$1}+{$$2} with columns a and b gives
	 * a+b. Operands that are not columns are wrapped in parentheses so their precedence holds
	 * inside the template. Columns get expr as their parent because CSMetaColumn climbs two levels
	 * from it, through this attribute, to reach the owning dimension or facts. Other operands get
	 * the caller's parent.
	 */
	public String getAliasedSQLExpression(CSMetaObject parent, HashMap<String,String> tabAliasMap) {	
		
		CSMetaSqlExpression expr = (CSMetaSqlExpression) getFirstChildByType(CSMetaSqlExpression.class);
		String aliasedSqlExpr = expr.getTemplate();
		int childCount = expr.getChildCount();
		String childSqlExpr = null;
		for (int i=0;i<childCount;i++){			
			ISQLExpression childExpr = (ISQLExpression)expr.getChild(i);
			if (childExpr instanceof CSMetaColumn){
				childSqlExpr = childExpr.getAliasedSQLExpression(expr, tabAliasMap);
			} else {
				childSqlExpr = "("+childExpr.getAliasedSQLExpression(parent, tabAliasMap)+")";
			}
			aliasedSqlExpr = StringReplacer.substitute(aliasedSqlExpr,"{$$"+ (i+1)+"}", childSqlExpr);
		}
		return aliasedSqlExpr;
	}
	
	/**
	 * For a column with schema S and table T the entry is "S"."T" with the quotes included.
	 * Duplicates are kept, children of other types add nothing, and the array is built once and
	 * then reused.
	 */
	public String[] getSQLTableExpressions() {
		if (tableExpressions==null) {
			CSMetaSqlExpression expr = (CSMetaSqlExpression) getFirstChildByType(CSMetaSqlExpression.class);
			int childCount = expr.getChildCount();
			ArrayList tableExpressionList = new ArrayList();
			for (int i=0;i<childCount;i++){
				
				CSMetaObject child = expr.getChild(i);
				
				if ((child instanceof CSMetaColumn)){
					String tableExpression = "\""+((CSMetaColumn)child).getTableSchema()+"\".\""+((CSMetaColumn)child).getTableName()+"\"";
					tableExpressionList.add(tableExpression);
					continue;
				} 
				
				CSMetaObject parent;
				// Measure references are resolved with the facts parent only; getMeasureParent
				// gives null when the parent is not a CSMetaFacts.
				if ( child instanceof CSMetaMeasureRef ){
					parent = getMeasureParent();
					CSMetaMeasure measure = ((CSMetaMeasureRef)child).getMeasure(parent);
					String[] expressions = measure.getSQLTableExpressions();
					
					if(expressions != null) {
						for (int k=0;k<expressions.length;k++){
							tableExpressionList.add(expressions[k]);
						}			
					}
					continue;
				} 

				if ((child instanceof CSMetaAttributeRef)){
					parent = getParent();
					CSMetaAttribute innerAttrib = ((CSMetaAttributeRef)child).getAttribute(parent);
					String[] expressions = innerAttrib.getSQLTableExpressions();
					if(expressions != null) {
						for (int k=0;k<expressions.length;k++){
							tableExpressionList.add(expressions[k]);
						}			
					}
					continue;
				}
								
			}
			
			tableExpressions = (String[]) tableExpressionList.toArray(new String[0]);
		
		}
		return tableExpressions;
	}
	
	
	/**
	 * Returns the parent only when it is a CSMetaFacts, otherwise null.
	 */
	public CSMetaObject getMeasureParent() {
		CSMetaObject tempParent =  getParent();
		if(tempParent instanceof CSMetaFacts) {
			return tempParent;			
		}
		return null;
	}	
}

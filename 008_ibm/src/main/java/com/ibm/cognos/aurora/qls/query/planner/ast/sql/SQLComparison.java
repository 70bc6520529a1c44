/*
 * Represents a binary comparison predicate. Its subtype is held as a node property and supplies
 * both the function-name key and a two-operand pattern such as "%s <= %s". It can be set directly
 * or translated from a query-spec operator.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.EOperator;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLComparison extends SQLAbstractFunction {

	public static final String PROP_ENUM_SUBTYPE = "subType";
	
	/**
	 * Every constant has both a key and a pattern, unlike the aggregate and function enums.
	 */
	public enum SubType {
		LESS("LessThan","%s < %s"), 
		LESSEQUAL("LessThanOrEquals", "%s <= %s"), 
		EQUAL("Equals", "%s = %s"), 
		NOTEQUAL("NotEquals", "%s <> %s"), 
		GREATEREQUAL("GreaterThanOrEquals", "%s >= %s"), 
		GREATER("GreaterThan", "%s > %s");
		
		private String key;
		private String pattern;
		
		private SubType(String theKey, String thePattern) { key=theKey;pattern=thePattern;}
		public String key() { return key; }
		public String getPattern() { return pattern; }
	};
	
	public SQLComparison() {
		
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLCOMPARISON;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	public SubType getSubType() {
		return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
	}

	public void setSubType(SubType subType) {
		setPropertyValue(PROP_ENUM_SUBTYPE, subType);
	}

	/**
	 * Maps the six comparison operators one to one. Any other operator leaves the current subtype
	 * as it was, possibly unset.
	 */
	public void setSubType(EOperator operator) {
		switch( operator ) {
		case EQUALS:
			setSubType(SubType.EQUAL);
			break;
		case NOT_EQUALS:
			setSubType(SubType.NOTEQUAL);
			break;
		case LESS_THAN:
			setSubType(SubType.LESS);
			break;
		case GREATER_THAN:
			setSubType(SubType.GREATER);
			break;
		case LESS_THAN_OR_EQUAL:
			setSubType(SubType.LESSEQUAL);
			break;
		case GREATER_THAN_OR_EQUAL:
			setSubType(SubType.GREATEREQUAL);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Requires a subtype; e.g. NOTEQUAL gives "NotEquals" here and "%s <> %s" from getPattern.
	 */
	@Override
	public String getFunctionName() {
		return getSubType().key();
	}

	@Override
	public String getPattern() {
		return getSubType().getPattern();
	}
}

/*
 * Models an SQL aggregate call, optionally windowed, in the query tree. The subtype enum is stored
 * as a node property and fixes the function name and, for a few subtypes, a format pattern.
 * User-defined aggregates (UDF) take the name stored by setFunctionName instead. A window
 * specification, when present, is a child of type SQLWINDOW in the same child list as the
 * arguments. The parameter count, the windowed checks and getWindow all look it up by that type.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLAggregate extends SQLAbstractFunction {

	public static final String PROP_BOOLEAN_DISTINCT = "distinct";
	public static final String PROP_ENUM_SUBTYPE = "subType";

	/**
	 * Each constant pairs a function-name key with an optional format pattern. Constants built
	 * with one argument have a null pattern, and UDF also has a null key.
	 */
	public enum SubType {
		UDF(null),
		MAX("Max", "MAX(%s)"),
		MIN("Min", "MIN(%s)"), 
		SUM("Sum", "SUM(%s)"), 
		AVG("Avg", "AVG(%s)"),
		COUNT("Count", "COUNT(%s)"), 
		COUNT_DISTINCT("CountDistinct", "COUNT(DISTINCT %s)"),
		COUNT_STAR("CountStar"), 
		STDDEV_POP("StdDevPop"), 
		STDDEV_SAMP("StdDevSamp"), 
		VAR_POP("VarPop"), 
		VAR_SAMP("VarSamp"),
		FIRST_VALUE("FirstValue"), 
		LAG("Lag"), 
		LAST_VALUE("LastValue"),
		LEAD("Lead"),
		EVERY("Every"), 
		ANY("Any"),
		PERCENTILE_CONT("PercentileCont"), 
		PERCENTILE_DISC("PercentileDisc"),
		COVAR_POP("CovarPop"), 
		COVAR_SAMP("CovarSamp"), 
		CORR("Corr"), 
		REGR_SLOPE("RegrSlope"),
		REGR_INTERCEPT("RegrIntercept"), 
		REGR_COUNT("RegrCount"), 
		REGR_R2("RegrR2"), 
		REGR_AVGX("RegrAvgX"),
		REGR_AVGY("RegrAvgY"), 
		REGR_SXX("RegrSXX"), 
		REGR_SYY("RegrSYY"), 
		REGR_SXY("RegrSXY"),
		XMLAGG("XMLAgg"),
		ROW_NUMBER("RowNumber"), 
		RANK("Rank"), 
		DENSE_RANK("DenseRank", "DENSE_RANK()"),
		PERCENT_RANK("PercentRank"), 
		CUME_DIST("CumeDist"), 
		NTILE("NTile"), 
		TERTILE("Tertile"), 
		RATIO_TO_REPORT("RatioToReport"),
		DIFFERENCE("Difference"), 
		GROUPING("Grouping"), 
		NTH_VALUE("NthValue");

		private String key;
		private String pattern;

		private SubType(String theKey) {
			key = theKey;
		}

		private SubType(String theKey, String thePattern) {
			key = theKey;
			pattern = thePattern;
		}

		String key() {
			return key;
		}
		
		String getPattern() {
			return pattern;
		}
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLAGGREGATE;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	public SubType getSubType() {
		return (SubType) getPropertyValue(SQLAggregate.PROP_ENUM_SUBTYPE);
	}

	public void setSubType(SubType subType) {
		setPropertyValue(SQLAggregate.PROP_ENUM_SUBTYPE, subType);
	}

	/**
	 * Requires a subtype to be set. UDF falls back to the stored name, and any other subtype gives
	 * its key, e.g. COUNT_STAR gives "CountStar".
	 */
	@Override
	public String getFunctionName() {
		SubType subType = getSubType();
		if( subType == SubType.UDF) {
			return super.getFunctionName();
		}
		else {
			return subType.key();
		}
	}

	/**
	 * Example: two argument children plus a window child make 3 children, so this returns 2.
	 */
	public int getNumberParameters() {
		int nParameters = getNumberChildren();
		// the window child (type 3032) is not a parameter
		IXQEQueryNode window = getFirstChildByType(QueryNodeTypeEnum.SQLWINDOW);
		if( window != null )
			nParameters--;
		return nParameters;
	}

	public void setDistinct(boolean distinct) {
		setPropertyValue(PROP_BOOLEAN_DISTINCT, distinct);
	}

	public boolean isDistinct() {
		return getBooleanPropertyValue(PROP_BOOLEAN_DISTINCT);
	}

	/**
	 * For any node exactly one of this and isStandardAggregate is true, since both test the same
	 * child lookup.
	 */
	public boolean isWindowedAggregate() {
		return getFirstChildByType(QueryNodeTypeEnum.SQLWINDOW) != null;
	}

	public boolean isStandardAggregate() {
		return getFirstChildByType(QueryNodeTypeEnum.SQLWINDOW) == null;
	}

	public boolean hasWindowedAggregates() {
		return isWindowedAggregate();
	}

	public static String getAggregateFunctionName(SubType subType) {
		return subType.key();
	}

	public IXQEQueryNode getWindow() {
		return getFirstChildByType(QueryNodeTypeEnum.SQLWINDOW);
	}

	/**
	 * Returns null for subtypes built without a pattern, such as RANK; COUNT_DISTINCT gives
	 * "COUNT(DISTINCT %s)".
	 */
	@Override
	public String getPattern() {
		return getSubType().getPattern();
	}

}

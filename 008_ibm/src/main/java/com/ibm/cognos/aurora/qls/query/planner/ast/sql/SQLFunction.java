/*
 * Represents a scalar SQL function call. Its subtype is stored as a node property and selects the
 * function-name key and, for date and time subtypes, a format pattern. UDF and MACRO carry no key
 * and report the name stored by setFunctionName instead. The subtype can be set directly, together
 * with a name, or translated from a query-spec function. That translation accepts only eleven of
 * the enum's values.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.EFunction;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLFunction extends SQLAbstractFunction {

	private static final String PROP_ENUM_SUBTYPE = "subType";
	
	/**
	 * Constants keep only a key; patterns live in getPattern's switch, so a new subtype needs a
	 * case there or getPattern throws.
	 */
	public enum SubType { 
		UDF(null), MACRO(null),
		// String functions
		UPPER("Upper"), 
		LOWER("Lower"), 
		SUBSTRING("Substring"), 
		REVERSE("Reverse"),
		TRANSLATE("Translate"), 
		POSITION("Position"), 
		INDEX("Index"),
		CHAR_LENGTH("CharLength"), 
		OCTET_LENGTH("OctetLength"), 
		BIT_LENGTH("BitLength"),
		// Numeric functions
		ROUND("Round"),
		ASCII("Ascii"),
		ABS("Abs"), 
		MOD("Mod"), 
		SAFE_MOD("SafeMod"), 
		LN("Ln"), 
		LOG10("Log10"), 
		EXP("Exp"), 
		POWER("Power"), 
		SQRT("Sqrt"), 
		FLOOR("Floor"), 
		CEILING("Ceiling"), 
		WIDTH_BUCKET("WidthBucket"),
		// Date&Time functions
		CURRENT_DATE("CurrentDate"), 
		CURRENT_TIME("CurrentTime"), 
		CURRENT_TIMESTAMP("CurrentTimestamp"), 
		LOCALTIME("LocalTime"), 
		LOCALTIMESTAMP("LocalTimestamp"), 
		ADD_DAYS("AddDays"),
		ADD_MONTHS("AddMonths"), 
		ADD_YEARS("AddYears"), 
		SUBTRACT_DAYS("SubtractDays"),
		SUBTRACT_MONTHS("SubtractMonths"), 
		SUBTRACT_YEARS("SubtractYears"), 
		AGE("Age"),
		DAY_OF_WEEK("DayOfWeek"), 
		DAY_OF_MONTH("DayOfMonth"), 
		DAY_OF_YEAR("DayOfYear"),
		DAYS_BETWEEN("DaysBetween"), 
		DAYS_TO_END_OF_MONTH("DaysToEndOfMonth"), 
		FIRST_OF_MONTH("FirstOfMonth"),
		LAST_OF_MONTH("LastOfMonth"), 
		MAKE_TIMESTAMP("MakeTimestamp"), 
		MONTHS_BETWEEN("MonthsBetween"),
		WEEK_OF_YEAR("WeekOfYear"), 
		YEARS_BETWEEN("YearsBetween"), 
		YEAR("YearsBetween"),
		MONTH("YearsBetween"), 
		DAY("YearsBetween"),
		HOUR("YearsBetween"),
		MINUTE("YearsBetween"),
		SECOND("YearsBetween"),
		// Trig functions
		ACOS("Arccos"),
		ASIN("Arcsin"),
		ATAN("Arctan"),
		COS("Cos"),
		COSH("Coshyp"),
		SIN("Sin"),
		SINH("Sinhyp"),
		TAN("Tan"),
		TANH("Tanhyp");
		/**
		 * Null for UDF and MACRO, which take their name from the function-name property instead.
		 */
		private String key;
		private SubType(String theKey) { key=theKey; }
		String key() { return key; }
	}
	
	
	public SQLFunction() {
		
	}
	
	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLFUNCTION;
	}

	public SubType getSubType() {
		return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
	}

	public void setSubType(SubType subType) {
		setPropertyValue(PROP_ENUM_SUBTYPE, subType);
	}
	
	/**
	 * Sets the subtype and the stored name in one call. The name is what getFunctionName reports
	 * for UDF and MACRO, e.g. setSubType(UDF, "myFn") makes getFunctionName return "myFn".
	 */
	public void setSubType(SubType subType, String name) {
		setPropertyValue(PROP_ENUM_SUBTYPE, subType);
		setFunctionName(name);
	}

	/**
	 * Translates a query-spec function one to one. Any other value throws IllegalArgumentException
	 * and leaves the subtype unchanged.
	 */
	public void setSubType(EFunction subType) {
		switch( subType ) {
		case ADD_DAYS:
			setSubType(SubType.ADD_DAYS);
			break;
		case ADD_MONTHS:
			setSubType(SubType.ADD_MONTHS);
			break;
		case ADD_YEARS:
			setSubType(SubType.ADD_YEARS);
			break;
		case CURRENT_DATE:
			setSubType(SubType.CURRENT_DATE);
			break;
		case CURRENT_TIME:
			setSubType(SubType.CURRENT_TIME);
			break;
		case CURRENT_TIMESTAMP:
			setSubType(SubType.CURRENT_TIMESTAMP);
			break;
		case DAY_OF_YEAR:
			setSubType(SubType.DAY_OF_YEAR);
			break;
		case SUBTRACT_DAYS:
			setSubType(SubType.SUBTRACT_DAYS);
			break;
		case SUBTRACT_MONTHS:
			setSubType(SubType.SUBTRACT_MONTHS);
			break;
		case SUBTRACT_YEARS:
			setSubType(SubType.SUBTRACT_YEARS);
			break;
		case YEAR:
			setSubType(SubType.YEAR);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	
	/**
	 * Requires a subtype. Subtypes other than UDF and MACRO ignore the stored name and return
	 * their key, e.g. ABS gives "Abs".
	 */
	@Override
	public String getFunctionName() {
		SubType subType = getSubType();
		if( subType == SubType.UDF || subType == SubType.MACRO) {
			return super.getFunctionName();
		}
		else {
			return subType.key();
		}
	}
	
	/**
	 * Only the date and time subtypes listed here have patterns; e.g. ADD_MONTHS gives "%s +
	 * CAST(%s AS INTERVAL MONTH)", with the base value first and the amount second. Any other
	 * subtype, such as UPPER or UDF, throws IllegalArgumentException.
	 */
	@Override
	public String getPattern() {
		switch( getSubType() ) {
		case CURRENT_DATE:
			// The three current-value subtypes take no arguments, so their patterns hold no
			// placeholder.
			return "CURRENT_DATE";
		case CURRENT_TIME:
			return "CURRENT_TIME";
		case CURRENT_TIMESTAMP:
			return "CURRENT_TIMESTAMP";
		case ADD_DAYS:
			return "%s + CAST(%s AS INTERVAL DAY)";
		case ADD_MONTHS:
			return "%s + CAST(%s AS INTERVAL MONTH)";
		case ADD_YEARS:
			return "%s + CAST(%s AS INTERVAL YEAR)";
		case SUBTRACT_DAYS:
			return "%s - CAST(%s AS INTERVAL DAY)";
		case SUBTRACT_MONTHS:
			return "%s - CAST(%s AS INTERVAL MONTH)";
		case SUBTRACT_YEARS:
			return "%s - CAST(%s AS INTERVAL YEAR)";
		case DAY_OF_WEEK:
			return "DAYOFWEEK(%s)";
		case DAY_OF_MONTH:
			return "DAYOFMONTH(%s)";
		case DAY_OF_YEAR:
			return "DAYOFYEAR(%s)";
		case WEEK_OF_YEAR:
			return "WEEKOFYEAR(%s)";
		case YEAR:
			return "EXTRACT(YEAR FROM %s)";
		case MONTH:
			return "EXTRACT(MONTH FROM %s)";
		case DAY:
			return "EXTRACT(DAY FROM %s)";
		case HOUR:
			return "EXTRACT(HOUR FROM %s)";
		case MINUTE:
			return "EXTRACT(MINUTE FROM %s)";
		case SECOND:
			return "EXTRACT(SECOND FROM %s)";
			default:
				throw new IllegalArgumentException();
		}
	}
	
}

/*
 * Describes a literal whose value comes from a subtype code held in mSubtype rather than from
 * stored text: current date, current time, current timestamp, local time, local timestamp or rows.
 * getDataType maps each code to the output type of the matching date function, and
 * getNodeSubTypeName maps it to its text name.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.date.CurrentDate;
import com.norbevia.xqe.function.date.CurrentTime;
import com.norbevia.xqe.function.date.CurrentTimestamp;
import com.norbevia.xqe.function.date.LocalTime;
import com.norbevia.xqe.function.date.LocalTimestamp;

public class V5LiteralSpecial extends AbstractV5ValueExpression {
	public static final String NODE_TYPE_NAME = "V5LiteralSpecial";

	/**
	 * Subtype codes 0 to 5; each must stay in step with a name constant below and with a case in
	 * both switches.
	 */
	public static final int SUBTYPE_CURRENTDATE = 0;
	public static final int SUBTYPE_CURRENTTIME = 1;
	public static final int SUBTYPE_CURRENTTIMESTAMP = 2;
	public static final int SUBTYPE_LOCALTIME = 3;
	public static final int SUBTYPE_LOCALTIMESTAMP = 4;
	public static final int SUBTYPE_ROWS = 5;

	private static final String NAME_SUBTYPE_CURRENTDATE = "current_date";
	private static final String NAME_SUBTYPE_CURRENTTIME = "current_time";
	private static final String NAME_SUBTYPE_CURRENTTIMESTAMP = "current_timestamp";
	private static final String NAME_SUBTYPE_LOCALTIME = "localtime";
	private static final String NAME_SUBTYPE_LOCALTIMESTAMP = "localtimestamp";
	private static final String NAME_SUBTYPE_ROWS = "rows";

	public int getType() {
		return AST_V5_LiteralSpecial;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}


	/**
	 * Each date function is asked for its output type with a null argument array.
	 */
	public IDataType getDataType() {
		IDataType[] arguments = null;
		switch (mSubtype) {
		case SUBTYPE_CURRENTDATE:
			return CurrentDate.getOutputType(arguments);
		case SUBTYPE_CURRENTTIME:
			return CurrentTime.getOutputType(arguments);
		case SUBTYPE_CURRENTTIMESTAMP:
			return CurrentTimestamp.getOutputType(arguments);
		case SUBTYPE_LOCALTIME:
			return LocalTime.getOutputType(arguments);
		case SUBTYPE_LOCALTIMESTAMP:
			return LocalTimestamp.getOutputType(arguments);
		// SUBTYPE_ROWS and any unrecognised code both give DoubleType, so an out-of-range subtype
		// still yields a type.
		case SUBTYPE_ROWS:
		default:
			return DoubleType.DOUBLETYPE;
		}
	}

	/**
	 * Maps the subtype code to its name; for example SUBTYPE_LOCALTIME, code 3, gives "localtime".
	 */
	public String getNodeSubTypeName() {
		switch (mSubtype) {
		case SUBTYPE_CURRENTDATE:
			return NAME_SUBTYPE_CURRENTDATE;
		case SUBTYPE_CURRENTTIME:
			return NAME_SUBTYPE_CURRENTTIME;
		case SUBTYPE_CURRENTTIMESTAMP:
			return NAME_SUBTYPE_CURRENTTIMESTAMP;
		case SUBTYPE_LOCALTIME:
			return NAME_SUBTYPE_LOCALTIME;
		case SUBTYPE_LOCALTIMESTAMP:
			return NAME_SUBTYPE_LOCALTIMESTAMP;
		case SUBTYPE_ROWS:
			return NAME_SUBTYPE_ROWS;
		// Unknown codes give an empty name instead of throwing.
		default:
			return "";
		}
	}
}

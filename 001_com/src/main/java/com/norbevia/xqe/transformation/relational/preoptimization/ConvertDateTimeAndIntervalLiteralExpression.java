/*
 * Rewrites a date/time value plus or minus an interval literal into an AddYears to AddSeconds call
 * whose second argument is a plain integer. passesNodeCondition accepts the node only when several
 * things hold. The data source handles the date/time operand but not the whole expression, the
 * single-field qualifier suits the date/time type, the function is supported with an integer
 * amount, and isExecutable(false) returns false. apply then puts the date/time operand first and
 * reads the one field named by the qualifier. It folds the literal's sign and any subtraction into
 * that number and reuses the literal node to hold it.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts "<DATETIME>" +/- <INTERVAL> to a pre-defined function. 
 * This is required for datasources that doesn't support the above operation natively. 
 */
public class ConvertDateTimeAndIntervalLiteralExpression extends
		RQETransformation {

	public ConvertDateTimeAndIntervalLiteralExpression() {
		mName  = "convert date/time and interval literal to a predefined function";
		mPassNumbers = new int[]{0};

		mTypes = new int[]{SQLNodeTypeEnum.SQLVALUEEXPRESSION};

	}

	/**
	 * Only single-field qualifiers have names here; passesNodeCondition refuses compound
	 * qualifiers before any lookup, so get never runs for them on an accepted node.
	 */
	private static final Map<IntervalQualifier, String> FUNCTION_NAMES = new HashMap<IntervalQualifier, String>();
	    static {
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_YEAR, "AddYears");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_MONTH, "AddMonths");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_DAY, "AddDays");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_HOUR, "AddHours");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_MINUTE, "AddMinutes");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_SECOND, "AddSeconds");
	    }

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLQueryNode leftNode = (SQLQueryNode) (node.getChild(0));
		// When the interval comes first, moving child 0 to the end makes the date/time child 0 and
		// the literal child 1.
		if (leftNode.getDataType().getSubType() != DataSubType.DATETIMETYPE) {
			node.addChild(node.detachChild(0));
		}
		SQLLiteral literalNode = (SQLLiteral) (node.getChild(1));
		// The switch sets this from the one field that matches the qualifier, for example getDay()
		// for INTERVAL DAY or getMonth() for INTERVAL MONTH.
		int iValue = 0;
		SQLFunction functionNode = (SQLFunction) nodeFactory
				.createNode(SQLNodeTypeEnum.SQLFUNCTION);
		IntervalType intervalType = (IntervalType) (literalNode
				.getDataType());
		switch (intervalType.getQualifier()) {
		case INTERVAL_YEAR:
			iValue = ((IntervalYearMonthValue) literalNode.getValue())
					.getYear();
			functionNode.setSubType(SQLFunction.SubType.ADD_YEARS);
			break;
		case INTERVAL_MONTH:
			iValue = ((IntervalYearMonthValue) literalNode.getValue())
					.getMonth();
			functionNode.setSubType(SQLFunction.SubType.ADD_MONTHS);
			break;
		case INTERVAL_DAY:
			iValue = ((IntervalDayTimeValue) literalNode.getValue()).getDay();
			functionNode.setSubType(SQLFunction.SubType.ADD_DAYS);
			break;
		case INTERVAL_HOUR:
			iValue = ((IntervalDayTimeValue) literalNode.getValue()).getHour();
			functionNode.setSubType(SQLFunction.SubType.ADD_HOURS);
			break;
		case INTERVAL_MINUTE:
			iValue = ((IntervalDayTimeValue) literalNode.getValue())
					.getMinute();
			functionNode.setSubType(SQLFunction.SubType.ADD_MINUTES);
			break;
		case INTERVAL_SECOND:
			iValue = ((IntervalDayTimeValue) literalNode.getValue())
					.getSecond();
			functionNode.setSubType(SQLFunction.SubType.ADD_SECONDS);
			break;
		}

		functionNode.setFunctionName(FUNCTION_NAMES.get(intervalType
				.getQualifier()));
		// apply the sign of the interval to iValue
		IntervalValue intervalValue = (IntervalValue) literalNode.getValue();
		// The sign is applied apart from the field read above: with a sign of -1 and a day field
		// of 3, iValue becomes -3.
		if (intervalValue.getSign() < 0) {
			iValue = iValue * (intervalValue.getSign());
		}
		// For example, d - INTERVAL '3' DAY gives AddDays(d, -3), and a negative literal under
		// subtraction turns back into a positive amount.
		if (((SQLValueExpression) (node)).getSubType() == SQLValueExpression.SubType.SUBTRACT) {
			// subtraction becomes addition of the negated iValue
			iValue = iValue * (-1);
		}

		// replace the SQLValueExpression with functionNode
		node.exchange(functionNode, true);
		IntegerValue integerValue = DataValueFactory
				.createIntegerValue(iValue);

		// The literal is retyped as an integer before its value is replaced, which matches the
		// integer argument type that passesNodeCondition checked support for.
		literalNode.setDataType(DataTypeFactory.getIntegerType());
		literalNode.setValue(integerValue);
	}

	/**
	 * The checks are gated in order, and any failure leaves status false. A null or non-relational
	 * data source is refused at once.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		SQLValueExpression sqlNode = (SQLValueExpression) node;
		SQLQueryBlock pQueryBlock = (SQLQueryBlock) node
				.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = pQueryBlock.getDataSource();
		boolean status = false;

		if (dataSource != null && dataSource.isRelational()) {
			status = (sqlNode.getSubType() == SQLValueExpression.SubType.ADD || sqlNode
					.getSubType() == SQLValueExpression.SubType.SUBTRACT);

			if (status) {
				SQLQueryNode leftNode = (SQLQueryNode) (sqlNode.getChild(0));
				SQLQueryNode rightNode = (SQLQueryNode) (sqlNode.getChild(1));
				// Reading the operands in reverse when the first is not a date/time lets the
				// literal sit on either side of the operator.
				if (leftNode.getDataType().getSubType() != DataSubType.DATETIMETYPE) {
					leftNode = (SQLQueryNode) (sqlNode.getChild(1));
					rightNode = (SQLQueryNode) (sqlNode.getChild(0));
				}
				status = ((leftNode.getDataType().getSubType() == DataSubType.DATETIMETYPE)
						&& (rightNode.getType() == SQLNodeTypeEnum.SQLLITERAL) && ((rightNode
						.getDataType().getSubType() == DataSubType.INTERVALYMTYPE) || (rightNode
						.getDataType().getSubType() == DataSubType.INTERVALDTTYPE)));

				if (status) {
					// Conversion is wanted only when the data source handles the date/time operand
					// but cannot run the whole expression itself.
					status = (leftNode.isSupported(dataSource) && !sqlNode
							.isSupported(dataSource));
				}

				if (status) {
					int leftCCLType = leftNode.getDataType().getCCLTypeCode();
					IntervalType intervalType = (IntervalType) (rightNode
							.getDataType());
					// Day-or-larger units are refused on TIME2 and TIMETZ, and hour-or-smaller
					// units on DATE2. Compound qualifiers reach default and fail.
					switch (intervalType.getQualifier()) {
					case INTERVAL_YEAR:
					case INTERVAL_MONTH:
					case INTERVAL_DAY:
						status = (leftCCLType != DataTypeCode.CCLDTYPETIME2 && leftCCLType != DataTypeCode.CCLDTYPETIMETZ);
						break;

					case INTERVAL_HOUR:
					case INTERVAL_MINUTE:
					case INTERVAL_SECOND:
						status = (leftCCLType != DataTypeCode.CCLDTYPEDATE2);
						break;

					default:
						status = false;
						break;
					}

					if (status) {
						IDataType[] fArguments = { null, null };
						fArguments[0] = leftNode.getDataType();
						// check supportability for subtraction AddDays,
						// AddHours..
						// second argument is an integer
						fArguments[1] = DataTypeFactory.getIntegerType();
						IDataSourceCapabilities capabilities = pQueryBlock
								.getDataSource().getCapabilities();
						status = SQLFunction
								.isFeatureSupported(
										capabilities,
										FUNCTION_NAMES.get(intervalType
												.getQualifier()), fArguments);
					}
					// This is the last gate: the rewrite goes ahead only if isExecutable(false)
					// returns false for the expression.
					if (status) {
						status = (!((SQLExpression) node)
								.isExecutable(false));
					}

				} // if (status)
			} // if (status)
		}

		if (status) {
			traceQueryCondition(status, "Expression needs to be converted.",
					trace);
		} else {
			traceQueryCondition(status,
					"Expression does not need to be converted.", trace);
		}

		return status;
	}
}

/*
 * Rewrites a comparison between a datetime subtraction and an interval literal into a comparison
 * between a "…Between" function and a signed integer literal. passesNodeCondition gates the
 * rewrite step by step: the source must be relational, and the comparison must be relational. One
 * side must be a SUBTRACT of two source-supported datetime operands, and the other an interval
 * literal. The literal's qualifier must fit the operand kinds, and the source must support the
 * matching function for those operand types. apply then relies on those checks. It builds the
 * function node from the qualifier, puts it in place of the subtraction, and turns the literal
 * into an integer.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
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
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.HashMap;
import java.util.Map;

public class ConvertDateTimeDifferenceExpression extends RQETransformation {

	public ConvertDateTimeDifferenceExpression() {
		mName = "Convert Date/Time - Data/Time to equivalent Expression";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLCOMPARISON };
	}

	/**
	 * Qualifier-to-function-name map shared by apply, which sets the name, and
	 * passesNodeCondition, which looks up source support under the same name. Adding a qualifier
	 * here without a matching case in both switches leaves the check and the rewrite out of step.
	 */
	private static final Map<IntervalQualifier, String> FUNCTION_NAMES = new HashMap<IntervalQualifier, String>();
	static {
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_YEAR, "YearsBetween");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_MONTH, "MonthsBetween");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_DAY, "DaysBetween");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_HOUR, "HoursBetween");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_MINUTE, "MinutesBetween");
		FUNCTION_NAMES.put(IntervalQualifier.INTERVAL_SECOND, "SecondsBetween");
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLQueryNode vl = (SQLQueryNode) node.getChild(0);
		SQLQueryNode intervalNode = (SQLQueryNode) node.getChild(1);
		SQLFunction functionNode = (SQLFunction) nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);

		// Puts the literal in intervalNode whichever side it was on, mirroring the side choice in
		// passesNodeCondition. The casts below assume that check already confirmed an interval
		// literal.
		if (intervalNode.getType() != SQLNodeTypeEnum.SQLLITERAL) {
			SQLQueryNode temp = vl;
			vl = intervalNode;
			intervalNode = temp;
		}

		IntegerValue intValue = DataValueFactory.createIntegerValue();

		IntervalType intervalType = (IntervalType) intervalNode.getDataType();
		IValue intervalVal = ((SQLLiteral) intervalNode).getValue();
		// Takes only the field named by the qualifier, e.g. an interval '3' DAY literal yields 3
		// and DAYS_BETWEEN. The default branch sets nothing, but passesNodeCondition returns false
		// for any qualifier outside these six.
		switch (intervalType.getQualifier()) {
		case INTERVAL_DAY:
			intValue.set(((IntervalDayTimeValue) intervalVal).getDay());
			functionNode.setSubType(SQLFunction.SubType.DAYS_BETWEEN);
			break;
		case INTERVAL_HOUR:
			intValue.set(((IntervalDayTimeValue) intervalVal).getHour());
			functionNode.setSubType(SQLFunction.SubType.HOURS_BETWEEN);
			break;
		case INTERVAL_MINUTE:
			intValue.set(((IntervalDayTimeValue) intervalVal).getMinute());
			functionNode.setSubType(SQLFunction.SubType.MINUTES_BETWEEN);
			break;
		case INTERVAL_SECOND:
			intValue.set(((IntervalDayTimeValue) intervalVal).getSecond());
			functionNode.setSubType(SQLFunction.SubType.SECONDS_BETWEEN);
			break;
		case INTERVAL_MONTH:
			intValue.set(((IntervalYearMonthValue) intervalVal).getMonth());
			functionNode.setSubType(SQLFunction.SubType.MONTHS_BETWEEN);
			break;
		case INTERVAL_YEAR:
			intValue.set(((IntervalYearMonthValue) intervalVal).getYear());
			functionNode.setSubType(SQLFunction.SubType.YEARS_BETWEEN);
			break;
		default:
			break;
		}
		// The fields hold magnitudes only; the interval's sign is applied to the integer.
		intValue.set(((IntervalValue) intervalVal).getSign() * intValue.getInteger());
		// With a negative interval of 3 days, the line above stores -1 * 3 = -3. The name comes
		// from the same map used for the capability check.
		functionNode.setFunctionName(FUNCTION_NAMES.get(intervalType.getQualifier()));

		// Exchange value expression with function node
		vl.exchange(functionNode, true);

		// Change Interval literal node to INTEGER LITERAL node
		((SQLLiteral) intervalNode).setDataType(DataTypeFactory.getIntegerType());
		((SQLLiteral) intervalNode).setValue(intValue);

		((SQLQueryNode) node).invalidateSupportCache();
	}
		
		
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace(); 
		// check if comparison expression is of the form datetime - datetime
		// compared with an interval literal

		boolean status = false;
		SQLComparison sqlNode = (SQLComparison) node;
		// Assumes the comparison has an enclosing query block; its data source drives every later
		// check.
		SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK); 
		IDataSource dataSource = pQueryBlock.getDataSource();

		status = (dataSource != null && dataSource.isRelational());

		// check if expression is relational
		if (status) {
			status = sqlNode.isRelational();
		}

		// is one side a literal?
		if (status) {
			SQLQueryNode vl = null;
			SQLQueryNode intervalNode = (SQLQueryNode) sqlNode.getChild(0);
			SQLQueryNode lh = (SQLQueryNode) sqlNode.getChild(1);
			// Same side choice as apply: when the right child is not a literal, the left is taken
			// as the interval candidate.
			if ( (lh.getType() != SQLNodeTypeEnum.SQLLITERAL) ) {
				vl = (SQLQueryNode) sqlNode.getChild(1);
				intervalNode = (SQLQueryNode) sqlNode.getChild(0);
			} else {
				vl = (SQLQueryNode) sqlNode.getChild(0);
				intervalNode = (SQLQueryNode) sqlNode.getChild(1);
			}

			if (vl.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION &&
					((SQLValueExpression) vl).getSubType() == SQLValueExpression.SubType.SUBTRACT &&
					intervalNode.getType() == SQLNodeTypeEnum.SQLLITERAL &&
					(((SQLLiteral) intervalNode).getDataType().getSubType() == DataSubType.INTERVALYMTYPE ||
					 ((SQLLiteral) intervalNode).getDataType().getSubType() == DataSubType.INTERVALDTTYPE)
			) {
				// are both value expression operands of datetime type?
				SQLQueryNode leftNode = (SQLQueryNode) vl.getChild(0);
				SQLQueryNode rightNode = (SQLQueryNode) vl.getChild(1);

				// Both operands must be datetime and individually supported by the source, since
				// they end up inside the generated function.
				status = (leftNode.getDataType().getSubType() == DataSubType.DATETIMETYPE &&
						rightNode.getDataType().getSubType() == DataSubType.DATETIMETYPE &&
						leftNode.isSupported(dataSource) && 
						rightNode.isSupported(dataSource));

       if (status) {
         byte leftCCLType = leftNode.getDataType().getCCLTypeCode();
         byte rightCCLType = rightNode.getDataType().getCCLTypeCode();
         //is interval type compatible with data types of operands
         IntervalType intervalType = (IntervalType) ((SQLLiteral) intervalNode).getDataType();
         // Day, month and year intervals reject operands whose type code is a time type, and hour,
         // minute and second intervals reject date type codes. For example, a date minus a date
         // compared with an HOUR interval fails here.
         switch (intervalType.getQualifier()) {
         case INTERVAL_DAY:
         case INTERVAL_MONTH:
         case INTERVAL_YEAR:
           status = (!DataTypeCode.isTime(leftCCLType) && !DataTypeCode.isTime(rightCCLType));
           break;
         case INTERVAL_HOUR:
         case INTERVAL_MINUTE:
         case INTERVAL_SECOND:
           status = (!DataTypeCode.isDate(leftCCLType) && !DataTypeCode.isDate(rightCCLType));
           break;
         default:
           status = false;
         }
         if (status) {
           //is the equivalent function supported at the source for these operand types?
           IDataType[] fArguments = { null, null };
           fArguments[0] = leftNode.getDataType();
           fArguments[1] = rightNode.getDataType();

           IDataSourceCapabilities capabilities = dataSource.getCapabilities();
           // Support is asked for the exact function name and the two operand types, so the same
           // operands may pass for one qualifier and fail for another.
           status = SQLFunction.isFeatureSupported(capabilities, FUNCTION_NAMES.get(intervalType.getQualifier()), fArguments);
         }
       }
			} else {
				status = false;
			}
		}

		// Only the trace text depends on whether the source already supports the comparison. The
		// returned status does not, so a passing comparison is converted either way.
		if (status && !sqlNode.isSupported(dataSource)) {
			traceQueryCondition(status, "Expression needs to be converted.", trace);
		}
		else {
			traceQueryCondition(status, "Expression does not need to be converted.", trace);
		}

		
		return status;
	}
}

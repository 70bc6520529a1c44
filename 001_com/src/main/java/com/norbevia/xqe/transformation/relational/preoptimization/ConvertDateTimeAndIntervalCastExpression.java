/*
 * Rewrites an addition or subtraction of a date/time value and an interval-typed cast of a numeric
 * expression into one AddYears, AddMonths, AddDays, AddHours, AddMinutes or AddSeconds call.
 * passesNodeCondition accepts the node only when these all hold: the data source is relational,
 * the qualifier is a single field that suits the date/time type, and the data source reports it
 * can run that function with those argument types. apply performs the rewrite on the assumption
 * that those checks held. Both methods find the date/time operand on either side, and apply moves
 * it first so it becomes the function's first argument.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.HashMap;
import java.util.Map;

public class ConvertDateTimeAndIntervalCastExpression extends RQETransformation {

    /**
     * Only the six single-field qualifiers have entries, so compound ones such as DAY TO SECOND
     * have no name. The same name both asks the data source about support and labels the generated
     * function, so this map must stay in step with the switch in apply.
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

    public ConvertDateTimeAndIntervalCastExpression() {
        mName = "Convert date/time and interval cast expression to a predefined function.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLVALUEEXPRESSION };
    }

    /**
     * Converts "<DATETIME>" {+|-} CAST(<NUMBER1> AS INTERVAL <QUALIFIER> [({NUMBER1})])"
     * to a pre-defined function if the dataSource supports it.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLQueryNode leftNode = (SQLQueryNode)(node.getChild(0));
        // Detaching the first child and appending it swaps the two operands, so CAST(...) + d
        // becomes d + CAST(...) with the date/time first.
        if (leftNode.getDataType().getSubType() != DataSubType.DATETIMETYPE) {
            node.addChild(node.detachChild(0));
        }
        SQLCast castNode = (SQLCast)(node.getChild(1));
        SQLFunction functionNode = (SQLFunction)nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
        IntervalType intervalType = (IntervalType)(castNode.getDataType());
        // There is no default case because apply relies on passesNodeCondition having refused
        // every other qualifier; otherwise no subtype would be set and the name lookup would
        // return null.
        switch (intervalType.getQualifier()) {
        case INTERVAL_YEAR:
            functionNode.setSubType(SQLFunction.SubType.ADD_YEARS);
            break;
        case INTERVAL_MONTH:
            functionNode.setSubType(SQLFunction.SubType.ADD_MONTHS);
            break;
        case INTERVAL_DAY:
            functionNode.setSubType(SQLFunction.SubType.ADD_DAYS);
            break;
        case INTERVAL_HOUR:
            functionNode.setSubType(SQLFunction.SubType.ADD_HOURS);
            break;
        case INTERVAL_MINUTE:
            functionNode.setSubType(SQLFunction.SubType.ADD_MINUTES);
            break;
        case INTERVAL_SECOND:
            functionNode.setSubType(SQLFunction.SubType.ADD_SECONDS);
            break;
        }
        
        functionNode.setFunctionName(FUNCTION_NAMES.get(intervalType.getQualifier()));
        // The function takes over the expression's children, so its child 1 is the cast. The old
        // node still reports its ADD or SUBTRACT subtype below.
        node.exchange(functionNode, true);
        // Subtraction becomes addition of the negated amount: d - CAST(n AS INTERVAL DAY) becomes
        // AddDays(d, -n), while d - CAST(-x AS INTERVAL DAY), with -x a NEGATE node, becomes
        // AddDays(d, x).
        if (((SQLValueExpression)(node)).getSubType() == SQLValueExpression.SubType.SUBTRACT) {
            // The operand of the cast in the second argument of functionNode holds the interval amount.
            IXQEQueryNode iExprNode = functionNode.getChild(1).getChild(0);
            if (iExprNode.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION && 
                ((SQLValueExpression)iExprNode).getSubType() == SQLValueExpression.SubType.NEGATE) {
                // Negative of a negation?  Remove the redundant negation.
                if (iExprNode.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION && 
                    ((SQLValueExpression)iExprNode).getSubType() == SQLValueExpression.SubType.NEGATE) {
                    iExprNode.extract();
                }
            } else {
                // The NEGATE node goes above the amount, inside the cast, so it stays in place
                // when the cast is removed below.
                SQLValueExpression vExprNode = (SQLValueExpression)nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
                vExprNode.setSubType(SQLValueExpression.SubType.NEGATE);
                iExprNode.insertParent(vExprNode);
            }
        }
        
        // Removing the cast's second child and then the cast itself leaves the numeric amount as
        // the function's second argument.
        castNode.getChild(1).extract();
        castNode.extract();
    }

    /**
     * Each check runs only if the earlier ones passed, and any failure leaves status false. The
     * order is: data source and operator, then operand types, then data-source support of the
     * operands, then qualifier fit, and last function support.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        SQLValueExpression sqlNode = (SQLValueExpression)node;
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        boolean status = false;
        
        if (dataSource != null && dataSource.isRelational()) {
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();
            status =  (sqlNode.getSubType() == SQLValueExpression.SubType.ADD ||
                       sqlNode.getSubType() == SQLValueExpression.SubType.SUBTRACT);
            if (status) {
                SQLQueryNode leftNode = (SQLQueryNode)(sqlNode.getChild(0));
                SQLQueryNode rightNode = (SQLQueryNode)(sqlNode.getChild(1));
                // This is the same operand order as in apply, so the interval cast may stand on
                // either side of the operator.
                if (leftNode.getDataType().getSubType() != DataSubType.DATETIMETYPE) {
                    leftNode = (SQLQueryNode)(sqlNode.getChild(1));
                    rightNode = (SQLQueryNode)(sqlNode.getChild(0));
                }
                status =  ((leftNode.getDataType().getSubType() == DataSubType.DATETIMETYPE) &&
                           (rightNode.getType() == SQLNodeTypeEnum.SQLCAST) &&
                           ((rightNode.getDataType().getSubType() == DataSubType.INTERVALYMTYPE) ||
                            (rightNode.getDataType().getSubType() == DataSubType.INTERVALDTTYPE)));
                
                if (status) {
                    // The cast's operand must be numeric and supported, because it becomes the
                    // bare amount argument of the function.
                    status = (leftNode.isSupported(dataSource) && 
                              ((SQLQueryNode)(rightNode.getChild(0))).isSupported(dataSource) &&
                              ((SQLQueryNode)(rightNode.getChild(0))).getDataType().isNumeric());
                } 
                
                if (status) {
                    int leftCCLType = leftNode.getDataType().getCCLTypeCode();
                    IntervalType intervalType = (IntervalType)(rightNode.getDataType());
                    // Day-or-larger units are refused for TIME2 and TIMETZ values, and
                    // hour-or-smaller units for DATE2 values. Compound qualifiers reach default
                    // and are refused.
                    switch (intervalType.getQualifier()) {
                    case INTERVAL_YEAR:
                    case INTERVAL_MONTH:
                    case INTERVAL_DAY:
                        status = (leftCCLType != DataTypeCode.CCLDTYPETIME2 && leftCCLType != DataTypeCode.CCLDTYPETIMETZ);
                        break;

                    case INTERVAL_HOUR:
                    case INTERVAL_MINUTE:
                    case INTERVAL_SECOND:
                        status =  (leftCCLType != DataTypeCode.CCLDTYPEDATE2);
                        break;

                    default:
                        status = false;
                        break;
                    }

                    if (status) {
                        IDataType[] fArguments = {null, null};
                        fArguments[0] = leftNode.getDataType();
                        // The amount's own type is checked, not the interval type, because apply
                        // removes the cast and the function receives the operand directly.
                        fArguments[1] = ((SQLQueryNode)(rightNode.getChild(0))).getDataType();
                        status = SQLFunction.isFeatureSupported(capabilities, 
                                                                FUNCTION_NAMES.get(intervalType.getQualifier()), 
                                                                fArguments);
                    }
                }
            }
        }

        // Native support of the whole expression only picks the trace message; the returned status
        // is the same either way.
        if (status && !sqlNode.isSupported(dataSource)) {
            traceQueryCondition(status, "Expression needs to be converted.", trace);
        } else {
            traceQueryCondition(status, "Expression does not need to be converted.", trace);
        }
        
        return status;
    }
}

/*
 * Decides whether a DATE2 or TIME2 value plus or minus a day-time interval has a qualifier that
 * does not fit that type, and if so wraps the interval operand in a cast. passesNodeCondition
 * decides from the date/time type code and the qualifier alone, whatever kind of node the interval
 * operand is. apply puts the date/time operand first and builds the cast with a data-type child.
 * It then clears the node's support cache so support is worked out again with the cast in place.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/*
 * Converts date/time +/- interval to a SQL standard equivalent by casting
 * the interval operand to INTERVAL DAY or INTERVAL MINUTE TO SECOND,
 * keeping its leading precision.
 */
public class ConvertDateTimeAndIntervalToCompatibleSQL extends RQETransformation {

    public ConvertDateTimeAndIntervalToCompatibleSQL() {
        mName  = "convert date/time +/- interval to a SQL standard equivalent.";
        mPassNumbers = new int[]{0};
        mTypes = new int[]{SQLNodeTypeEnum.SQLVALUEEXPRESSION};
    }

    @Override
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment) {
        IXQENodeFactory factory = environment.getNodeFactory();
        SQLCast castNode = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
        SQLDataType dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);


        // After the swap, leftNode is read again because the branch below needs the type code of
        // the date/time operand.
        SQLQueryNode leftNode = (SQLQueryNode)(node.getChild(0));
        if (leftNode.getDataType().getSubType() != DataSubType.DATETIMETYPE) {
            node.addChild(node.detachChild(0));
            leftNode = (SQLQueryNode)(node.getChild(0));
        }
        SQLQueryNode rightNode = (SQLQueryNode)(node.getChild(1));
        IntervalType intervalType = (IntervalType)(rightNode.getDataType());

        // The leading precision is read before intervalType is replaced by the target type and is
        // then copied onto that type.
        int leadingPrecision = intervalType.getLeadingPrecision();
        // DATE2 takes INTERVAL DAY; any other accepted left type, which is TIME2, takes INTERVAL
        // MINUTE TO SECOND. For example, a date plus INTERVAL HOUR is cast to INTERVAL DAY.
        if (leftNode.getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEDATE2 ) {
            intervalType =    
                DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY);

        } else {
            intervalType =    
                DataTypeFactory.getIntervalDayTimeType(IntervalQualifier
                                                           .INTERVAL_MINUTE_TO_SECOND);
        }
        
        intervalType.setLeadingPrecision(leadingPrecision);
        dType.setDataType(intervalType);

        // The cast is inserted above the interval operand, which becomes its first child; the data
        // type is then added as its second child.
        node.getChild(1).insertParent(castNode);
        castNode.addChild(dType);
        ((SQLQueryNode)node).invalidateSupportCache();


    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        SQLValueExpression sqlNode = (SQLValueExpression)node;
        SQLQueryBlock pQueryBlock = 
            (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        boolean status = false;
    
        // Only a non-null data source is needed here; whether it is relational is not tested.
        if (dataSource != null) {
            status =  (sqlNode.getSubType() == SQLValueExpression.SubType.ADD ||
                       sqlNode.getSubType() == SQLValueExpression.SubType.SUBTRACT);

            if (status) {
                SQLQueryNode leftNode = (SQLQueryNode)(sqlNode.getChild(0));
                SQLQueryNode rightNode = (SQLQueryNode)(sqlNode.getChild(1));
                if (leftNode.getDataType().getSubType() != DataSubType.DATETIMETYPE) {
                    leftNode = (SQLQueryNode)(sqlNode.getChild(1));
                    rightNode = (SQLQueryNode)(sqlNode.getChild(0));
                }

                int leftCCLType = leftNode.getDataType().getCCLTypeCode();
                   
                // Only DATE2 or TIME2 values with a day-time interval go on; year-month intervals
                // and other date/time codes are left alone.
                status = ((leftCCLType == DataTypeCode.CCLDTYPEDATE2 || 
                           leftCCLType == DataTypeCode.CCLDTYPETIME2) &&
                              rightNode.getDataType().getSubType() == DataSubType.INTERVALDTTYPE);
                   
                if (status) {
                    IntervalType intervalType = (IntervalType)(rightNode.getDataType());

                    // isQualifierDAY is set only for plain DAY, and containsQualifierDAY for DAY
                    // and each DAY TO qualifier. Any other qualifier leaves both false.
                    boolean isQualifierDAY = false;
                    boolean containsQualifierDAY = false;
                    switch (intervalType.getQualifier()) {
                    case INTERVAL_DAY:
                        isQualifierDAY = true;
                        // falls through: a DAY qualifier also contains DAY
                    case INTERVAL_DAY_TO_HOUR:
                    case INTERVAL_DAY_TO_MINUTE:
                    case INTERVAL_DAY_TO_SECOND:
                        containsQualifierDAY = true;
                        break;
                    }
                    // DATE2 converts for every qualifier except plain DAY, such as HOUR or DAY TO
                    // SECOND. TIME2 converts only when the qualifier includes DAY. So date +
                    // INTERVAL DAY and time + INTERVAL HOUR stay as they are.
                    if ((leftCCLType == DataTypeCode.CCLDTYPEDATE2 &&
                         !isQualifierDAY) ||
                        (leftCCLType == DataTypeCode.CCLDTYPETIME2 &&
                         containsQualifierDAY)) {
                        status = true;
                    } else {
                        status = false;
                    }
                }
            }
        }

        if (status) {
            traceQueryCondition(status, "Expression needs to be converted.", trace);
        } else {
            traceQueryCondition(status, "Expression does not need to be converted.", trace);
        }
        return status;
    }

}

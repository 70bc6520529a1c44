/*
 * Rewrites an addition whose left operand is a timestamp and right operand a time, so that the
 * time is cast to a 20-character varchar and that result is cast to an interval hour to second.
 * passesNodeCondition decides whether a value expression qualifies, and apply then wraps the right
 * operand in two nested casts in place.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/***
 *  This transformation converts timestamp + time so that the time operand is cast to varchar(20)
 *  and then to an interval hour to second.
 *
 **/
/**
 *
 * ***** Example:
 *
 *     ts_col + time_col  ==>  ts_col + cast(cast(time_col as varchar(20)) as interval hour to second)
 *
 * ************
 *
 **/

public class ConvertTimeStampPlusTimeToCompatibleSQL extends RQETransformation
{
    public ConvertTimeStampPlusTimeToCompatibleSQL()
    {
        mName = "convert timestamp plus time to Standard SQL";
        mPassNumbers = new int[] { 0 };
        // Only value expression nodes are offered to this transformation, during pass 0.
        mTypes = new int[] { SQLNodeTypeEnum.SQLVALUEEXPRESSION };

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Operand order matters: only timestamp + time matches, not time + timestamp, and a
        // subtraction of the same types is not matched.
        boolean status = ((SQLValueExpression)node).getSubType() == SQLValueExpression.SubType.ADD &&
				((SQLQueryNode)node.getChild(0)).getDataType().isTimestamp() &&
				((SQLQueryNode)node.getChild(1)).getDataType().isTime();

        if (status) {
            traceQueryCondition(status, "Expression needs to be converted.", trace);
        } else {
            traceQueryCondition(status, "Expression does not need to be converted.", trace);
        }
        return status;
    }


    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
    	IXQENodeFactory factory = environment.getNodeFactory();

	        // 1. cast time_col to varchar(20)

        SQLCast castNode = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
        // insertParent puts the cast above the time operand, making the cast child 1 of the
        // addition; the data type node is then added after the operand.
        node.getChild(1).insertParent(castNode);
        SQLDataType dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        dType.setDataType(DataTypeFactory.getVarcharType(TIME_AS_CHAR_LENGTH));
        castNode.addChild(dType);

	        // 2. cast that to interval hour to second
    	
        castNode = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
        // node.getChild(1) is now the varchar cast, so this second cast wraps it, giving
        // cast(cast(time_col as varchar(20)) as interval hour to second); swapping the two steps
        // would reverse the nesting.
        node.getChild(1).insertParent(castNode);
        dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
	    dType.setDataType(DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_HOUR_TO_SECOND));
	    castNode.addChild(dType);

    	((SQLQueryNode)node).invalidateSupportCache();
    }

/**
 * Length of the varchar that the time operand is first cast to.
 */
private static final int TIME_AS_CHAR_LENGTH  = 20;

}

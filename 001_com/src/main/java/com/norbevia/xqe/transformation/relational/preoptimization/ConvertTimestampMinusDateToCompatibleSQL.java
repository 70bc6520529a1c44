/*
 * Rewrites a subtraction whose left operand is a timestamp and right operand a date, so that the
 * date is cast to a timestamp. passesNodeCondition checks the subtraction and its operand types,
 * and apply wraps the right operand in a cast in place, leaving the left operand untouched.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/***
 *  This transformation converts timestamp - date so that the date operand is cast to timestamp.
 *
 **/
/**
 *
 * ***** Example:
 *
 *     ts_col - date_col  ==>  ts_col - cast(date_col as timestamp)
 *
 * ************
 *
 **/
public class ConvertTimestampMinusDateToCompatibleSQL extends RQETransformation
{
    public ConvertTimestampMinusDateToCompatibleSQL()
    {
        mName = "convert timestamp minus date to Standard SQL";
        mPassNumbers = new int[] { 0 };
        // Only value expression nodes are offered to this transformation, during pass 0.
        mTypes = new int[] { SQLNodeTypeEnum.SQLVALUEEXPRESSION };

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Only timestamp - date matches; date - timestamp, or an addition of the same types, is
        // left unchanged.
        boolean status = ((SQLValueExpression)node).getSubType() == SQLValueExpression.SubType.SUBTRACT &&
        		((SQLQueryNode)node.getChild(0)).getDataType().isTimestamp() &&
        		((SQLQueryNode)node.getChild(1)).getDataType().isDate();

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

		// cast date_col to timestamp

    	SQLCast castNode = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
    	// The cast becomes child 1 of the subtraction with the date operand as its first child;
    	// the target type node is added after it as the cast's second child.
    	node.getChild(1).insertParent(castNode);
    	SQLDataType dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
    	dType.setDataType(TimestampType.TIMESTAMPTYPE);
    	castNode.addChild(dType);
    	((SQLQueryNode)node).invalidateSupportCache();
    }

}

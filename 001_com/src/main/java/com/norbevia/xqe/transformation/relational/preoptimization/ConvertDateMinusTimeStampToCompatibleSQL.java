/*
 * Rewrites a SUBTRACT whose left operand is a date and whose right operand is a timestamp by
 * casting the date to a timestamp, so both sides share a type. passesNodeCondition checks the
 * subtype and both operand types. apply inserts a SQLCast above child 0 and gives it a timestamp
 * SQLDataType, then clears the node's cached support result.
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

// CHECKSTYLE:OFF
/**
 * <pre>
 *          -                          -
 *         / \                        / \
 *        t1  t2         ->        Cast  t2
 *                                 /  \
 *                               t1   Timestamp DataType
 *  Condition : t1 is DateType, t2 is Timestamp Type.
 * </pre>
 */
public class ConvertDateMinusTimeStampToCompatibleSQL extends  RQETransformation {

    /**
     * Constructor.
     */
    public ConvertDateMinusTimeStampToCompatibleSQL() {
        this.mName = "convert date minus timestamp to Standard SQL";
        this.mPassNumbers = new int[] {0};
        this.mTypes = new int[] {SQLNodeTypeEnum.SQLVALUEEXPRESSION};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final IPlanningEnvironment env) {
        XQETrace trace  = env.getTrace();
        // Operand order matters: date minus timestamp qualifies, timestamp minus date does not.
        // The subtype test short-circuits the type reads.
        boolean status =    ((SQLValueExpression) node).getSubType()
                            == SQLValueExpression.SubType.SUBTRACT
                            && ((SQLQueryNode) node.getChild(0)).getDataType().isDate()
                            && ((SQLQueryNode) node.getChild(1)).getDataType().isTimestamp();

        if (status) {
            traceQueryCondition(status, "Expression needs to be converted.", trace);
        } else {
            traceQueryCondition(status, "Expression does not need to be converted.", trace);
        }
        return status;
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {
        IXQENodeFactory factory = env.getNodeFactory();

        // cast the date operand to a timestamp
        SQLCast castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
        // The cast is inserted between the subtraction and its left operand, so the date becomes
        // the cast's first child and the subtraction keeps two children.
        node.getChild(0).insertParent(castNode);
        SQLDataType dType = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        dType.setDataType(TimestampType.TIMESTAMPTYPE);
        // Appended after the date operand, the data type becomes the cast's second child, giving
        // Cast(t1, Timestamp) as in the diagram.
        castNode.addChild(dType);

        ((SQLQueryNode) node).invalidateSupportCache();
    }
}
// CHECKSTYLE:ON

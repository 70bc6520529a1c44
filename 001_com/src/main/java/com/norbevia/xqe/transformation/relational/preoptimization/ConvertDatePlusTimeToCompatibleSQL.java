package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

// CHECKSTYLE:OFF
/**
 * <pre>
 *     +                                 Cast
 *    / \                               /    \
 *  date time        ->               ||     Timestamp DataType
 *                                   /  \
 *                               Cast    Cast
 *                               /  \     /  \
 *                            date char time varchar
 *  Condition : one operand is a Date type and the other is a Time type.
 * </pre>  
 */
public class ConvertDatePlusTimeToCompatibleSQL extends RQETransformation {

    /** Char length of the time part. */
    private static final int TIME_AS_CHAR_LENGTH = 24;
    /** Char length of the date part. */
    private static final int DATE_AS_CHAR_LENGTH = 11;

    /**
     * Public constructor for ConvertDatePlusTimeToCompatibleSQL.
     */
    public ConvertDatePlusTimeToCompatibleSQL() {
        this.mName = "convert date plus time to Standard SQL";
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
        boolean status = ((SQLValueExpression) node).getSubType() == SQLValueExpression.SubType.ADD
                && ((((SQLQueryNode) node.getChild(0)).getDataType().isDate()
                && ((SQLQueryNode) node.getChild(1)).getDataType().isTime())
                    || (((SQLQueryNode) node.getChild(0)).getDataType().isTime()
                       && ((SQLQueryNode) node.getChild(1)).getDataType().isDate()));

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

        //to make the left hand side part of the ADD node the Date part
        if (((SQLQueryNode) node.getChild(0)).getDataType().isTime()) {
            //move the time operand to the right hand side
            node.getChild(0).move(node, 1);
        }
        //cast the whole expression to a timestamp
        SQLCast castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
        // The cast is inserted above before the subtype change, so the concatenation sits under a
        // timestamp cast.
        node.insertParent(castNode);
        SQLDataType targetType = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);

        // type code 52 of the time operand selects the timestamp with time zone
        if (((SQLQueryNode) node.getChild(1)).getDataType().getCCLTypeCode()
                == DataTypeCode.CCLDTYPETIMETZ) {
            targetType.setDataType(DataTypeFactory.getTimestampWithTZType());
        } else {
            targetType.setDataType(DataTypeFactory.getTimestampType());
        }

        castNode.addChild(targetType);

        //converted the add node to a concat node
        SQLValueExpression val = (SQLValueExpression) node;
        //change the subtype name and subtype
        val.setFunctionName(SQLValueExpression.SubType.CONCATENATE.name());
        // The ADD becomes string concatenation of the two character forms, which is then cast back
        // to a timestamp.
        val.setSubType(SQLValueExpression.SubType.CONCATENATE);

        //cast the date operand on the left hand side to char
        castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
        node.getChild(0).insertParent(castNode);
        targetType = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        // The date is cast to fixed CHAR(11) and the time to VARCHAR(24).
        targetType.setDataType(DataTypeFactory.getCharType(DATE_AS_CHAR_LENGTH));
        castNode.addChild(targetType);

        //cast the time operand on the right hand side to varchar
        castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
        node.getChild(1).insertParent(castNode);
        targetType = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        targetType.setDataType(DataTypeFactory.getVarcharType(TIME_AS_CHAR_LENGTH));
        castNode.addChild(targetType);

        ((SQLQueryNode) node).invalidateSupportCache();
    }
}
// CHECKSTYLE:ON

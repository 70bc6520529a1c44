/*
 * For a literal in a foreign query block whose data source does not convert types implicitly,
 * gives a character literal compared against a datetime value an explicit datetime type.
 * passesNodeCondition selects the literal by where it sits, works out the target type, and accepts
 * only datetime targets that the source can take either as a typed literal or through a cast.
 * apply then works out the same type again and picks one of those two routes. The two methods
 * derive the type in the same way, so a change to one derivation must be made in the other as
 * well.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.regex.Matcher;

/**
 * Gives a character literal used against a datetime value an explicit type,
 * either by retyping the literal or by wrapping it in a SQLCast node, for data
 * sources without implicit type conversion.
 */
public class AddExplicitTypeConversion extends RQETransformation
{

    /**
     * Separator between the date part and the time part of a literal; used to tell a timestamp
     * from a plain date.
     */
    private static final String SPACE = " ";

    public AddExplicitTypeConversion()
    {
        super();
        mName = "Normalize SQLComparison node.";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLLITERAL };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        SQLQueryBlock qBlock = ((SQLQueryNode)node).getParentQueryBlock();
        IDataSource dataSource = qBlock.getDataSource();
        SQLLiteral literalNode = (SQLLiteral) node;
        IXQEQueryNode parent = node.getParent();
        IDataType dType = null;

        // The target type comes from whatever the literal is being matched against, so it depends
        // on which kind of parent holds it.
        if (parent.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
        {
            // used to set mDataType of literal node
            SQLExpression leftNode = (SQLExpression) parent.getChild(0);
            SQLExpression rightNode = (SQLExpression) parent.getChild(1);
            // Compares by identity: if the literal is the left operand, the target type is taken
            // from the right operand, and the other way round.
            if (leftNode == node)
                dType = rightNode.getDataType();
            else
                dType = leftNode.getDataType();
        }
        else if (parent.getType() == SQLNodeTypeEnum.SQLVALUELIST)
        {
            // The parent is a value list under an IN, so child 0 of that IN is the tested
            // expression that every listed value must match.
            SQLExpression operand = (SQLExpression) parent.getParent().getChild(0);
            dType = operand.getDataType();
        }
        else if (parent.getType() == SQLNodeTypeEnum.SQLBETWEEN)
        {
            // The literal is a bound of a BETWEEN, never its operand, so the type is taken from
            // the operand at child 0.
            SQLExpression operand = (SQLExpression) parent.getChild(0);
            dType = operand.getDataType();
        }
        else
        {
            // The only other parent that passes the condition is a business date function, where
            // no sibling supplies a type and the literal's own text must decide it.
            String dateStr = literalNode.getValue().getString();
            Matcher matcher = TimestampValue.getPattern().matcher(dateStr);
            // Given we have already determined we need explicit type conversion
            // - determine whether we have timestamp or date.
            if (matcher.matches())
            {
                // A value with a time part after a space splits into two pieces and is typed as a
                // timestamp; a date alone stays in one piece and is typed as a date.
                String[] parts = dateStr.split(SPACE);
                if (parts.length > 1)
                    // timestamp
                    dType = DataTypeFactory.getTimestampType();
                else
                    // date
                    dType = DataTypeFactory.getDateType();
            }
        }
        // When the data source cannot take a typed literal of this type, the literal is wrapped in
        // a cast; the condition has already made sure one of these two routes is available.
        if (!SQLLiteral.isFeatureSupported(dataSource, dType))
        {
            XQENodeFactory factory = penv.getNodeFactory();
            IXQEQueryNode castNode = factory.createNode(SQLNodeTypeEnum.SQLCAST);
            SQLDataType dTypeNode = (SQLDataType) factory
                    .createNode(SQLNodeTypeEnum.SQLDATATYPE);
            dTypeNode.setDataType(dType);
            // The literal goes under the new cast first, and the target type node is added after
            // it, so the cast's children are the value and then the type.
            literalNode.insertParent(castNode);
            castNode.addChild(dTypeNode);
        }
        else
        {
            // With typed literals supported, no new node is needed: the literal is retyped in
            // place, and its value is set again from its string form.
            literalNode.setDataType(dType);
            literalNode.setValue(literalNode.getValue().getString());
        }
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        XQETrace trace = penv.getTrace();
        SQLQueryBlock qBlock = ((SQLQueryNode) node).getParentQueryBlock();
        SQLLiteral literalNode = (SQLLiteral) node;
        // A literal outside any query block, or in a local block, never needs the conversion.
        boolean status = qBlock != null && qBlock.isForeign();

        if (status)
        {
            IDataSource dataSource = qBlock.getDataSource();
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();
            IXQEQueryNode parent = node.getParent();
            // The literal must be a character literal with a parent of one of four kinds: a
            // comparison, a value list inside an IN, a BETWEEN where it is a bound and not the
            // operand, or a business date function.
            status = !capabilities
                    .getBooleanValue("supports.implicitTypeConversion")
                    && ((SQLExpression) node).isCharacterLiteral()
                    && (parent.getType() == SQLNodeTypeEnum.SQLCOMPARISON
                            || (parent.getType() == SQLNodeTypeEnum.SQLVALUELIST && parent
                                    .getParent().getType() == SQLNodeTypeEnum.SQLIN) || (parent
                            .getType() == SQLNodeTypeEnum.SQLBETWEEN && parent
                            .getChild(0) != node) || (parent.getType() == SQLNodeTypeEnum.SQLFUNCTION && ((SQLFunction) parent)
                            .isBusinessDateFunction()));
            if (status)
            {
                IDataType dType = null;
                if (parent.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
                {
                    SQLExpression leftNode = (SQLExpression) parent.getChild(0);
                    SQLExpression rightNode = (SQLExpression) parent.getChild(1);
                    if (leftNode == node)
                        dType = rightNode.getDataType();
                    else
                        dType = leftNode.getDataType();
                }
                else if (parent.getType() == SQLNodeTypeEnum.SQLVALUELIST)
                {
                    SQLExpression operand = (SQLExpression) parent.getParent().getChild(0);
                    dType = operand.getDataType();
                }
                else if (parent.getType() == SQLNodeTypeEnum.SQLBETWEEN)
                {
                    SQLExpression operand = (SQLExpression) parent.getChild(0);
                    dType = operand.getDataType();
                }
                else
                {
                    String dateStr = literalNode.getValue().getString();
                    Matcher matcher = TimestampValue.getPattern().matcher(dateStr);
                    // Given we have already determined we need explicit type
                    // conversion - determine whether we have timestamp or date.
                    if (matcher.matches())
                    {
                        String[] parts = dateStr.split(SPACE);
                        if (parts.length > 1)
                            // timestamp
                            dType = DataTypeFactory.getTimestampType();
                        else
                            // date
                            dType = DataTypeFactory.getDateType();
                    }
                }
                // Only datetime targets count, so a character literal compared with, for example,
                // a numeric column is left unchanged. A function argument that does not match the
                // timestamp pattern leaves the type null and is rejected here.
                status = dType != null && dType.getSubType() == DataSubType.DATETIMETYPE;
                // The cast check is given both the target type and the literal's current type,
                // because the cast converts from the latter to the former.
                if (status)
                    status = SQLLiteral.isFeatureSupported(dataSource, dType)
                            || SQLCast.isFeatureSupported(capabilities, new IDataType[] { dType,
                                    literalNode.getDataType() });
            }
        }
        if (status)
            traceQueryCondition(status, "Explicit type conversion required.", trace);
        else
            traceQueryCondition(status, "Explicit type conversion is not required.", trace);
        return status;
    }
}

/*
 * Rewrites timestamp literals whose time of day is exactly midnight into date literals when they
 * are compared with a column reference in an Oracle query block during pass 1. passesNodeCondition
 * first requires the configuration switch and an Oracle data source on the enclosing query block,
 * then checks the predicate shape and whether at least one literal qualifies through
 * literalNeedConversion. apply repeats the literal scan on the same children and converts every
 * qualifying literal in place.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation for Oracle timestamp conversion
 * 
 */
public final class ConvertOracleTimestamp extends RQETransformation
{
    /**
     * Constructor
     */
    public ConvertOracleTimestamp()
    {
        mName = "Convert oracle timestamp literal with 0 time to date.";
        mPassNumbers = new int[] { 1 };
        // Each registered predicate type has its own shape check: a comparison needs a column
        // reference on one side and a literal on the other, while BETWEEN and IN need a column
        // reference as their first child.
        mTypes = new int[] { SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLIN, SQLNodeTypeEnum.SQLBETWEEN };
    }

    /**
     * Perform the transformation.
     * 
     * @param node
     *        The top node to apply transformation to.
     * @param pPlanningEnvironment
     *        The pPlanningEnvironment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment pPlanningEnvironment)
    {
        IXQEQueryNode curNode = node;

        if (node.getType() == SQLNodeTypeEnum.SQLIN)
        {
            // For IN the literals sit under the second child, the value list, rather than directly
            // under the predicate.
            curNode = node.getChild(1);
        }

        IXQEQueryNode[] targets = curNode.getChildrenOfType(SQLNodeTypeEnum.SQLLITERAL);

        for (IXQEQueryNode nodeTarget : targets)
        {
            SQLLiteral target = (SQLLiteral)nodeTarget;
            Value value = target.getValue();
            if (literalNeedConversion(value))
            {
                // A fresh date value is filled from the timestamp and replaces the literal's
                // value, changing the literal's type from timestamp to date.
                DateValue dateValue = (DateValue)DataTypeFactory.getDateType().createValue();
                dateValue.set(value);
                target.setValue(dateValue);
            }
        }
    }

    /**
     * Check any conditions which would prevent node from being transformed.
     * @param node The node to check.
     * @param pPlanningEnvironment The planning environment.
     * @return True if the node may be transformed.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment pPlanningEnvironment)
    {
        // The property defaults to the empty string, so an unset property disables the
        // transformation; the comparison ignores case.
        if (!"ORACLE:TRUE".equalsIgnoreCase((String)pPlanningEnvironment.getMultiRequestContext().fetchXQEConfigurationProperty("queryExecution.convertOracleTimestamp[@value]", ""))) return false;
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        if (pQueryBlock == null) return false;
        IDataSource dataSource = pQueryBlock.getDataSource();
        if (dataSource == null) return false;
        if (!DataSourceTypeEnum.isOracle(dataSource.getType())) return false;

        if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
        {
            IXQEQueryNode target;
            // Only literal-versus-column comparisons qualify, in either order;
            // literal-versus-literal or column-versus-column returns false.
            switch (node.getChild(0).getType())
            {
                case SQLNodeTypeEnum.SQLLITERAL:
                    if (node.getChild(1).getType() == SQLNodeTypeEnum.SQLFID) target = node.getChild(0);
                    else return false;
                    break;
                case SQLNodeTypeEnum.SQLFID:
                    if (node.getChild(1).getType() == SQLNodeTypeEnum.SQLLITERAL) target = node.getChild(1);
                    else return false;
                    break;
                default:
                    return false;
            }
            if (target == null) return false;
            Value literalValue = ((SQLLiteral)target).getValue();
            if (literalNeedConversion(literalValue)) return true;

        }
        else if (node.getType() == SQLNodeTypeEnum.SQLBETWEEN)
        {
            if (node.getChild(0).getType() != SQLNodeTypeEnum.SQLFID) return false;
            IXQEQueryNode[] targets = node.getChildrenOfType(SQLNodeTypeEnum.SQLLITERAL);
            for (IXQEQueryNode nodeTarget : targets)
            {
                Value literalValue = ((SQLLiteral)nodeTarget).getValue();
                if (literalNeedConversion(literalValue)) return true;
            }
        }
        else
        {
            if (node.getChild(0).getType() != SQLNodeTypeEnum.SQLFID) return false;
            // Non-literal entries in the value list are skipped, so a mixed list passes if any of
            // its literals qualifies.
            IXQEQueryNode[] targets = node.getChild(1).getChildren();
            for (IXQEQueryNode nodeTarget : targets)
            {
                if (nodeTarget.getType() == SQLNodeTypeEnum.SQLLITERAL)
                {
                    Value literalValue = ((SQLLiteral)nodeTarget).getValue();
                    if (literalNeedConversion(literalValue)) return true;
                }
            }
        }

        return false;
    }

    private boolean literalNeedConversion(Value literalValue)
    {
        // Only the TIMESTAMP2 type code is considered; for any other type this method returns
        // false.
        if (literalValue.getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPETIMESTAMP2)
        {
            DateTimeValue value = (DateTimeValue)literalValue;
            // All four time fields must be zero: a literal at 00:00:00 with 0 nanoseconds
            // qualifies, while one with 1 nanosecond stays a timestamp.
            if (value.getHour() == 0 && value.getMinute() == 0 && value.getSecond() == 0 && value.getNanoseconds() == 0) return true;
        }
        return false;
    }
}

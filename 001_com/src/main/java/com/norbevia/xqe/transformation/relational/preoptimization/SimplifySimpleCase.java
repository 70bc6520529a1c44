package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * SimplifySimpleCase transformation (RQE) Type : ExQueryNode ExpressionType :
 * SimpleCase Condition : The simple case statements Match expression or
 * ValueList is a single literal
 */
public class SimplifySimpleCase extends RQETransformation
{
    public SimplifySimpleCase()
    {
        mName = "Simplify simple case expression.";
        mPassNumbers = new int[] { 5, 10 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLSIMPLECASE };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // get the first child, which is the match expression
        SQLLiteral inputExpr = (SQLLiteral) node.getChild(0);

        // from the match expression decide if its always true or not. If its
        // always true make the result of its respective
        // WHEN the value of the simple CASE. If its always false, remove
        // it.

        IXQEQueryNode vList = node.getChild(1);
        IXQEQueryNode[] whenClauses = vList.getChildren();
        IDataType dataType = ((SQLQueryNode) node).getDataType();

        // Each WHEN is visited in order, so only the first WHEN whose value matches the literal
        // can take effect; later WHENs are never examined.
        for (int i = 0; i < whenClauses.length; i++)
        {
            IXQEQueryNode whenClause = whenClauses[i];
            IXQEQueryNode resultExpr = whenClause.getChild(0);
            // Only literal WHEN values are decided here; a non-literal WHEN is left in place and
            // the loop moves on.
            if (resultExpr.getType() == SQLNodeTypeEnum.SQLLITERAL)
            {

                {
                    // if the match is always true, then remove this when and all
                    // the whens after it and make its result the SimpleCase's result
                    boolean bValue = inputExpr.isSameExpression(resultExpr, false);
                    if (bValue)
                    {
                        // Once a WHEN matches, no later WHEN can be reached, so it and every WHEN
                        // after it are detached together.
                        for (int j = i; j < whenClauses.length; j++)
                            whenClauses[j].detach();
                        // if no when clauses are left, then
                        // replace the SIMPLECASE with the result

                        if (vList.getNumberChildren() == 0)
                        {
                            // The matched WHEN is detached before this point, so its result is
                            // taken from the detached clause, not from the value list.
                            IXQEQueryNode exprNode = whenClause.getChild(1).detach();
                            // A bare null result carries no type, so it is wrapped in a cast to
                            // keep the CASE's data type.
                            if (exprNode.getType() == SQLNodeTypeEnum.SQLNULL)
                                exprNode = buildCastNode(environment, exprNode, dataType);
                            node.exchange(exprNode);
                            return;
                        }
                        else
                        {
                            // if the ELSE is there, get rid of it
                            if (node.getNumberChildren() > 2)
                                node.getChild(2).detach();
                            // then add the result as ELSE
                            node.addChild(whenClause.getChild(1));
                            // Earlier non-matching literal WHENs remain, so the CASE must stay;
                            // the matched result becomes its ELSE and replaces any old one.
                            return;
                        }
                    }
                    else
                    {
                        // remove the when clause
                        whenClause.detach();
                        // Every WHEN has now been ruled out, so the CASE yields its ELSE, or a
                        // null when no ELSE was given.
                        if (vList.getNumberChildren() == 0)
                        {
                            IXQEQueryNode exprNode;
                            if (node.getNumberChildren() > 2)
                                exprNode = node.getChild(2).detach();
                            else
                                exprNode = factory.createNode(SQLNodeTypeEnum.SQLNULL);

                            // This also covers an explicit ELSE that is itself a null literal.
                            if (exprNode.getType() == SQLNodeTypeEnum.SQLNULL)
                                exprNode = buildCastNode(environment, exprNode, dataType);

                            node.exchange(exprNode);
                            return;
                        }
                    }
                }
            }
        }
    }

    // Wraps a null result in a cast to the data type of the simple case
    // expression.
    private IXQEQueryNode buildCastNode(IPlanningEnvironment environment, IXQEQueryNode exprNode, IDataType dataType)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // The cast node takes the expression first and the data type node second; that order is
        // built here.
        SQLDataType dTypeNode = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        dTypeNode.setDataType(dataType);
        IXQEQueryNode castNode = factory.createNode(SQLNodeTypeEnum.SQLCAST);
        castNode.addChild(exprNode);
        castNode.addChild(dTypeNode);
        return castNode;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {

        XQETrace trace = environment.getTrace();
        boolean status = false;

        // check if the match expression is a literal and some when value is a literal
        if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL)
        {
            IXQEQueryNode whenClauses[] = node.getChild(1).getChildren();

            int i = 0;
            // One literal WHEN value is enough to qualify; the loop stops at the first one found.
            while ((i < whenClauses.length) && (status == false))
            {
                status = ((whenClauses[i].getChild(0)).getType() == SQLNodeTypeEnum.SQLLITERAL);
                i++;
            }
        }

        // Cases whose data type has CCL type code 22 are excluded even when literals match.
        if (status)
        {
            // skip expressions whose CCL type code is 22
            status = ((SQLQueryNode) node).getDataType().getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT;
        }
        // compile the trace results
        if (status)
            traceQueryCondition(status, "Simple case expression can be simplified.", trace);
        else
            traceQueryCondition(status, "Simple case expression cannot be simplified.", trace);
        return status;
    }
}

/*
 * Gives a query with no FROM clause a one-row, one-column derived table, so that it still has a
 * source to select from. passesNodeCondition lets the rewrite through only when the node has no
 * SQL FROM clause child. apply then places a FROM clause under the query node. Inside it goes a
 * range variable named after the query, with the single derived column c1. That variable holds a
 * table value constructor with one row containing the varchar literal "dummy".
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class CreateValueTable extends RQPTransformation
{
    public CreateValueTable()
    {
        mName = "CreateValueTable"; //$NON-NLS-1$
        // Registered for pass 44 and for the RQPQUERY and RQPSUMMARYQUERY node types.
        mPassNumbers = new int[]
        {44};
        mTypes = new int[]
        {RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY};
    }

    @Override
    public void apply(IXQEQueryNode input, PlanningEnvironment planEnv)
    {
        RQPQuery rootQuery = (RQPQuery) input;
        IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
        // transform MIM to dummy 1 row table.
        IXQEQueryNode sqlFrom = nodeFactory
        .createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
        // Once this FROM clause is attached, a later passesNodeCondition call on the same node
        // returns false, so the rewrite is not applied to it a second time.
        rootQuery.addChild(sqlFrom);

        SQLRangeVar sqlRangeVar = (SQLRangeVar) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        sqlFrom.addChild(sqlRangeVar);
        sqlRangeVar.setName(rootQuery.getName());
        List<String> derivedColumnList = new ArrayList<String>();
        // A single derived column, c1, matches the single literal in the row constructor below,
        // giving a table of one row and one column.
        derivedColumnList.add("c1"); //$NON-NLS-1$
        sqlRangeVar.setDerivedColumnList(derivedColumnList);
        IXQEQueryNode sqlTableValueConstructor = nodeFactory
        .createNode(SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR);
        sqlRangeVar.addChild(sqlTableValueConstructor);

        IXQEQueryNode sqlRowValueConstructor = nodeFactory
        .createNode(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
        sqlTableValueConstructor.addChild(sqlRowValueConstructor);
        SQLLiteral sqlLiteral = (SQLLiteral) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLLITERAL);
        sqlRowValueConstructor.addChild(sqlLiteral);
        // Typed as the default varchar because the literal's value is the string "dummy".
        sqlLiteral.setDataType(VarcharType.DEFAULTVARCHARTYPE);
        sqlLiteral.setValue("dummy"); //$NON-NLS-1$
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv)
    {
        XQETrace xqeTrace = planEnv.getTrace();
        // a query that already has a FROM clause references the model
        if (null != node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE))
        {
            traceNodeCondition(false, "Query has reference to model.", xqeTrace); //$NON-NLS-1$
            return false;
        }
        return true;
    }
}

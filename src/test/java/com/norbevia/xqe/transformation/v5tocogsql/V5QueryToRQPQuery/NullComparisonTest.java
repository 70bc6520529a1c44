/*
 * Tests for the rule that turns comparisons with a NULL literal into null tests, run through the
 * rule's overloads that take IPlanningEnvironment. Each test puts a small SQL predicate under a
 * parent node, applies the rule and checks what is left in the parent, or in the IN operands,
 * afterwards.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/** Comparisons and IN lists with NULL, on plain input. */
class NullComparisonTest
{
    /** Held as the interface, so that calls reach the rules' own overloads. */
    private IPlanningEnvironment env;
    private IXQENodeFactory factory;

    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        // A PlanningEnvironment is returned and stored in the interface-typed field.
        factory = env.getNodeFactory();
    }

    private IXQEQueryNode node(int type, IXQEQueryNode... children)
    {
        IXQEQueryNode n = factory.createNode(type);
        for (IXQEQueryNode child : children)
            n.addChild(child);
        return n;
    }

    private SQLColumn column(String table, String name)
    {
        // The column is qualified by table name, so column("T", "c") stands for T.c.
        SQLColumn column = (SQLColumn) factory.createNode(301005);
        column.setTableName(table);
        column.setName(name);
        return column;
    }

    private SQLLiteral literal()
    {
        // Every literal built here holds the Boolean TRUE, so it is never a NULL.
        SQLLiteral literal = (SQLLiteral) factory.createNode(301031);
        literal.setValue(BooleanValue.TRUE);
        return literal;
    }

    @Test
    void equalityWithNullBecomesIsNullThoughTheTestedExpressionHoldsALiteral()
    {
        // The left side wraps a column together with a literal, and the right side is the null
        // node, code 301050.
        SQLComparison comparison = (SQLComparison) node(301026, node(301072, column("T", "c"), literal()), node(301050));
        comparison.setSubType(SQLComparison.SubType.EQUAL);
        IXQEQueryNode filter = node(301027, comparison);

        // The comparison needs a parent, because the rule replaces it there.
        new ReplaceNullValuesWithIsNull().apply(comparison, env);

        // The filter's child now has code 301024 in place of the comparison, even though a literal
        // sits inside the left side.
        assertEquals(301024, filter.getChild(0).getType());
    }

    @Test
    void nullsInsideTheTestedExpressionOfAnInListStay()
    {
        // A null node inside the expression being tested is part of that expression, not one of
        // the listed values.
        IXQEQueryNode coalesce = node(301072, column("T", "c"), node(301050));
        IXQEQueryNode valueList = node(301030, literal(), node(301050));
        IXQEQueryNode in = node(301076, coalesce, valueList);
        node(301027, in);

        new ReplaceNullValuesWithIsNull().apply(in, env);

        // The tested expression keeps both of its children.
        assertEquals(2, coalesce.getNumberChildren());
        // Of the two listed values, only the TRUE literal remains.
        assertEquals(1, valueList.getNumberChildren());
    }
}

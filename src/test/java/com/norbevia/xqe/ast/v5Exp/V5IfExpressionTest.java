package com.norbevia.xqe.ast.v5Exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.data.types.IntegerType;

/** The result type of an if-then-else expression. */
class V5IfExpressionTest
{
    /** A branch that ends in an expression without a typed node gives the other branch's type. */
    @Test
    void typesAnIfWhoseThenBranchHasNoTypedNode()
    {
        V5IfExpression ifExpression = new V5IfExpression();
        V5LiteralValue condition = new V5LiteralValue();
        V5LiteralValue elseValue = new V5LiteralValue();
        elseValue.setDataType(IntegerType.INTEGERTYPE);
        ifExpression.addChildNonIndexed(condition);
        // The then branch is a bare expression with no typed node, so typing must fall through to
        // the else value.
        ifExpression.addChildNonIndexed(new V5Expression());
        ifExpression.addChildNonIndexed(elseValue);
        // The timeout turns a call that never returns into a failed test instead of a run that
        // hangs.
        assertEquals(IntegerType.INTEGERTYPE, assertTimeoutPreemptively(Duration.ofSeconds(10), ifExpression::getDataType));
    }
}

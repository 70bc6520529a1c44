/*
 * Builds a double value in the NULL state and a double value of 5, then runs the IS operator
 * through ResultSetProcessor.performOp: 5 IS the null value must be false, and the null value IS a
 * copy of itself must be true.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;

/** The IS operator on plain values, as an MDX "x IS NULL" comparison reaches it. */
class ResultSetProcessorTest
{
  @Test
  void isComparesAgainstANullValue() throws Exception
  {
    Value nullValue = DataValueFactory.createDoubleValue();
    nullValue.setState(ValueState.NULL);
    Value five = DataValueFactory.createDoubleValue();
    five.set(5.0);
    ResultSetProcessor processor = new ResultSetProcessor(null);
    // All nine entries of the null-behaviour array are left null.
    NullBehavior[] nulls = new NullBehavior[9];

    Object r = processor.performOp(null, five, nullValue, null, ResultSetProcessor.IS_OPERATOR, nulls);
    assertFalse(((BooleanValue) r).getBoolean());
    // A copy rather than the same object, so the true result rests on both operands being NULL and
    // not on identity.
    r = processor.performOp(null, nullValue, nullValue.copy(), null, ResultSetProcessor.IS_OPERATOR, nulls);
    assertTrue(((BooleanValue) r).getBoolean());
  }
}

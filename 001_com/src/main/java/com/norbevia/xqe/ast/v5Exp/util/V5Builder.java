/*
 * Static helpers that build V5 expression nodes through a caller-supplied node factory and fill
 * them in: a literal that carries a value and that value's data type, and a logical OR over two
 * boolean operands.
 */
package com.norbevia.xqe.ast.v5Exp.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.data.values.Value;

public final class V5Builder {

  private V5Builder() {
  };

  public static V5LiteralValue createV5LiteralValue(IXQENodeFactory nodeFactory, Value value) {
    // The cast assumes the factory returns a V5LiteralValue for this node type; the data type is
    // read from the value so both stay in step.
    V5LiteralValue literalValue = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
    literalValue.setDataType(value.getDataType());
    literalValue.setValue(value);
    return literalValue;
  }

  public static V5LogicalExpression createV5OrOperator(IXQENodeFactory nodeFactory,
      AbstractV5BooleanExpression boolean1, AbstractV5BooleanExpression boolean2) {
    V5LogicalExpression orOperator = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
    // sub type 1 is the logical OR
    orOperator.setSubType(V5LogicalExpression.SUBTYPE_OR);
    // Children are added in argument order, so boolean1 is child 0 and boolean2 is child 1.
    orOperator.addChild(boolean1);
    orOperator.addChild(boolean2);

    return orOperator;
  }

}

package com.norbevia.xqe.ast.v5Exp.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ASTMemberForecastFunctionMendsTest
{
  @Test
  void parsedForecastParametersMapToTheirV5Positions()
  {
    // Parsed order: valueY, valueX, starts at, history, context tuple, modeled set, type.
    int[] v5Indexes = new int[ASTMemberForecastFunction.Parameter.getParameterNumber()];
    for (int i = 0; i < v5Indexes.length; i++)
      v5Indexes[i] = ASTMemberForecastFunction.Parameter.mapToV5Index(i);
    assertEquals("[0, 1, 2, 3, 5, 6, 4]", java.util.Arrays.toString(v5Indexes));
  }
}

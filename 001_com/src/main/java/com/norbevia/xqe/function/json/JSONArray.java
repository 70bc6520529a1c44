/*
 * Builds a JSON array text from the call's arguments. The first argument selects how nulls are
 * handled, and every later argument becomes one element, written through getJSONLiteral and joined
 * by ", " inside brackets.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class JSONArray extends JSONFunction {
  public static final byte[][] ACCEPTED_TYPES = { { 45 }, DataTypeCode.ALL_TYPES };

  public JSONArray() {
    super("JSONArray", ACCEPTED_TYPES, true, 1);
  }

  @Override
  public void execute(final XDataContext context, final IParameterEvaluator pEvaluator, final IValue outputArg)
      throws XQERuntimeException {
    Value output = (Value) outputArg;

    IValue[] values = pEvaluator.getParameters(context); // args[0] is always JSON_ON_NULL, whether explicited or not.
    // Only the exact, case-sensitive text "ABSENT ON NULL" drops null elements; a null option or
    // any other text keeps them.
    boolean absentOnNull = !((values[0]).isNull()) && ((values[0]).toString().equals("ABSENT ON NULL"));

    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append("[");
    // For ABSENT ON NULL with elements 1, null, 2, the null is skipped and the two remaining
    // literals get a single separator.
    for (int i = 1; i < values.length; i += 1) {
      Value v = (Value) values[i];

      if (v.isNull() && absentOnNull)
        continue;

      // separator only once an element has already been written
      if (sBuilder.length() > 1)
        sBuilder.append(", ");
      sBuilder.append(v.getJSONLiteral());
    }
    sBuilder.append("]");

    output.set(sBuilder.toString());
  }
}

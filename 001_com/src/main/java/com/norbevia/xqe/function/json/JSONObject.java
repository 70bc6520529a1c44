/*
 * Builds a JSON object text from a null-handling option followed by alternating key and value
 * arguments. Each member is written as the quoted key, a colon and the value's getJSONLiteral
 * form, with members separated by ", ".
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class JSONObject extends JSONFunction {
  private static final String CLOSE_BRACE = "}";
  private static final String COLON = ":";
  private static final String DOUBLE_QUOTE = "\"";
  private static final String COMMA_SPACE = ", ";
  private static final String OPEN_BRACE = "{";

  public static final byte[][] ACCEPTED_TYPES = { { 1, 107 }, DataTypeCode.ALL_TYPES };

  public JSONObject() {
    super("JSONObject", ACCEPTED_TYPES, true, 1);
  }

  @Override
  public void execute(final XDataContext context, final IParameterEvaluator pEvaluator, final IValue outputArg)
      throws XQERuntimeException {
    Value output = (Value) outputArg;

    IValue[] values = pEvaluator.getParameters(context); // args[0] is always JSON_ON_NULL, whether explicited or not.
    // Matches "ABSENT ON NULL" exactly and case-sensitively; a null option or any other text keeps
    // null members.
    boolean absentOnNull = !((values[0]).isNull()) && ((values[0]).toString().equals("ABSENT ON NULL"));

    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append(OPEN_BRACE);
    // remaining arguments come in key/value pairs
    for (int i = 1; i < values.length; i += 2) {
      // Each value sits right after its key, so i steps by two: keys are at indices 1, 3, 5 and
      // values at 2, 4, 6.
      Value value = (Value) values[i + 1];

      // With ABSENT ON NULL, pairs a=1 and b=null produce only the member for a; the whole member
      // for b is dropped, key included.
      if (value.isNull() && absentOnNull)
        continue;

      // separator only once a member has already been written
      if (sBuilder.length() > OPEN_BRACE.length())
        sBuilder.append(COMMA_SPACE);
      sBuilder.append(DOUBLE_QUOTE);
      // The key is written through its string form without escaping, unlike the value.
      sBuilder.append(values[i]);
      sBuilder.append(DOUBLE_QUOTE);
      sBuilder.append(COLON);
      sBuilder.append(value.getJSONLiteral());
    }
    sBuilder.append(CLOSE_BRACE);

    output.set(sBuilder.toString());
  }
}

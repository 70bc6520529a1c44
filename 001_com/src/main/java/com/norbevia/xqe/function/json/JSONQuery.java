/*
 * Evaluates a JSON path against the first argument's text and writes the matched result to a JSON
 * value. The third argument chooses how a failed or empty read is reported.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.json.JsonPathUtils;

public class JSONQuery extends JSONFunction {
  private static final byte[][] ACCEPTED_TYPES = { { 45 }, { 45 }, { 1, 107 } };

  /**
   * Equals 2, the index of the error option, and is passed as the variable start index.
   */
  private static final int VAR_START = ACCEPTED_TYPES.length - 1;

  public JSONQuery() {
    super("JSONQuery", ACCEPTED_TYPES, true, VAR_START);
  }

  @Override
  public void execute(final XDataContext context, final IParameterEvaluator pEvaluator, final IValue outputArg) {
    com.norbevia.xqe.data.values.JSONValue output = (com.norbevia.xqe.data.values.JSONValue) outputArg;

    IValue[] values = pEvaluator.getParameters(context);
    IValue content = values[0];
    IValue path = values[1];
    IValue errorOption = values[2];

    Object jsonObj;

    try {
      jsonObj = JsonPathUtils.read(content.toString(), path.toString());
    } catch (RuntimeException e) {
      // Only ERROR ON ERROR, compared ignoring case, rethrows. Every other option turns the
      // failure into a null result.
      if (!errorOption.isNull() && "ERROR ON ERROR".equalsIgnoreCase(errorOption.toString())) {
        throw e;
      }
      // ignore others
      jsonObj = null;
    }

    if (jsonObj == null) {
      // A null option or EMPTY ON ERROR writes "{}" marked OK; any other option, such as NULL ON
      // ERROR, leaves the output null.
      if (errorOption.isNull() || errorOption.toString().equalsIgnoreCase("EMPTY ON ERROR")) {
        output.set("{}");
        output.setState(ValueState.OK);
      } else {
        output.setNull();
      }
    } else {
      output.set(jsonObj);
    }
  }
}

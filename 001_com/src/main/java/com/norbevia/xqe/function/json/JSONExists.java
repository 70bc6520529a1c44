/*
 * Returns true when a JSON path, read with JsonPathUtils against the first argument's text, yields
 * a non-null result, and false otherwise.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.json.JsonPathUtils;
import com.jayway.jsonpath.InvalidPathException;

public class JSONExists extends BooleanFunction {
  public static final byte[][] ACCEPTED_TYPES = { { 45 }, { 45, 114 } };

  public JSONExists() {
    super("JSONExists", ACCEPTED_TYPES, false);
  }

  @Override
  public void execute(final XDataContext context, final IParameterEvaluator pEvaluator, final IValue outputArg)
      throws XQERuntimeException {
    BooleanValue output = (BooleanValue) outputArg;
    IValue[] values = pEvaluator.getParameters(context);
    IValue content = values[0];
    IValue path = values[1];

    String jsonText = content.toString();

    Object jsonObj;
    try {
      // Only InvalidPathException is caught here. Any other exception from the read propagates to
      // the caller instead of producing false.
      jsonObj = JsonPathUtils.read(jsonText, path.toString());
    } catch (InvalidPathException e) {
      jsonObj = null;
    }

    // an invalid path counts as not found
    if (jsonObj == null) {
      // A read that returns null is reported the same way as an invalid path.
      output.set(false);
    } else {
      output.set(true);
    }
  }
}

/*
 * Implements a boolean function that checks whether a character argument parses as JSON, using the
 * imported JSON.parse.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.json.java.JSON;

import java.io.IOException;

/**
 * Returns TRUE if the input string has valid JSON syntax.
 * <p>
 * <PRE>
 * {@code <str> IS_JSON }
 * </PRE>
 */
@SuppressWarnings("javadoc")
public class IsJson extends BooleanFunction {
  public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_CHARACTER_TYPES };

  public IsJson() {
    super("IsJson", ACCEPTED_TYPES);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    Value input = (Value) pEvaluator.getParameter(context,0);
    BooleanValue output = (BooleanValue) outputArg;
    // Starts as TRUE and is cleared only when parsing throws IOException, the case treated as
    // invalid syntax.
    boolean result = true;
    try {
      JSON.parse(input.getString());
    } catch(NullPointerException e) {
      throw new XQERuntimeException(e);
    } catch(UnsupportedOperationException e) {
      throw new XQERuntimeException(e);
    } catch(IOException e) {
      result = false;
    }
    output.set(result);
  }
}

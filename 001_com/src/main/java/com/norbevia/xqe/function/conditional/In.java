package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Tests if the expression is equal to any value in a set of expressions.
 * 
 * <pre>
 * {@code <expression> IN expression-1, expression-2, ..., expression-N}
 * </pre>
 *  If any of expression-1, expression-2, ..., expression-N is an array,
 *  each element of that array is treated as if it were an expression
 *  in the IN list.
 *  
 */
@SuppressWarnings("javadoc")
public class In extends BooleanFunction {
  private static final long serialVersionUID = 1L;
  public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES,
      DataTypeCode.ALL_TYPES };

  public In() {
    super("In", ACCEPTED_TYPES);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    int nArgs = pEvaluator.getParameterCount();
    BooleanValue output = (BooleanValue) outputArg;
    boolean retval = false;
    // Evaluate the first argument outside of the loop because it
    // is compared repeatedly.
    IValue input1 = pEvaluator.getParameter(context,0);
    // With only the left operand there is no list, so the result is FALSE rather than NULL.
    if (nArgs==1) {
      output.set(retval);
      return;
    }
    // A NULL left operand gives NULL, but a NULL list entry only fails to compare and never makes
    // the result NULL.
    if (input1.isNull()) {
      output.setNull();
      return;
    }
    // The loop stops after the first match, so later list arguments are not evaluated.
    for (int i = 1; i < nArgs && !retval; i++) {
      IValue val = pEvaluator.getParameter(context,i);
      // Array arguments are flattened, so each element is compared as its own list entry.
      if (val instanceof ArrayValue) {
        ArrayValue arrayVal = (ArrayValue)val;
        IValue[] paramValues = arrayVal.getValues();
        for (int j = 0; j < paramValues.length; j++) {
          if (input1.compareTo(paramValues[j]) ==0) {
            retval = true;
            break;
          }
        }
      } else {
        if (input1.compareTo(val) ==0) {
          retval = true;
          break;
        }
      }
    }
    output.set(retval);
  }
}

/*
 * Aggregates one argument over a group of rows into a JSON array text. The engine obtains a State
 * through initialize, feeds each row to iterate, and asks getResult for the text. The State keeps
 * a row count and copies of the non-null inputs, in arrival order.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;

public class JSONArrayAgg extends SetFunction {
  public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES };

  public JSONArrayAgg() {
    super("JSONArrayAgg", ACCEPTED_TYPES, false, 1);
  }

  public static class State implements ISetFunctionState {
    private List<IValue> accumulator;
    /**
     * Counts every iterated row, null inputs included, and is the number getCount reports.
     */
    private int count;

    public State() {
      this.accumulator = new ArrayList<IValue>();
      this.count = 0;
    }

    public State(XDataContext context) {
      this();
    }

    @Override
    public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
      IValue input = pEvaluator.getParameter(context, 0);

      ++count;

      if (input.isNull())
        return;

      // Stores a copy of the input rather than the parameter's value object itself.
      accumulator.add((IValue) input.copy());
    }

    @Override
    public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
    }

    @Override
    public long getCount() {
      return count;
    }

    @Override
    public void getResult(XDataContext context, IValue output) {
      Value value = (Value) output;

      // A group with no rows, or with only null inputs, yields a null result rather than an empty
      // array.
      if (count == 0 || accumulator.isEmpty()) {
        value.setNull();
        return;
      }

      StringBuilder sBuilder = new StringBuilder();
      sBuilder.append("[");

      int i = 0;
      for (IValue v : accumulator) {
        // For inputs 1, null, 3, count is 3 but only two values are stored, so the output is two
        // literals separated by one ", ".
        if (i++ > 0)
          sBuilder.append(", ");

        Value currentValue = (Value) v;
        sBuilder.append(currentValue.getJSONLiteral());
      }

      sBuilder.append("]");

      value.set(sBuilder.toString());
    }

    @Override
    public void terminate(XDataContext context) {
    }
  }

  @Override
  public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type) {
    return new State(context);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
    return DataTypeFactory.getJSONType();
  }

}

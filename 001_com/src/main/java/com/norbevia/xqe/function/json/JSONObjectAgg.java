/*
 * Aggregates key and value arguments over a group of rows into one JSON object text. Each iterate
 * call formats a row as a "key":literal member string and stores it, and getResult joins the
 * stored members with ", " inside braces. The engine creates the State through initialize and
 * reads the row count from getCount.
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

public class JSONObjectAgg extends SetFunction {
  public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TEXT_TYPES, DataTypeCode.ALL_TYPES,
      DataTypeCode.ALL_TYPES };

  public JSONObjectAgg() {
    super("JSONObjectAgg", ACCEPTED_TYPES, false);
  }

  public static class State implements ISetFunctionState {
    /**
     * Holds finished member strings rather than values, so each row is formatted once, in iterate.
     */
    private List<String> accumulator;
    private int count;

    public State() {
      this.accumulator = new ArrayList<String>();
      this.count = 0;
    }

    public State(XDataContext context) {
      this();
    }

    @Override
    public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
      IValue key = pEvaluator.getParameter(context, 0);
      IValue value = pEvaluator.getParameter(context, 1);

      ++count;

      // A row with a null key is counted but adds no member. A null value with a non-null key is
      // still written, as its JSON literal.
      if (key.isNull())
        return;

      // The value is written as a JSON literal, so text values are quoted and escaped.
      accumulator.add(String.format("\"%s\":%s", key, ((Value) value).getJSONLiteral()));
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

      // No rows, or only null keys, give a null result instead of "{}".
      if (count == 0 || accumulator.isEmpty()) {
        value.setNull();
        return;
      }

      StringBuilder sBuilder = new StringBuilder();
      sBuilder.append("{");

      int i = 0;
      // Duplicate keys are not merged: two rows with key a produce two members named a, in arrival
      // order.
      for (String kv : accumulator) {
        if (i++ > 0)
          sBuilder.append(", ");

        sBuilder.append(kv);
      }

      sBuilder.append("}");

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

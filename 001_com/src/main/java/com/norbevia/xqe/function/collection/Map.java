/*
 * Implements a scalar function that builds a map from alternating key and value arguments. The
 * map's key and value types are fixed from the first pair's argument types. Execution then walks
 * the evaluated arguments two at a time, storing each key's plain object form against its value in
 * the output MapValue.
 */
package com.norbevia.xqe.function.collection;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MapValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The MAP function constructs a map from <k,v> pairs;
 * <p>
 * MAP( key,value [, key,value] * )
 * <p>
 * <pre>
 * For example, MAP(1, 'cheap', 2, 'expensive') returns map <1 --> 'cheap', 2 --> 'expensive'>
 * </pre>
 * 
 */
@SuppressWarnings("javadoc")
public class Map extends ScalarFunction {
  
  public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES,
                                                 DataTypeCode.ALL_TYPES,
                                                 DataTypeCode.ALL_TYPES,
                                                 DataTypeCode.ALL_TYPES
                                                };
  public Map() {
    super("Map", ACCEPTED_TYPES, true, 2);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    // Only ins[0] and ins[1], the first key and first value, decide the map type; later pairs are
    // not consulted here.
    return DataTypeFactory.getMapType(ins[0],ins[1]);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    MapValue output = (MapValue)outputArg;
    IValue[] parameters = pEvaluator.getParameters(context);
    // Steps by two because parameters[i] is a key and parameters[i+1] is its value. For
    // MAP(1,'cheap',2,'expensive') the loop runs with i=0 and i=2, making two puts.
    for (int i=0; i< parameters.length; i+=2)
      output.put(((Value)parameters[i]).getObject(),parameters[i+1]);
  }
}

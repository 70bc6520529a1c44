/*
 * Common base for the scalar JSON functions. It passes the name, accepted type codes and sharing
 * flag up to ScalarFunction, accepts any argument types at validation, and reports the JSON type
 * as the default result.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ScalarFunction;

public abstract class JSONFunction extends ScalarFunction {

  public JSONFunction(String name, byte[][] argumentTypes, boolean isSharedFunction) {
    super(name, argumentTypes, isSharedFunction);
  }

  public JSONFunction(String fName, byte[][] fArgumentTypes, boolean fIsSharedFunction, int fVariableStartIdx) {
    super(fName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
  }

  /**
   * Left empty so any argument types are accepted here, in the form the planner asks (hasSignature).
   */
  @Override
  public void validateArgumentTypes(IDataType[] fArgumentTypes, boolean strict) throws XQERuntimeException {
  }

  @Override
  public IDataType getResultDataType(IDataType[] fArgumentTypes) {
    return getResultDataTypeImpl(fArgumentTypes);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    return DataTypeFactory.getJSONType();
  }
}

package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the first parameter value that is not NULL
 * 
 * <pre>
 * COALESCE( value, ..)
 * </pre>
 * 
 * Result is NULL if:
 * <ul>
 * <li>all values are untyped NULL </li>
 * <li>all values are NULL</li>
 * </ul>
 * <p>
 * Values must be comparable to be included in the function
 */
@SuppressWarnings("javadoc")
public class Coalesce extends ScalarFunction {

  public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES,
      DataTypeCode.ALL_TYPES };

  public Coalesce() {
    // The trailing 1 is presumably a repeat count on the last type slot, letting any number of
    // further arguments follow.
    super("Coalesce", ACCEPTED_TYPES, 1); 
  }

  @Override
  public boolean isMetadataTypeArgumentAllowed() {
    return true;
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
    return getOutputType(oDataTypes);
  }

  /**
   * compute the output type for a set of argument types
   * 
   * @param iDataTypes
   *          the array of argument types
   * @return the output type
   */
  public static IDataType getOutputType(IDataType[] iDataTypes) {
    // The type is folded left to right over all arguments. For example, with three arguments it is
    // compat(compat(t0,t1),t2).
    IDataType result = iDataTypes[0];
    for (int i = 1; i < iDataTypes.length; i++) 
      result = DataTypeComparator.getCompatibleType(result, iDataTypes[i]);
    //any string result is widened to the default string type
    if (result instanceof StringType) 
      result = DataTypeFactory.getStringType();
    return result;
  }

  @Override
  public void validateArgumentTypesImpl(IDataType[] fArgumentTypes) {
    // Every argument is checked against the first only, not against each other, so the first
    // argument type is the common reference.
    for (int i = 1; i < fArgumentTypes.length; i++) {
      if (!DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[i]))
        throw new XQERuntimeException(
                                      XQEMessageKeys.PLN_IncompatibleArgumentTypes,
                                      fArgumentTypes[0].toString(),
                                      fArgumentTypes[i].toString(),
                                      getName().toLowerCase());
    }
  }
 
  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    IValue input = pEvaluator.getParameter(context,0);
    // With every argument NULL the output stays NULL.
    output.setNull();
    // Scanning starts at index 0, so reading parameter 0 above is repeated here. Parameters after
    // the first non-null one are never evaluated.
    for (int i=0; i<pEvaluator.getParameterCount();i++) {
      input = pEvaluator.getParameter(context,i);
      if (!input.isNull()) {
        output.copyFrom(input);
        break;
      }
    }
  }
}

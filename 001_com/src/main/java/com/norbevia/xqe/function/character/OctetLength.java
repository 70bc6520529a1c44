/*
 * Reports the byte size of a character argument as an integer, counting two bytes for each UTF-16
 * code unit in the value's string form. A null argument gives a null result, and arguments typed
 * by metadata are accepted.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class OctetLength extends ScalarFunction {

  public OctetLength() {
    super("OctetLength", "octet_length", ACCEPTED_TYPES, true);
  }

  @Override
  public boolean isMetadataTypeArgumentAllowed() {
    return true;
  }
  
  public static final byte[][] ACCEPTED_TYPES =
  {
    DataTypeCode.ALL_CHARACTER_TYPES
  };

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
  {
	  return getOutputType(oDataTypes);
  }

  public static IDataType getOutputType(IDataType[] oDataTypes)
  {
	  return DataTypeFactory.getIntegerType();
  }
  
  public static IDataType getParameterType(int argNo) {
    return DataTypeFactory.getCharType();
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    IValue input = pEvaluator.getParameter(context, 0);
    if (input.isNull()) {
      output.setNull();
      return;
    }
    // The string form is measured in UTF-16 code units. "abc" yields 6, and a single supplementary
    // character, which takes two units, yields 4.
    String sInput = input.toString();
    ((Value) output).set(sInput.length() * 2);
  }
}

/*
 * Converts a text argument to a Unicode normalization form with ICU's Normalizer and writes the
 * result into the supplied output value. The optional second argument names the form and is
 * matched without regard to case; when it is absent, NFC is used. The optional third argument caps
 * the length of the result. A null text argument gives a null result, and the result type follows
 * the first argument's type.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ITextValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.icu.text.Normalizer;

import java.util.HashMap;
import java.util.Map;

public class Normalize extends StringFunction {

  public static final String FUNCTION_NAME = "Normalize";
	
  public Normalize() {
    super(
      FUNCTION_NAME,
      ACCEPTED_TYPES,
      true,
      1
    );
  }

  /**
   * There is one row per argument position, in call order: the text, the form name, then the
   * length. getParameterType returns the first code in the row for the requested position.
   */
  public static final byte[][] ACCEPTED_TYPES =
  {
    DataTypeCode.ALL_TEXT_TYPES,
    {
      1, 45
    },
    DataTypeCode.ALL_NUMERIC_TYPES
  };

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
	  return getOutputType(oDataTypes);
  }

  public static IDataType getOutputType(IDataType[] oDataTypes)
  {
		return getStringTypeForOlapMetadata(oDataTypes, 0);
  }

  public static IDataType getParameterType(int argNo) {
    return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
  }

  private static final String NFC = "nfc";
  private static final String NFD = "nfd";
  private static final String NFKC = "nfkc";
  private static final String NFKD = "nfkd";

  /**
   * Keys are lowercase, because execute lowercases the form argument before the lookup, so "NFKD"
   * and "nfkd" reach the same mode. The static block fills the map once when the class loads.
   */
  private static Map<String, Normalizer.Mode> icuMode = new HashMap<String, Normalizer.Mode>();
  static {
    icuMode.put(NFC, Normalizer.NFC);
    icuMode.put(NFD, Normalizer.NFD);
    icuMode.put(NFKC, Normalizer.NFKC);
    icuMode.put(NFKD, Normalizer.NFKD);
  }
	    
  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    int nParameters = pEvaluator.getParameterCount();
    ITextValue input = (ITextValue) pEvaluator.getParameter(context, 0);
    if (input.isNull()) {
      output.setNull();
    } else {
      // NFC applies when the call passes only the text argument.
      String normalForm = NFC;
      if (nParameters > 1) {
        IValue nfValue = pEvaluator.getParameter(context, 1);
        normalForm = nfValue.toString().toLowerCase();
      }
      String result = Normalizer.normalize(input.getString(), icuMode.get(normalForm));
      // a third argument is the maximum output length;
      // truncate the normalized string to it.
      if (nParameters > 2) {
        Value length = (Value) pEvaluator.getParameter(context, 2);
        // Math.min keeps the cut inside the string. Applied to "abcdef", a length of 4 gives
        // "abcd" and a length of 10 returns all six characters. The count is in UTF-16 code units,
        // not code points.
        result = result.substring(0, Math.min(length.getInteger(), result.length()));
      }
      ((Value) output).set(result);
    }
  }
}

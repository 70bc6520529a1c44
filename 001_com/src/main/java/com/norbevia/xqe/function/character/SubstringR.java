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

/**
 * Evaluates SubstringR; unlike Substring, empty results are returned as null.
 */
public class SubstringR extends StringFunction {

  public static final String FUNCTION_NAME = "SubstringR";

  public SubstringR() {
    super(FUNCTION_NAME, ACCEPTED_TYPES,
        true, 2);
  }

  public static final byte[][] ACCEPTED_TYPES =
  {
    DataTypeCode.ALL_TEXT_TYPES,
    {
      6, 8, 2, 4, 12, 10, 11
    },
    {
      6, 8, 2, 4, 12, 10, 11
    }
  };

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
  {
	  return getOutputType(oDataTypes);
  }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
	    return getStringTypeForOlapMetadata(oDataTypes, 0);
    }

  public static IDataType getParameterType(int argNo) {
    return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    Value input = (Value) pEvaluator.getParameter(context, 0);
    Value outputValue = (Value) output;
    if (input.isNull()) {
      output.setNull();
      return;
    }
    
    //positions and lengths are counted in Unicode code points.
    String text = ((ITextValue) input).getString();
    int inputStrLenInCodeunits = text.length(); 
    int inputStrLenInChars = Character.codePointCount(text, 0, inputStrLenInCodeunits);
    
    //The start position can be a negative number, in which case, the position is assumed to be relative to
    //the end of the string.
    int startPosition = ((Value) pEvaluator.getParameter(context, 1)).getInteger();

    // Start 0 is treated as start 1.
    if (startPosition == 0) {
      startPosition = 1;
    }
    
    if (startPosition < 0) {
      //a negative position counts back from the end in code points; +1 keeps it 1 based.
      startPosition = startPosition + inputStrLenInChars + 1;
    }
    //should not be a negative 1 based index, as it should have been dealt in the
    //cases above, after such possible conversion.
    if (startPosition < 1) { // 1 based positions below
      // A start still before the first character yields null rather than an empty string.
      outputValue.setNull();
      return;
    }
    
    //At this point, startPosition can only be >=1; but of course, still in 1 based indexing.
    if ((startPosition) > inputStrLenInChars) {
      outputValue.setNull();
      return;
    }

    //by default take everything from the start position to the end of the string.
    int numberOfChars = inputStrLenInChars - startPosition + 1;
    
    if (pEvaluator.getParameterCount() == ACCEPTED_TYPES.length) {
      // The third argument overrides the default of taking the rest of the string.
      numberOfChars = ((Value) pEvaluator.getParameter(context, 2)).getInteger();
    }
    //startPosition is >= 1 here
    if (numberOfChars < 1) {
      // A zero or negative length yields null.
      outputValue.setNull();
      return;
    }

    // From here on we use 1 based startPosition as numOfChars is positive.
    int endPosition = startPosition + numberOfChars;
    // endPosition is 1 based.
    startPosition--;
    //now both startPosition and endPosition are zero based (start inclusive, end exclusive).
    endPosition--;
    
    // convert code point positions to UTF-16 offsets
    	int begin = text.offsetByCodePoints(0, startPosition);
   
    // An end past the string takes the remainder, e.g. "abc" from 2 for 10 gives "bc".
    if (endPosition >= inputStrLenInChars)
    {
          outputValue.set(text.substring(begin));
    }
    else
    {
      int end = text.offsetByCodePoints(0, endPosition);
      outputValue.set(text.substring(begin, end));
    }
  }
}

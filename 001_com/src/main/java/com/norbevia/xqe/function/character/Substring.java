package com.norbevia.xqe.function.character;

import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ITextValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ArrayUtil;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/**
 * Evaluates Substring over code points; start may be zero or negative, and the length is optional.
 */
public class Substring extends StringFunction {

  public static final String FUNCTION_NAME = "Substring";
  
  /**
   * Decides whether a non-text input type is widened to varchar in the result; read once when the
   * class loads.
   */
  static boolean mReturnTextType = true;
  
  static
  {
      // With no execution environment at class load, the default of returning text stays in force.
      if ( ExecutionEnvironmentContext.getExecutionEnvironment() != null )
      {
          MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
  	    XQEConfiguration configuration = multiRequestContext.getXQEConfiguration();
  	    if (configuration != null)
  	    {
  	      mReturnTextType = multiRequestContext.fetchBooleanConfiguration("queryPlanning.substringReturnsString[@value]", true);
  	    }
      }
  }
  
  public Substring() {
    super(FUNCTION_NAME, ACCEPTED_TYPES, true, 2);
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
	    IDataType dt = getStringTypeForOlapMetadata(oDataTypes, 0);

	    if (mReturnTextType)
	    {
		    // A non-text result type becomes varchar only when the setting is on.
		    if (!ArrayUtil.contains(DataTypeCode.ALL_TEXT_TYPES, dt.getCCLTypeCode()))
		    {
			    dt = DataTypeFactory.getVarcharType();
		    }
	    }
	    return dt;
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
    //positions and lengths are counted in Unicode code points, not UTF-16 code units.
    String text = ((ITextValue) input).getString();
    
    int inputStrLenInCodeunits = text.length(); // number of UTF-16 code units
    int inputStrLenInChars = Character.codePointCount(text, 0, inputStrLenInCodeunits);

    int startPosition = ((Value) pEvaluator.getParameter(context, 1)).getInteger();
    // A start past the end always yields the empty string, whatever the length.
    if (startPosition > inputStrLenInChars) {
        outputValue.set("");
        return;
    }
    int numberOfChars = inputStrLenInChars;
    //the number of parameters is only known at run time, so the decision is taken here.
    if (pEvaluator.getParameterCount() == ACCEPTED_TYPES.length) {
      numberOfChars = ((Value) pEvaluator.getParameter(context, 2)).getInteger();
      // With three arguments and start below 1, a negative length returns the whole string and any
      // other length returns empty.
      if (startPosition < 1) {
      if (numberOfChars < 0) //return entire string
      {
          outputValue.set(text);
          return;
      } else //numberOfChars >= 0
      {
          //return the empty string
          outputValue.set("");
          return;
      }
      } else // startPosition >= 1
      if (numberOfChars < 0) {
      startPosition--; //need to use zero based start position when using the Java utility functions.
      int cpOffset = text.offsetByCodePoints(0, startPosition);
      outputValue.set(text.substring(cpOffset));
      //the rest of the string from the start position.
      return;
      }
    } else { //the function is invoked only with 2 parameters
      // With two arguments and a negative start, the whole string is returned unless start plus
      // length is below zero, e.g. -5 on "abc" gives empty.
      if (startPosition < 0) {
      if (startPosition + inputStrLenInChars < 0) {
          //start_position + length is negative, so return empty string
          outputValue.set("");
          return;
      }
      outputValue.set(text);
      return;
      }
    }
    
    //if came here, numberOfChars is >= 0, startposition is >=0
    if (numberOfChars < 1) {
      outputValue.set("");
      return;
    }
    // From here on we use 1 based startPosition as numOfChars is positive. 
    if (startPosition == 0) {
      startPosition = 1;
    }
    
    //means, numberOfChars is > 0 now and startPosition is >= 1
    if (startPosition < 0) {
      startPosition = startPosition + inputStrLenInChars + 1; //a negative position counts from the end; +1 keeps it 1 based.
    } 
    //should not be a negative 1 based index, as it should have been dealt in the
    //cases above, after such possible conversion.
    if (startPosition < 1) {
      outputValue.set("");
      return;
    }
    // Example: "hello" from 2 for 3 gives end 5; zero based that is [1,4), "ell".
    int endPosition = startPosition + numberOfChars;
    // endPosition is 1 based.
    startPosition--;
    //now both startPosition and endPosition are zero based (start inclusive, end exclusive).
    endPosition--;

    // convert code point positions to UTF-16 offsets

    	int begin = text.offsetByCodePoints(0, startPosition);
   
    // An end at or past the string end takes the remainder, so a large length does not overrun
    // offsetByCodePoints.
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

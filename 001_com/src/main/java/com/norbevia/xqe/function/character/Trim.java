package com.norbevia.xqe.function.character;

import com.norbevia.xqe.ast.sql.SQLTrim;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * This is a built in function which is used to trim the input string.
 * Trim can be used to remove characters from the beginning, end, or both
 * ends of a string. The character to remove can be optionally specified.
 */
public class Trim extends StringFunction {

  public static final String FUNCTION_NAME = "Trim";
  /**
   * values for trimSpec
   */
  public static final int TRAILING = 1;
  public static final int LEADING = 2;
  public static final int BOTH = 3;

  /**
   * positions of the argument type lists in ACCEPTED_TYPES
   */
  private static final int TRIM_SPEC_TYPES = 0;
  /**
   * Index of the trim character list; used when two arguments are given.
   */
  private static final int PAD_CHAR_TYPES = 1;
  private static final int SRC_VAL_TYPES = 2;

  public static final byte[][] ACCEPTED_TYPES =
  {
    // trim specification: leading, trailing or both
    {
      6
    },
    // character to be removed
    DataTypeCode.ALL_CHARACTER_TYPES,
    // string value
    DataTypeCode.ALL_TEXT_TYPES
  };



  /**
   * Constructs a <code>Trim</code> function.
   */
  public Trim() {
    super(FUNCTION_NAME, ACCEPTED_TYPES, true);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
  {
	  return getOutputType(oDataTypes);
  }

  public static IDataType getOutputType(IDataType[] oDataTypes)
  {
	  // The source string is the last argument, so the result type follows it whatever the
	  // argument count.
	  return getStringTypeForOlapMetadata(oDataTypes, oDataTypes.length-1);
  }
  
  public static IDataType getParameterType(int argNo)
  {
    return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
  }

  /**
   * Evaluates the parameters and trims the source string
   * according to the trim specification and trim character.
   *
   * @param pEvaluator   A reference to the parameter evaluator that should be
   *                     called.
   *
   * @param context      The <code>XDataContext</code> that represents the data
   *                     that will be used in the execution of this
   *                     parameter list.
   *
   * @param output       The <code>IValue output</code>
   *
   * @exception XQERuntimeException exception is thrown if trim
   * character length is invalid
   *
   */
  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {

    // Defaults for one argument: trim spaces from both ends.
    int trimSpec = 3;
    String trimChar = " ";
    IValue[] parameters = pEvaluator.getParameters(context);

    // the source string is always the last parameter
    Value trimSource = (Value) parameters[parameters.length-1];

    // With two arguments the first argument is either the spec or the trim character; in the
    // latter case the spec comes from the evaluator, read as a SQLTrim node.
    if(parameters.length == 2) {

      if (parameters[0] instanceof NumericValue) {
        trimSpec = ((NumericValue) parameters[0]).getInteger();
      }
      else {
        trimSpec = ((SQLTrim) pEvaluator).getTrimSpec().value();
        trimChar = ((TextValue) parameters[0]).getString();
      }
    }
    else if(parameters.length > 2) {

      // With three arguments the spec is the first argument and the trim character the second.
      trimSpec = ((NumericValue)parameters[0]).getInteger();
      trimChar = ((TextValue) parameters[1]).getString();
    }

    // A null source yields null even when the spec or trim character came from arguments.
    if (trimSource.isNull( ))
    {
      output.setNull( );
    }
    else
    {
      // Copies the source into a string value so the lTrim and rTrim helpers are available.
      TextValue trimSource1 = DataValueFactory.createStringValue();
      trimSource1.set(trimSource);

      int charLen = charLength(trimChar);

      // A trim character of more than one character is rejected with an error.
      if(charLen <= 1) { //empty char or single char is fine.

        if (trimSpec == LEADING) {
          ((Value) output).set(trimSource1.lTrim(trimChar));
        }
        else if (trimSpec == TRAILING) {
          ((Value) output).set(trimSource1.rTrim(trimChar));
        }
        else if (trimSpec == BOTH) {
          // BOTH stores the left-trimmed text first, then trims its right side.
          trimSource1.set(trimSource1.lTrim(trimChar));
          ((Value) output).set(trimSource1.rTrim(trimChar));
        }
      }
      else {
        throw new XQERuntimeException(XQEMessageKeys.DAT_TrimCharacterLengthError, "", trimChar);
      }
    }
  }

  /**
   * Accepts the shortened forms: the source alone, or source with either a spec or a trim
   * character before it.
   */
  @Override
  public boolean hasSignature(IDataType[] argTypes)
  {
    boolean result = super.hasSignature(argTypes);
    if (!result)
    {
      //for special cases where some parameters are missing...
      if (argTypes.length != ACCEPTED_TYPES.length) {
        switch (argTypes.length) {
          case 1: result = isValidType(argTypes[0], ACCEPTED_TYPES[SRC_VAL_TYPES]);
                  break;
          // Two arguments are first matched as spec and source, then as trim character and source.
          case 2: result = isValidType(argTypes[0], ACCEPTED_TYPES[TRIM_SPEC_TYPES]) && isValidType(argTypes[1], ACCEPTED_TYPES[SRC_VAL_TYPES]);
                  if (!result) {
                    result = isValidType(argTypes[0], ACCEPTED_TYPES[PAD_CHAR_TYPES]) && isValidType(argTypes[1], ACCEPTED_TYPES[SRC_VAL_TYPES]);
                  }
                  break;
          default:result=false;
        }
      }
    }
    return result;
  }
}

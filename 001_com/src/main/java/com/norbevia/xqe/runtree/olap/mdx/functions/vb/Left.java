/*
 * Takes the leading characters of each value in a string block, with the count given by a second
 * block. execute evaluates both blocks, iterates every pairing of their values and passes each
 * pair to left. left coerces the count, turns the operand into text and cuts it to at most that
 * many characters. Null and error operands pass through unchanged, and a negative count yields the
 * text error value.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

/**
 * The Left VB function returns the specified number of characters from the
 * left side of a specified string.
 */
public class Left implements Function
  {
  private static final String LEFT_FUNCTION_NAME = "Left";
  
  public Left()
    {
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
   */
  public java.lang.Class<?> getSubjectType()
    {
    return null;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
   */
  public java.lang.Class<?>[][] getArguments()
    {
    // One accepted signature: the string, then the character count as a Double.
    java.lang.Class<?>[][] toValidate =
      {
        { String.class, Double.class }
      };
    return toValidate;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
   */
  public int getMaxNumberOfArguments()
    {
    return Integer.MAX_VALUE;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
   */
  public java.lang.Class<?> getReturnType()
    {
    return String.class;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
   */
  public String getName()
    {
    return LEFT_FUNCTION_NAME;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
   */
  public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
    Block[] wrkBlocks;
    Object[] blockObj;
    Object leftStr;
    
    // Only more than two arguments is rejected; parameters 0 and 1 are both read below.
    if (parameterFetcher.getParameterCount() > 2)
      {
      throw new InterpreterException("X01517", new String[] { "2", getName() });
      }
   
    InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
    Block valueBlock = (Block) parameterFetcher.getParameter(0);
    valueBlock.getValues(interpreterContext);
    
    Block lengthBlock = (Block) parameterFetcher.getParameter(1);
    lengthBlock.getValues(interpreterContext);
      
    // The string block comes first, so in every tuple blockObj[0] is the text and blockObj[1] the
    // count.
    wrkBlocks = new Block[] { valueBlock, lengthBlock };
    Block block = new Block(interpreterContext, wrkBlocks);
    BlockIterator blockIter = new BlockIterator(wrkBlocks);
    while (blockIter.hasNext())
      {
      blockObj = (Object[]) blockIter.next();
      leftStr = left(parameterFetcher, blockObj[0], blockObj[1]);
      block.add(blockIter, leftStr);
      }
    return block;
    }

  /**
   * The count is coerced before the operand is looked at, so an unusable count raises a numeric
   * type error even when the string is null or an error value.
   */
  private Object left(ParameterFetcher parameterFetcher, Object strParam, Object lengthParam) throws InterpreterException
    {
    int lengthOut;
    
    try
      {
      lengthOut = Caster.coerceParameterToInteger(parameterFetcher.getInterpreterContext(), lengthParam);
      }
    catch (Exception e)
      {
      String paramString = ParameterFetcher.getParameterName(lengthParam);
      throw new InterpreterException("X01490", new String[] {paramString, getName(), "CMP_TYPENUMERIC"}, e); 
      } 
    
    // Zero is allowed and yields an empty string; only negative counts are rejected.
    if (lengthOut < 0)
      {
      return TextValue.ERROR_VALUE;
      }
  
    String str = null;
    
    if (strParam instanceof String)
      {
      str = (String) strParam;
      }
    else if (strParam instanceof Double)
      {
      str = String.valueOf((Double) strParam);
      String[] doubleParts = str.split("\\.");
      // A double with an all-zero fraction loses it, so 4.0 becomes "4" and a count of 3 returns
      // "4".
      if (doubleParts.length > 1 && doubleParts[1].matches("0+"))
        {
        str = doubleParts[0];
        }
      }
    else if(strParam instanceof Value)
      {
      Value v = (Value) strParam;
      if (v.isNull() || v.isError())
        {
        return strParam;
        }
      else
        {
        str = v.getString();
       
        // A numeric Value is cut at its first '.', with no rounding: the text "12.75" becomes
        // "12", so a count of 1 returns "1".
        if(v.isNumeric())
          {
          int decimalPos = str.indexOf('.');
          if (decimalPos != -1)
            {
            str = str.substring(0, decimalPos);
            }
          }
        
        }
      }
    else if(strParam == NullObject.instance())
      {
      return strParam;
      }
    else if(strParam != null)
      {
      throw new InterpreterException("X01490", new String[] {strParam.getClass().toString(), getName(), "String"});  
      }
    
    // The end index is the smaller of the text length and the count: "Hello" with 3 gives "Hel",
    // and with 10 the whole "Hello". A null string skips this step and yields a StringValue
    // holding null.
    if (str != null)
      {
      int endIndex = str.length();
      if (endIndex > lengthOut)
        {
        endIndex = lengthOut;
        }
      str = str.substring(0, endIndex);
      }
    
    StringValue strValue = DataValueFactory.createStringValue();
    strValue.set(str);
 
    return strValue;   
    }

  }

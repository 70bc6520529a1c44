/*
 * Lowercases every value of a single argument block. execute evaluates the argument and sends each
 * iterated value to lCase. lCase turns strings, doubles and Values into text, lowercases it and
 * wraps it in a new StringValue. Null and error markers go back unchanged, and no default is set
 * for empty result cells.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

/**
 * The LCase VB function takes a string as a parameter and returns a string
 * in which all alphabetic characters have been converted to lowercase.
 */
public class LCase implements Function
  {
  private static final String LCASE_FUNCTION_NAME = "LCase";
  
  public LCase()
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
    // One accepted signature: a single String.
    java.lang.Class<?>[][] toValidate =
      {
      { String.class }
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
    return LCASE_FUNCTION_NAME;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
   */
  public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
    Object[] blockObj;
    Object lCaseStr;
    
    // Only a surplus of arguments is rejected; parameter 0 is read below regardless.
    if (parameterFetcher.getParameterCount() > 1)
      {
      throw new InterpreterException("X01517", new String[] { "1", getName() });
      }
        
    InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
    Block valueBlock = (Block) parameterFetcher.getParameter(0);
    valueBlock.getValues(interpreterContext);
        
    Block[] wrkBlocks = { valueBlock };
    Block block = new Block(interpreterContext, wrkBlocks);
    BlockIterator blockIter = new BlockIterator(wrkBlocks);

    // Each tuple holds one value, since a single input block drives the iterator; add stores the
    // result at the iterator's position.
    while (blockIter.hasNext())
      {
      blockObj = (Object[]) blockIter.next();
      lCaseStr = lCase(blockObj[0]); 
      block.add(blockIter, lCaseStr);
      }
    return block;
    }

  /**
   * Returns the input itself for a null or error Value and for NullObject, and throws for any
   * other unsupported type. A Java null yields a StringValue set to null. A double is printed
   * first and loses a fraction made only of zeros, so 5.0 becomes "5" while 2.5 stays "2.5".
   * Lowercasing uses String.toLowerCase, which follows the default locale.
   */
  private Object lCase(Object strParam) throws InterpreterException
    {
    String str = null;
    
    if (strParam instanceof String)
      {
      str = (String) strParam;
      }    
    else if (strParam instanceof Double)
      {
      str = String.valueOf((Double) strParam);
      // Scientific notation survives this step: 1.0E10 splits into "1" and "0E10", the fraction
      // test fails, and the result after lowercasing is "1.0e10".
      String[] doubleParts = str.split("\\.");
      // The fraction is checked for digits that are all zero.
      boolean zeroDecimalPart = doubleParts.length == 2 && doubleParts[1].matches("0+");
      if (zeroDecimalPart)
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
    
    // A Java null input reaches here with str still null, so the returned StringValue holds null.
    if (str != null)
      {
      str = str.toLowerCase();
      }
    
    StringValue strValue = DataValueFactory.createStringValue();
    strValue.set(str);
    
    return strValue;
    }

  }

/*
 * Counts the characters of each value in a single argument block and returns the counts as double
 * Values. execute evaluates the argument, passes each iterated value to len, and gives cells left
 * empty a default of 0.0 in the default number format. Before counting, len turns the value into
 * text: doubles lose an all-zero fraction, and numeric Values are cut at the decimal point.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

/**
 * The Len VB function takes a string as a parameter and returns
 * the length of the string as a numeric value.
 */
public class Len implements Function
  {
  private static final String LEN_FUNCTION_NAME = "Len";
  
  public Len()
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
    // No signature rows are listed here, and getReturnType declares no class either.
    java.lang.Class<?>[][] toValidate =
      {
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
    return null;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
   */
  public String getName()
    {
    return LEN_FUNCTION_NAME;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
   */
  public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
    Object[] blockObj;
    Object strLen;
    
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

    // Each tuple holds the single value of the one input block; add stores its count at the
    // iterator's position.
    while (blockIter.hasNext())
      {
      blockObj = (Object[]) blockIter.next();
      strLen = len(blockObj[0]);
      block.add(blockIter, strLen);
      }
    
    // Cells the loop left without a count receive 0.0 in the default number format.
    if (block.hasEmptyCells())
      {
      Value v = DataValueFactory.createDoubleValue();
      v.set(0.0);
      v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
      block.setDefaultValue(v);
      }
    return block;  
    }

  /**
   * Returns null and error Values and NullObject as they are, and throws for unsupported types. A
   * double is printed first: 5.0 becomes "5" and counts 1, while 12.5 stays "12.5" and counts 4. A
   * numeric Value whose text is "12.75" is cut at the '.' to "12" and counts 2.
   */
  private Object len(Object strParam) throws InterpreterException
    {
    String str = null;
    
    if (strParam instanceof String)
      {
      str = (String) strParam;
      }
    else if (strParam instanceof Double)
      {
      str = String.valueOf((Double) strParam);
      String[] doubleParts = str.split("\\.");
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
      return NullObject.instance();
      }
    else if(strParam != null)
      {
      throw new InterpreterException("X01490", new String[] {strParam.getClass().toString(), getName(), "String"});  
      }
    
    // A Java null input goes back as Java null rather than as a Value.
    if (str == null)
      {
      return null;
      }
    
    // The count is in UTF-16 chars, as String.length reports them.
    int strLen = str.length();
    Value v = DataValueFactory.createDoubleValue();
    v.set(strLen);
    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
    return v;
    }

  }

/*
 * Computes, cell by cell, the 1-based position at which a search string first occurs in a target
 * string. An optional leading argument gives the start position. execute fetches and evaluates the
 * argument blocks, type-checks and casts the two string operands, then walks every combination of
 * input values with a BlockIterator. Each tuple goes to instr, and the resulting double is stored
 * in an output block built over the same inputs. instr settles null, blank and out-of-range cases
 * itself and only runs an ICU StringSearch for a real search. Cells left without a result default
 * to 0.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.ibm.icu.text.StringSearch;

/**
 * The Instr VB function returns the position of the first occurrence of
 * one string within another, as a numeric value.
 */
public class Instr implements Function
{
  private static final String INSTR_FUNCTION_NAME = "Instr";
  private static final int PARAMETER_INDEX_3 = 3;
  /**
   * Single-character string holding the NUL char; instr treats an operand equal to it the same as
   * a blank one.
   */
  private static final String NULL_TERMINATOR = "\0";

  public Instr ()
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
    // Each inner array is one accepted signature of argument classes; in the second, the leading
    // Double is the start position.
    java.lang.Class<?>[][] toValidate =
      {
        { String.class, String.class },
        { Double.class, String.class }
      };
    return toValidate;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
   */
  public int getMaxNumberOfArguments()
    {
    // No limit is given here; execute itself rejects any count other than 2 or 3.
    return Integer.MAX_VALUE;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
   */
  public java.lang.Class<?> getReturnType()
    {
    return Double.class;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
   */
  public String getName()
    {
    return INSTR_FUNCTION_NAME;
    }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
   */
  public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
    Block[] wrkBlocks;
    Object startValue;
    Object[] blockObj;
    Value instrValue;
    BlockIterator blockIter;
    Block startBlock = null;
    Block block;

    int paramCount = parameterFetcher.getParameterCount();
    if (paramCount != 3 && paramCount != 2)
      throw new InterpreterException("X01517", new String[]{"2, 3", getName()});

    InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

    // With three arguments the start position comes first, so the two strings always sit at the
    // last two indices, paramCount-2 and paramCount-1.
    if (paramCount == 3)
      {
      startBlock = (Block) parameterFetcher.getParameter(0);
      }

    Block string1Block = (Block) parameterFetcher.getParameter(paramCount-2);
    // Values must be evaluated before first() and cast() can see them.
    string1Block.getValues(interpreterContext);  
    if (paramCount == 2)
      {
      // Only the block's first value is checked, and only in the two-argument form; the check has
      // to run before the cast below.
      Object blockFirstObj = string1Block.first();
      // If this is not a string and we are comparing a string and not a default integer then its a type error
      if ((blockFirstObj != null) && (blockFirstObj instanceof NumericValue))
        {
        throw new InterpreterException("X01490", new String[]{blockFirstObj.toString(), getName(), "CMP_TYPESTRING"});
        }
      }
    string1Block.cast(String.class);
    
    // Same evaluation, check and cast as for the first string, applied to the string that is
    // searched for.
    Block string2Block = (Block) parameterFetcher.getParameter(paramCount-1);
    string2Block.getValues(interpreterContext);  
    if (paramCount == 2)
      {
      Object blockFirstObj = string2Block.first();
      // If this is not a string and we are comparing a string and not a default integer then its a type error
      if ((blockFirstObj != null) && (blockFirstObj instanceof NumericValue))
        {
        throw new InterpreterException("X01490", new String[]{blockFirstObj.toString(), getName(), "CMP_TYPESTRING"});
        }
      }
    string2Block.cast(String.class);
    
    if (paramCount == 3)
      {   
      // This order fixes the layout of each tuple from the iterator: start, target, pattern, or
      // just target, pattern.
      wrkBlocks = new Block[] { startBlock, string1Block, string2Block };
      }
    else
      {
      wrkBlocks = new Block[] { string1Block, string2Block };
      }
    
    // Default start position; in the two-argument form it is never overwritten, so every tuple
    // searches from 1.
    startValue = new Integer(1);
    // The output block is shaped from the same input blocks so that add(blockIter, ...) can place
    // each result at the iterator's current position.
    block = new Block(interpreterContext,wrkBlocks);
    blockIter = new BlockIterator(wrkBlocks);
    
    while (blockIter.hasNext())
      {
      blockObj = (Object[]) blockIter.next();
      if (paramCount == 3)
        {
        startValue = blockObj[0];
        }
      instrValue = instr(parameterFetcher,startValue, blockObj[paramCount-2], blockObj[paramCount-1]);
      block.add(blockIter, instrValue);
      }

    // Cells the loop left unset get a default of 0.0 in the default number format.
    if(block.hasEmptyCells())
      {
      Value v = DataValueFactory.createDoubleValue();
      v.set(0.0);
      v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
      block.setDefaultValue(v);
      }
    return block;
    }
  
  /**
   * Returns the position as a double Value. A null or blank target gives 0 and a null pattern
   * gives the start position; otherwise the result is the match found from the start position. A
   * null or NullObject start throws, and a start that cannot be coerced to an integer throws with
   * the cause attached. Example: target "banana", pattern "an", start 3 gives setIndex(2); next()
   * finds the match at index 3, and the result is 4.
   */
  private Value instr(ParameterFetcher parameterFetcher, Object startIdxParam, Object str1Param, Object str2Param) throws InterpreterException
    {
    Value v;
    double result;
    int startIdx = 1;
    
    if (startIdxParam != null && startIdxParam != NullObject.instance())
      {
      try
        {
        startIdx = Caster.coerceParameterToInteger(parameterFetcher.getInterpreterContext(), startIdxParam);
        }
      catch (Exception e)
        {
    	  String paramString = ParameterFetcher.getParameterName(startIdxParam);
          throw new InterpreterException("X01490", new String[] {paramString, getName(), "CMP_TYPENUMERIC"}, e); 
        } 
    
      if (str1Param != null && str1Param != NullObject.instance())
        {
        if (str2Param != null && str2Param != NullObject.instance())
          {
          int value = 0;
          
          // Plain strings and Value objects are accepted; any other operand type raises a type
          // error naming both operands.
          if (((str1Param instanceof String) || (str1Param instanceof Value))
              && ((str2Param instanceof String) || (str2Param instanceof Value)))
            {
            String str1 = null;
            String str2 = null;
            
            if (str1Param instanceof String)
              {
              str1 = (String) str1Param;
              }
            else if (str1Param instanceof Value)
              { 
              v = (Value) str1Param;
              // A null Value leaves the string null, so it falls into the null branches below
              // rather than being read.
              if (!(v.isNull()))
                {
                str1 = v.getString();
                }
              }
            if (str2Param instanceof String)
              {
              str2 = (String) str2Param;
              }
            else if (str2Param instanceof Value)
              { 
              v = (Value) str2Param;
              if (!(v.isNull()))
                {
                str2 = v.getString();
                }
              }   
            if (str1==null)
              {
              // result is 0 if we null/null/size but 1 if we have null/string1 (does string1 exist in a null string which is obviousyl found at index 1)
              result = 0;
              }
            else if (str2==null)
              {
              // An absent pattern is reported as found at the start position itself; for example,
              // start 4 gives 4.
              result =  startIdx;
              }
            else if (str1.equals(NULL_TERMINATOR) || str1.trim().length()==0)
              {
              result = 0;
              }
            else if (str2.equals(NULL_TERMINATOR) || str2.trim().length()==0)
              {
              // A blank pattern in a non-empty target yields the start position only while that
              // position is below the target length. With target "abc", start 2 gives 2 but start
              // 3 gives 0.
              if (str1.length() > 0 && startIdx < str1.length())
                {
                value = startIdx;
                }
              else
                {
                value = 0;
                }
              result = value;
              }
            else
              { 
              // if the start is passed the end of the search string then we have to always return 0
              if (startIdx-1 > str1.length())
                {
                value = 0;
                }
              else
                {
                // StringSearch takes the pattern first and the text second, so str2 is sought
                // inside str1. ICU matches by collation of the default locale rather than by exact
                // char comparison.
                StringSearch ss = new StringSearch(str2,str1);
                
                // A start of 0 or below is clamped to the beginning of the target.
                if (startIdx-1 >= 0)
                  {
                  ss.setIndex(startIdx-1);
                  }
                else
                  {
                  ss.setIndex(0);
                  }
                value = ss.next();
                // the search position is 0-based while the result begins at 1; a miss (-1) becomes 0
                value=value+1;
                }
              result = value;
              }
            }
          else
            {
            String param1String = ParameterFetcher.getParameterName(str1Param);
            String param2String = ParameterFetcher.getParameterName(str2Param);
            throw new InterpreterException("X01490", new String[] {param1String + ", " + param2String, getName(), "CMP_TYPESTRING"});
            }
          }
        else
          {
          result = startIdx;
          }
        }
      else
        {
        result = 0;
        }
      }
    else
      {
      throw new InterpreterException("X01490", new String[] {"Null", getName(), "Integer"}); 
      }
     
    // Every path that does not throw ends here, wrapping the double in a Value with the default
    // number format.
    v = DataValueFactory.createDoubleValue();
    v.set(result);
    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);

    return v;
    } 
  }

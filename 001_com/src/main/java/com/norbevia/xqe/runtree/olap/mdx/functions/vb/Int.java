/*
 * Applies floor to every numeric cell of a single argument block and returns a block of double
 * Values. execute evaluates the argument, iterates its values and passes each to doExecute.
 * doExecute turns a String, Double, Integer or Value into a number and delegates to
 * intValue(Value, String) for the floor and the result format. Empty result cells become 0.0 only
 * when the data source's null behavior for VB math functions resolves to ZERO.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * The Int VB function returns the largest integer less than or equal to
 * a number. For example, Int(8.4) is 8 and Int(-8.4) is -9.
 */

public class Int implements Function 
  {
  private static final String INT_FUNCTION_NAME = "Int";
  
  private static final String ZERO = "zero";
  
  public Int()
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
    // One accepted signature: a single Double.
    java.lang.Class<?>[][] toValidate =
      {
      { Double.class }
      };
    return toValidate;
    }

  
  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
   */
  public int getMaxNumberOfArguments()
    {
    // The real check is in execute, which rejects more than one argument.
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
    return INT_FUNCTION_NAME;
    }

  
  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
   */
  public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
    Value intValue;
    Object[] blockObj;
    BlockIterator blockIter;

    int paramCount = parameterFetcher.getParameterCount();
    // Only a surplus of arguments is rejected here; parameter 0 is read below regardless.
    if (paramCount > 1)
      throw new InterpreterException("X01517", new String[] { "1", getName() });

    InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
    
    Block valueParamB = (Block) parameterFetcher.getParameter(0);
    valueParamB.getValues(interpreterContext);
      
    Block[] wrkBlocks = { valueParamB };
    Block block = new Block(interpreterContext, wrkBlocks);
    blockIter = new BlockIterator(wrkBlocks);
      
    while (blockIter.hasNext())
      {
      blockObj = (Object[]) blockIter.next();
      intValue = doExecute(parameterFetcher, blockObj[0]);
      block.add(blockIter, intValue);
      }
   
    if (block.hasEmptyCells())
      {
      // The "null.vb.math.function" setting is looked up on the data source, with ZERO as the
      // fallback. For any other behavior, empty cells stay without a default.
      NullBehavior intNull = NullBehavior.getDataSourceNullBehavior(interpreterContext, "null.vb.math.function", NullBehavior.ZERO);
      if (intNull == NullBehavior.ZERO)
        {
        Value v = DataValueFactory.createDoubleValue();
        v.set(0.0);
        v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
        
        block.setDefaultValue(v);
        }
      }
    return block;
    }
  
  /**
   * Converts one cell to a number before flooring. A String is parsed into a double Value with the
   * default number format, so the text "8.4" floors to 8, and unparsable text raises a numeric
   * type error with the cause. A null Value throws. A Value in a non-OK state is answered by a
   * fresh double Value carrying the same state, so errors pass through without being floored. Any
   * other type reaches the final branch.
   */
  private Value doExecute(ParameterFetcher parameterFetcher, Object value) throws InterpreterException
    {
    Value v = null;
    Value doubleValue = DataValueFactory.createDoubleValue();
    doubleValue.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
    
    if (value instanceof String)
      {
      try
        {
        doubleValue.set((String) value);
        }
      catch (Exception e)
        {
        String paramString = ParameterFetcher.getParameterName(value);  
        throw new InterpreterException("X01490", new String[] {paramString, getName(), "CMP_TYPENUMERIC"}, 1L, e);
        }
      }
    else if (value instanceof Double)
      {
      doubleValue.set((Double) value);
      }
    else if(value instanceof Integer)
      {
      doubleValue.set((Integer) value);
      }
    else if (value instanceof Value)
      {
      v = (Value) value;  
      String paramString = ParameterFetcher.getParameterName(value);
      
      if (v.isNull())
        {
        throw new InterpreterException("X01490", new String[] {paramString, getName(), "CMP_TYPENUMERIC"});
        }
      else if (!v.isOK())
        {
        Value resultValue = DataValueFactory.createDoubleValue();
        resultValue.setState(v.getState());
        return resultValue;
        }
      else
        {
        // An OK Value keeps its own format id as the operand for the result format, unlike the
        // converted primitives, which carry the default number format.
        return intValue(v, paramString);
        }
      }
    else
      {
      String paramString = ParameterFetcher.getParameterName(value);
      throw new InterpreterException("X01490", new String[] {paramString, getName(), "CMP_TYPENUMERIC"}); 
      }
    String paramString = ParameterFetcher.getParameterName(value);
    return intValue(doubleValue, paramString);
    }
  
  /**
   * Floors a boxed double with no format handling; for example, -0.5 gives -0.0.
   */
  public Double intValue(Double value)
    {
    return new Double(Math.floor(value.doubleValue()));
    }
  
  /**
   * Reads the double and asks the FormatService which format a "RoundToInteger" operation yields
   * from the operand's format, then floors. A getDouble failure becomes a numeric type error with
   * the cause attached. Example: 7.99 gives 7.0, and -7.01 gives -8.0.
   */
  public Value intValue(Value value, String paramString) throws InterpreterException
    {
    double d;  
    try
      {
      d = value.getDouble();
      }
    catch (Exception e)
      {
      throw new InterpreterException("X01490", new String[] {paramString, getName(), "CMP_TYPENUMERIC"}, 1L, e);
      }
    
    Value v = DataValueFactory.createDoubleValue();
    FormatService service = FormatService.getInstance();
    List<FormatId> operandIds = new ArrayList<FormatId>();
    operandIds.add(value.getFormatId());
    FormatId resultFormatId = service.formatResult("RoundToInteger", operandIds);
    v.setFormatId(resultFormatId);
    v.set(Math.floor(d));
    return v;
    }
  }

/*
 * Implements the Sqrt function over a block of cells: the single argument block is evaluated, and
 * each position is passed to a helper whose result is stored at the same position of a new block
 * built on the input. The helper chooses its result by the runtime type of the cell value. Plain
 * numbers and numeric strings give a Double, and a NullObject gives zero. A Value gives a double
 * Value carrying a format from FormatService and a state taken from its input. Any other type
 * raises an interpreter error.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.other;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;

public class Sqrt implements Function 
{

	private static final String SQRT_FUNCTION_NAME = "Sqrt";

	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", 
                                           "Exception", LogLevel.ERROR);
	
	public Sqrt() 
	{
	}

	public Class<?> getSubjectType() 
	{
		return null;
	}

	public int getMaxNumberOfArguments() 
	{
		return Integer.MAX_VALUE;
	}

	public Class<?>[][] getArguments() 
	{
		return new Class<?>[][] { { Double.class } };
	}
	
	public Class<?> getReturnType() 
	{
		return Double.class;
	}

	public String getName() 
	{
		return SQRT_FUNCTION_NAME;
	}

	public Object execute(Object subject, ParameterFetcher parameterFetcher)
			throws InterpreterException 
	{

		// getMaxNumberOfArguments admits any count, so the single-argument rule is enforced here
		// at execution time.
		if (parameterFetcher.getParameterCount() > 1)
		{
			throw new InterpreterException("X01517", new String[] {"1",getName()} );
		}

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		// define the result block from the input block
		Block retBlock,inputBlock;
		inputBlock = (Block) parameterFetcher.getParameter(0);
		inputBlock.getValues(interpreterContext);
		
		Block[] inputBlocks = {inputBlock};
		retBlock = new Block(interpreterContext, inputBlocks);
		
		IBlockIterator blockIter = Block.getBlockIterator(inputBlocks);
		while (blockIter.hasNext()) 
		{
			Object[] blockObj = (Object []) blockIter.next();
			Object results = sqrt(parameterFetcher, blockObj[0]);
			retBlock.add(blockIter, results);
		}
		return retBlock;
	}

	private Object sqrt(ParameterFetcher paramFetcher, Object param1) throws InterpreterException
	{
		if(param1 instanceof Double)
		{
			// Math.sqrt returns NaN for a negative or NaN input, so -4.0 gives NaN with no error
			// raised on this path.
			return new Double(  Math.sqrt(((Double)param1).doubleValue()) );
		}
		else if(param1 instanceof Integer)
		{
			Double doubleValue = new Double(((Integer)param1).doubleValue());
			return new Double(Math.sqrt(doubleValue.doubleValue()));
		}
		else if(param1 instanceof NullObject)
		{
			// A NullObject cell yields 0.0, not an error result.
			return new Double(0.0);
		}
		else if(param1 instanceof String)
		{
			try
			{
				double d = Double.parseDouble((String)param1);
				return new Double(Math.sqrt(d)); 
			}
			catch(Exception e)
			{
				mErrorLogger.log(e);
				return TextValue.ERROR_VALUE;
			}
		}
		else if(param1 instanceof Value)
		{
			Value paramValue = (Value)param1;
			// A Value that is not OK has its state copied into a fresh double Value, so that state
			// carries through without computing a root.
			if(!paramValue.isOK())
			{
				Value v = DataValueFactory.createDoubleValue();
				v.setState(paramValue.getState());
				return v;
			}
			Value v = DataValueFactory.createDoubleValue();
			FormatService service = FormatService.getInstance();
			List<FormatId> operandIds = new ArrayList<FormatId>();
			operandIds.add(paramValue.getFormatId());
			// The result format comes from FormatService, given this function name and the
			// operand's format.
			FormatId resultFormatId = service.formatResult(SQRT_FUNCTION_NAME, operandIds);
			v.setFormatId(resultFormatId);
			try
			{
				v.set(Math.sqrt(paramValue.getDouble()));
				// A negative input still stores the NaN from Math.sqrt but marks the Value ERROR;
				// for example -9 gives NaN with state ERROR, while 9 gives 3.
				if (paramValue.getDouble() < 0.0)
				{
					v.setState(ValueState.ERROR);					
				}
				return v;
			}
			catch(Exception e)
			{
				mErrorLogger.log(e);
				return TextValue.ERROR_VALUE;
			}
		}
		else
		{
			String parameterName = ParameterFetcher.getParameterName(param1);
			// Any other value type is reported with the parameter name, the function name and the
			// numeric type key.
			throw new InterpreterException("X01490", new String[] {parameterName,getName(),"CMP_TYPENUMERIC"} );
		}
	}	
	
}

/*
 * Feeds MDX values one at a time into a relational set function picked from an aggregation
 * operator code, and returns the aggregate. setFunctionCode must run first: it chooses the
 * function and sizes the type-check array. Each addParameter call checks a non-null value's type
 * and, on the first such value, pushes a data context and initializes the function state; every
 * value is then passed to iterate. getResult reads the result, terminates the state and pops the
 * context. An error, a rejected type or a non-OK state ends the aggregation early through
 * closeContextAndSetCompleteFlag.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.function.set.Avg;
import com.norbevia.xqe.function.set.Maximum;
import com.norbevia.xqe.function.set.Minimum;
import com.norbevia.xqe.function.set.PercentileCont;
import com.norbevia.xqe.function.set.StdDevPop;
import com.norbevia.xqe.function.set.StdDevSamp;
import com.norbevia.xqe.function.set.Sum;
import com.norbevia.xqe.function.set.VarPop;
import com.norbevia.xqe.function.set.VarSamp;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;

import java.util.HashSet;

/**
 * This class implements a processor handling an aggregation operator within an MDX expression
 * by means of the relational set functions.
 **/
public class MDXAggregateProcessorRelationalSetFunction implements IMDXFunctionProcessor
{

	/**
	 * Types already accepted by validArgumentTypes, so each distinct data type is checked only
	 * once per aggregation.
	 */
	protected HashSet<IDataType> dataTypes;
	protected SetFunction func;

	/**
	 * Argument types handed to validArgumentTypes; typePos is the slot for the incoming value,
	 * which is 1 for the median (slot 0 holds the double percentile type) and otherwise 0. The
	 * same index is used for vs.
	 */
	protected IDataType typeToCheck[] = null;
	protected int typePos = -1;
	protected XDataContext context = null;
	protected ISetFunctionState state = null;
	protected IDataType rtType = null;
	/**
	 * Backing array of arg; addParameter overwrites vs[typePos] before each iterate, so one
	 * ArgumentList is reused for the whole aggregation.
	 */
	private Value[] vs = null;
	private ArgumentList arg = null;
	private int sizeofvalues;
	/**
	 * Set once the aggregation is closed, by an error or by getResult. After that, addParameter
	 * returns the error value and getResult returns the null double.
	 */
	private boolean bAggregationComplete = false;

	public MDXAggregateProcessorRelationalSetFunction()
	{
	}

	@Override
	public void setFunctionCode(int functionCode, int sizeofvalues)
	{
		// A new set is made here, so type checks start afresh each time the processor is
		// configured.
		dataTypes = new HashSet<IDataType>();

		this.sizeofvalues = sizeofvalues;
		// Map function
		if (functionCode == Aggregate.SUM_OPERATOR)
		{
			func = new Sum();
		}
		else if (functionCode == Aggregate.AVG_OPERATOR)
		{
			func = new Avg();
		}
		else if (functionCode == Aggregate.MEDIAN_OPERATOR)
		{
			// The median is a continuous percentile; addParameter supplies the 0.5 fraction as the
			// first argument.
			func = new PercentileCont();
		}
		else if (functionCode == Aggregate.MAX_OPERATOR)
		{
			func = new Maximum();
		}
		else if (functionCode == Aggregate.MIN_OPERATOR)
		{
			func = new Minimum();
		}
		else if (functionCode == Aggregate.STDDEV_OPERATOR)
		{
			func = new StdDevSamp();
		}
		else if (functionCode == Aggregate.STDDEVP_OPERATOR)
		{
			func = new StdDevPop();
		}
		else if (functionCode == Aggregate.VAR_OPERATOR)
		{
			func = new VarSamp();
		}
		else if (functionCode == Aggregate.VARP_OPERATOR)
		{
			func = new VarPop();
		}

		// The median takes two argument types, the percentile fraction and the value, so its check
		// array has two slots.
		if (functionCode == Aggregate.MEDIAN_OPERATOR)
		{
			typeToCheck = new IDataType[2];
			typeToCheck[0] = DoubleType.DOUBLETYPE;
			typePos = 1;
		}
		else
		{
			typeToCheck = new IDataType[1];
			typePos = 0;
		}
	}

	private static final double MEDIAN_PERCENTILE_VALUE = 0.5;

	/**
	 * Does the terminate and pop only if a context was pushed, and nulls both fields. This makes
	 * it usable whether or not any value arrived, and a repeat call does not pop twice.
	 */
	private void closeContextAndSetCompleteFlag(InterpreterContext interpreterContext)
	{
		if (context != null)
		{
			if (state != null)
			{
				func.terminate(context, state);
				state = null;
			}
			interpreterContext.getXDataContext().getEnvironment().popDataContext(context);
			context = null;
		}
		bAggregationComplete = true;
	}

	/**
	 * Add a Value to the aggregated result and return null. A value in a non-OK, non-null state
	 * ends the aggregation and is returned as a double value carrying that state. If any fatal
	 * errors occur, return the TextValue.ERROR_VALUE.
	 * 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor#addParameter(InterpreterContext,
	 *      java.lang.Object)
	 */
	@Override
	public Object addParameter(InterpreterContext interpreterContext, Object value)
	{
		if (bAggregationComplete)
		{
			return TextValue.ERROR_VALUE;
		}
		if (!(value instanceof Value))
		{
			closeContextAndSetCompleteFlag(interpreterContext);
			return TextValue.ERROR_VALUE;
		}
		Value v = (Value) value;
		if (v.isError())
		{
			closeContextAndSetCompleteFlag(interpreterContext);
			return TextValue.ERROR_VALUE;
		}
		// A value that is neither OK nor null (for example a division-by-zero state produced by
		// the math operator processor) is not aggregated. Its state is copied onto a fresh double
		// value that becomes the final answer.
		if (!v.isOK() && !v.isNull())
		{
			Value resultValue = DataValueFactory.createDoubleValue();
			resultValue.setState(v.getState());
			closeContextAndSetCompleteFlag(interpreterContext);
			return resultValue;
		}
		// Nulls are skipped: they are neither type-checked nor iterated, so only nulls leads
		// getResult to the null double.
		if (v.isNull())
		{
			return null;
		}
		IDataType dt = v.getDataType();
		if (!dataTypes.contains(dt))
		{

			// For the median, slot 0 keeps DoubleType, so only the value's type varies between
			// checks.
			typeToCheck[typePos] = dt;

			if (!func.validArgumentTypes(typeToCheck))
			{
				closeContextAndSetCompleteFlag(interpreterContext);
				return TextValue.ERROR_VALUE;
			}
			dataTypes.add(dt);

		}

		// Initialization is lazy: the result type comes from the first non-null value's type.
		// Values of other types must only pass validArgumentTypes.
		if (context == null)
		{

			// Create the ArgumentList
			IDataType oDataTypes[] = null;

			if (func instanceof PercentileCont)
			{
				oDataTypes = new IDataType[2];
				DecimalValue percentileValue = DataValueFactory.createDecimalValue(DataTypeFactory
						.getDecimalType(2, 1));
				percentileValue.set(MEDIAN_PERCENTILE_VALUE);
				percentileValue.setFormatId(FormatId.EMPTY_FORMAT_FID);
				// The result type is derived from the decimal fraction's own type, not from the
				// DoubleType used in the validity check.
				oDataTypes[0] = percentileValue.getDataType();

				vs = new Value[2];
				vs[0] = percentileValue;

			}
			else
			{
				oDataTypes = new IDataType[1];
				vs = new Value[1];
			}

			arg = new ArgumentList(vs);

			oDataTypes[typePos] = dt;

			// Set type and initialize
			rtType = func.getResultDataTypeImpl(oDataTypes);
			// This context is popped only by closeContextAndSetCompleteFlag, which every error
			// path below and getResult call.
			context = interpreterContext.getXDataContext().getEnvironment().pushDataContext();

			try
			{
				if (func instanceof PercentileCont)
				{
					// The percentile state is built from the full argument list, with the first
					// value already in place, plus the expected value count. The other functions
					// are initialized without arguments.
					vs[1] = v;
					state = ((PercentileCont) func).initializeNoCloning(context, arg, rtType,
							sizeofvalues);
				}
				else
				{
					state = func.initialize(context, null, rtType);
				}

			}
			catch (XQERuntimeException e)
			{
				closeContextAndSetCompleteFlag(interpreterContext);
				return TextValue.ERROR_VALUE;
			}
		}

		// Call iterate on the set function
		try
		{
			vs[typePos] = v;
			func.iterate(context, state, arg);
		}
		catch (XQERuntimeException e)
		{
			closeContextAndSetCompleteFlag(interpreterContext);
			return TextValue.ERROR_VALUE;
		}

		// Null tells the caller the value was accepted and aggregation continues.
		return null;
	}

	/**
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor#getResult(InterpreterContext)
	 */
	@Override
	public Object getResult(InterpreterContext interpreterContext)
	{
		// Handle the aggregation in progress case
		if (context != null && !bAggregationComplete)
		{
			// Create destination value
			IValue v = rtType.createValue();

			// Call get result
			try
			{

				func.getResult(context, state, v);

			}
			catch (XQERuntimeException e)
			{
				v = TextValue.ERROR_VALUE;
				return v;
			}
			finally
			{
				// Runs after both the normal and the error return, so the state is terminated and
				// the context popped in either case.
				closeContextAndSetCompleteFlag(interpreterContext);
			}

			return v;
		}

		// Nothing aggregated or aggregation already complete
		closeContextAndSetCompleteFlag(interpreterContext);
		// Reached when no non-null value was added or the aggregation has already ended; the close
		// here only sets the flag because the context is already null.
		return DoubleValue.NULL_VALUE;
	}
}

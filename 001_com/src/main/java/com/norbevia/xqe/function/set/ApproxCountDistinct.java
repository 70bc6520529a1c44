package com.norbevia.xqe.function.set;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.yahoo.sketches.hll.HllSketch;

public class ApproxCountDistinct extends SetFunction
{
	private static final long serialVersionUID = 1L;

	public final static byte ACCEPTED_TYPES[][] = { DataTypeCode.ALL_TYPES };

	public ApproxCountDistinct()
	{
		super("ApproxCountDistinct", "approx_count_distinct", ACCEPTED_TYPES, false);
	}

	public static class State implements ISetFunctionState
	{
		private int lgk;
		private final HllSketch hllSketch;
		// If no lgK specified in config file, the default of 12 is used.
		// Minimum value is 4. Maximum value is 21. Default value is 12.
		private int count = 0;

		public State()
		{
			// Read lgK from the XQE configuration
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			// lgK sets the sketch size and accuracy; values outside 4..21 fall back to 12.
			lgk = config.getIntProperty("queryExecution.approxAggregates.lgK[@value]", 12);
			// Confirm lgK value is valid. If not, set to default value
			if (lgk < 4 || lgk > 21)
			{
				lgk = 12;
			}

			hllSketch = new HllSketch(lgk);
		}

		public State(IDataType type)
		{
			this();
		}

		/*
		 * iterate - used to update the sketch with the next item
		 * The input value is used directly, or cast appropriately, in order to list
		 * distinct input values to the sketch.
		 */
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) throws XQERuntimeException
		{
			IValue input = pEvaluator.getParameter(context, 0);
			if (!input.isNull())
			{
				// Non-numeric values are hashed by their string form, so equal strings from
				// different types count as one distinct value.
				if (!input.getDataType().isNumeric())
				{
					// create a string and update
					hllSketch.update(input.toString());
				}
				else
				{
					if (input.getDataType().isApproximateNumeric())
					{
						// special case, double and real 
						hllSketch.update(((NumericValue) input).getDouble());
					}
					else if (input.getDataType().isDecimal())
					{
						// get the byte array value for the input.
						DecimalType type = (DecimalType) input.getDataType();
						// Decimals are hashed by the bytes of the unscaled value at the declared
						// precision and scale; 1.50 and 1.5 at scale 2 both give unscaled 150.
						hllSketch.update(
								((DecimalValue) input).getBigDecimal(type.getPrecision(), type.getScale()).unscaledValue()
										.toByteArray());
					}
					else
					{
						// Make sure numerics that are cast to a long for the sketch use the same value
						hllSketch.update(((NumericValue) input).getLong());
					}
				}
				// Only non-null rows are counted; remove does nothing, so the sketch cannot
				// shrink.
				count++;
			}
		}

		/*
		 * remove - not used - required for the interface but not needed
		 */
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) throws XQERuntimeException
		{
		}

		/*
		 * getResult - get the sketch estimate for the number of unique items seen
		 * Note, the result is an estimate, not the precise count
		 */
		public void getResult(XDataContext context, IValue result)
		{
			LongValue estimate = DataValueFactory.createLongValue();
			// The estimate is a double stored into a long result.
			estimate.set(hllSketch.getEstimate());
			result.copyFrom(estimate);
		}

		/*
		 * terminate - not used - called at the end of all iterations
		 */
		public void terminate(XDataContext context)
		{
		}

		/*
		 * getCount - total number of non-null iterations
		 */
		public long getCount()
		{
			return count;
		}
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(type);
	}

	public long getVersionID()
	{
		return 1;
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}

	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getLongType();
	}
}

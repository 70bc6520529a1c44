/*
 * Computes the sample standard deviation as the square root of the sample variance, reusing the
 * variance state's running sums and only changing its result. The result is a double, formatted by
 * a standard-deviation format rule over the inputs' formats.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * This class implements STDDEV_SAMP function.
 */
public class StdDevSamp extends SetFunction
{
	/**
	 * Accepted types
	 */
	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_NUMERIC_TYPES };
	
	/**
	 * Constructor of STDDEV_SAMP class.
	 */
	public StdDevSamp()
	{
		super("StdDevSamp", "stdev_samp", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(type);
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
     
	public static IDataType getOutputType(IDataType[] oDataTypes) {
	    return DataTypeFactory.getDoubleType();
	}

	
	/**
	 * The STDDEV_SAMP state class
	 */
	public static class State extends VarSamp.State
	{
		public State()
		{
			super();
		}

		/**
		 * The typed constructor swaps in the standard-deviation format manager; the no-argument
		 * one keeps the variance format manager from the field initializer.
		 */
		public State(IDataType type)
		{
			super(type);
			formatManager = new StdDevSampFormatManager();
		}

		public void getResult(XDataContext context, IValue iValue)
		{
			Value value = (Value) iValue;
			super.getResult(context, value);
			// Cleared first so a null variance, from no rows, only nulls or a single non-null
			// value, leaves the result null with no format. For inputs 1, 3, 5 the sample variance
			// 4 becomes 2.
			value.setFormatId(FormatId.INVALID_FORMAT_FID);
			if (!value.isNull()) {
			    value.set(Math.sqrt(value.getDouble()));
			    value.setFormatId(formatManager.getResultFormat());
			}
		}
	}

	public static class StdDevSampFormatManager extends SetFunctionsFormatManager {
		protected FormatId calculateFormatId() {
			FormatService service = FormatService.getInstance();
			return service.formatResult("StandardDeviation",
					getInputFormatIdList());
		}
	}
}

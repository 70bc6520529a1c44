/*
 * Computes the population standard deviation as the square root of the population variance,
 * reusing the variance state's running sums and only changing its result. The result is a double,
 * and its display format comes from a standard-deviation format rule applied to the inputs'
 * formats.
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
 * This class implements STDDEV_POP function
 */
public class StdDevPop extends SetFunction
{
	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_NUMERIC_TYPES };

	/**
	 * Constructor of STDDEV_POP class.
	 */
	public StdDevPop()
	{
		super("StdDevPop", "stdev_pop", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(type);
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}


	/**
	 * Always double, whatever the input types, since the square root is taken in floating point.
	 */
	public static IDataType getOutputType(IDataType[] oDataTypes) {
	    return DataTypeFactory.getDoubleType();
	}


	/**
	 * The STDDEV_POP state class.
	 */
	public static class State extends VarPop.State
	{
		public State()
		{
			super();
		}

		public State(IDataType type)
		{
			super(type);
			// Replaces the variance format manager set by the field initializer; the no-argument
			// constructor keeps the variance one.
			formatManager = new StdDevPopFormatManager();
		}

		public void getResult(XDataContext context, IValue iValue)
		{
			Value value = (Value) iValue;
			super.getResult(context, value);
			// Cleared first so a null result, from no rows or only null inputs, carries no format;
			// only a non-null result gets the standard-deviation format. For inputs 1, 3, 5 the
			// variance 8/3 becomes about 1.633.
			value.setFormatId(FormatId.INVALID_FORMAT_FID);
			if (!value.isNull()) {
			    value.set(Math.sqrt(value.getDouble()));
			    value.setFormatId(formatManager.getResultFormat());
			}
		}
	}
	
	public static class StdDevPopFormatManager extends SetFunctionsFormatManager {
	    
		protected FormatId calculateFormatId() {
			FormatService service = FormatService.getInstance();
			return service.formatResult("StandardDeviation",
					getInputFormatIdList());
		}
	}
}

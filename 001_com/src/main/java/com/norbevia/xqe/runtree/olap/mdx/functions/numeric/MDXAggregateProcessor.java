package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.util.math.Statistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An MDX aggregate processor.
 */
public class MDXAggregateProcessor implements IMDXFunctionProcessor
{
	protected int op;

	protected Double[] ds;

	protected boolean aggregateTime = false;

	protected List<FormatId> operandIds; // Keeps track of format ids of the operands

	protected int dsIdx = 0;

	/**
	 * Set the function context
	 * @param functionCode
	 * @param parameterSize
	 */
	@Override
	public void setFunctionCode(int functionCode, int parameterSize)
	{
		op = functionCode;
		// One slot per parameter; each accepted operand fills the next slot through dsIdx, so more
		// operands than parameterSize overflow the array.
		ds = new Double[parameterSize];
		aggregateTime = false;
		// Reset every field here so that an instance can be reused for a new aggregation without
		// state left from the previous one.
		operandIds = new ArrayList<FormatId>();
		dsIdx = 0;
	}

	/**
	 * Add aggregation parameter
	 * @param interpreterContext
	 * @param cellValueObj the cell value
	 * @return an error if one occurred
	 */
	@Override
	public Object addParameter(InterpreterContext interpreterContext, Object cellValueObj)
	{
		// If it's a string (probably #N/A), the result is an error
		if (cellValueObj instanceof String)
		{
			return TextValue.ERROR_VALUE;
		}

		// If it is a Value then check that it is a dataValue
		else if (cellValueObj instanceof Value)
		{
			// If we can cast to Value, then can be a DoubletValue, LongValue, DecimalValue etc.
			Value v = (Value) cellValueObj;

			// For time aggregation
			if (!v.isNumeric() && v instanceof TimeValue)
			{
				Calendar calendar = ((TimeValue) v).getCalendar();
				// Stores local wall-clock milliseconds: the zone offset is added here and taken
				// back off in getResult. For example, at UTC+1, 00:00 local is stored as epoch
				// millis plus 3,600,000.
				ds[dsIdx++] = new Double(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET));
				// Add operand type
				operandIds.add(v.getFormatId());
				aggregateTime = true;
				
			}
			
			// Check the datavalue, whether it is an error or #N/A
			else if (v.isError())
			{
				// If any of the aggregated values is an error, the result of all the values must be error
				return TextValue.ERROR_VALUE;
			}
			else if (!v.isNumeric() && ds.length == 1)
			{
				// With a single operand, a non-numeric value is returned unchanged instead of
				// being turned into an error.
				return v; // Should pass through
			}
			// If any of the aggregated values is other type, the result of all the values must be error
			else if (!(v.isNumeric()))
			{
				return TextValue.ERROR_VALUE;
			}
			
			// If the state is not OK and the state is not NULL, then 
			// the state, for some reason, shouldn't be aggregated
			else if (!(v.isOK()) && !(v.isNull()))
			{
				// The first non-OK, non-null value ends the aggregation, and its state is carried
				// on a fresh double value. Null values fall through and are added as doubles.
				Value resultValue;
				resultValue = DataValueFactory.createDoubleValue();
				resultValue.setState(v.getState());
				return resultValue; // return (doesn't add state to ds[]) 
			}
			else
			{
				// It's not an error, so just add it to the ds[] array
				ds[dsIdx++] = v.getDouble();
				// Add operand type
				operandIds.add(v.getFormatId());

			}
		}

		// If it is not a data value then it would be normally a Double
		else  // For cellValueObj --> Object type thru the normal efficient path.
		{
			// Any other object is cast straight to Double, so a non-Double input throws
			// ClassCastException here.
			ds[dsIdx++] = (Double) cellValueObj;
			operandIds.add(FormatId.DEFAULT_NUMBER_FORMAT_FID); // Add numeric type as operand type
		}

		// A null return means the operand was accepted and aggregation goes on.
		return null;
	}

	/**
	 * Get the result
	 * @param interpreterContext
	 * @return the result
	 */
	@Override
	public Object getResult(InterpreterContext interpreterContext)
	{
		FormatService service = FormatService.getInstance();
		double value = 0;
		Value resultValue = DataValueFactory.createDoubleValue();
		
		// Default operation format id
		FormatId resultFormatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;

		// Function codes: 0 sum, 1 min, 2 max, 4 mean, 5 variance, 6 standard deviation, 7 median,
		// 8 population standard deviation, 9 population variance. Other codes leave the value at
		// 0.
		if (op == Aggregate.SUM_OPERATOR)
		{
			
			value = Statistics.getSum(ds);
			resultFormatId = service.formatResult("Sum", operandIds);
		}
		else if (op == Aggregate.AVG_OPERATOR)
		{
			
			value = Statistics.getMean(ds);
			resultFormatId = com.norbevia.xqe.function.set.Avg.AvgFormatManager.calculateFormatId(operandIds);
		}
		else if (op == Aggregate.MEDIAN_OPERATOR)
		{
			
			// Median, max and min take the first operand's format, so an empty operand list throws
			// here.
			value = Statistics.getMedian(ds);
			// Taking first element of operands
			resultFormatId = operandIds.get(0);
		}
		else if (op == Aggregate.MAX_OPERATOR)
		{
			
			value = Statistics.getMax(ds);
			// Taking first element of operands
			resultFormatId = operandIds.get(0); 
		}
		else if (op == Aggregate.MIN_OPERATOR)
		{
			
			value = Statistics.getMin(ds);
			// Taking first element of operands
			resultFormatId = operandIds.get(0);
		}
		else if (op == Aggregate.STDDEV_OPERATOR)
		{
			
			value = Statistics.getStdDev(ds);
			resultFormatId = service.formatResult("StandardDeviation", operandIds);
		}
		else if (op == Aggregate.STDDEVP_OPERATOR)
		{
			
			value = Statistics.getStdDevP(ds);
			resultFormatId = service.formatResult("StandardDeviation", operandIds);
		}
		else if (op == Aggregate.VAR_OPERATOR)
		{
			
			value = Statistics.getVariance(ds);
			resultFormatId = service.formatResult("Variance", operandIds);
		}
		else if (op == Aggregate.VARP_OPERATOR)
		{
			
			value = Statistics.getVarianceP(ds);
			resultFormatId = service.formatResult("Variance", operandIds);
		}

		// Date
		if (aggregateTime)
		{
			TimeValue timeValue = DataValueFactory.createTimeValue();
			// Takes off the offset of a new time value, undoing the offset added in addParameter.
			long offset = timeValue.getCalendar().get(Calendar.ZONE_OFFSET);
			timeValue.set((long) value - offset);
			timeValue.setFormatId(resultFormatId);
			return timeValue; 
		}
		
		resultValue.setFormatId(resultFormatId);
		resultValue.set(value);

		// A NaN result, such as the mean of no values, is reported as a divide-by-zero state.
		if (Double.isNaN(value))
		{
			resultValue.setState(ValueState.DIV_BY_ZERO);
		}
		return resultValue;
	}
}

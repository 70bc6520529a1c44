/*
 * Rounds a number up to the nearest whole value for the MDX Ceil function, both on a boxed Double
 * and on a Value. The Value path creates a new double Value and takes its format from the
 * FormatService under the "RoundToInteger" rule, using the operand's format. It then stores
 * Math.ceil of the operand.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Being a function that will oveload MathFunction, this class defines the Ceil function.
 * The Ceil function returns the ceiling of the value of the numeric expression.
 */
public class Ceil extends MathFunction {
	
	private static final String CEIL_FUNCTION_NAME = "Ceil";

	@Override
	public Class<?> getSubjectType() {
		return null;
	}

	@Override
	public Class<?>[][] getArguments() {
		return new Class[][] {
				{Double.class}
		};
	}

	@Override
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Class<?> getReturnType() {
		return Double.class;
	}

	@Override
	public String getName() {
		return CEIL_FUNCTION_NAME;
	}
	
	@Override
	public Double doMathFunction(Double value) {
		// Math.ceil keeps the result as a double and rounds toward positive infinity; for example
		// 2.1 gives 3.0 and -2.1 gives -2.0.
		return new Double(Math.ceil(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		operandIds.add(value.getFormatId());
		// "RoundToInteger" is used here instead of "Trigonometric", so the result format is chosen
		// for a whole-number result from the operand's format.
		FormatId resultFormatId = service.formatResult(
				"RoundToInteger", operandIds);
		v.setFormatId(resultFormatId);
		v.set(Math.ceil(value.getDouble()));
		return v;
	}

}

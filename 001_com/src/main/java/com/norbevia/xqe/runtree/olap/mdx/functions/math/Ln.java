/*
 * Computes the natural logarithm for the MDX Ln function, both on a boxed Double and on a Value.
 * The Value path creates a new double Value and gets its format from the FormatService under the
 * "Ln" rule, using the operand's format. It stores Math.log of the operand, and marks the result
 * as an error when the operand is negative.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * This function returns the natural logarithm(base 2.71828183 aka e) of a numeric
 * expression. It overloads the Ln(numeric_expression) overload in MathFunction
 */
public class Ln extends MathFunction {
	
	private static final String LN_FUNCTION_NAME = "Ln";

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
		return LN_FUNCTION_NAME;
	}
	
	@Override
	public Double doMathFunction(Double value) {
		// Math.log gives NaN for negative input and negative infinity for 0.0; for example e gives
		// 1.0 and 1.0 gives 0.0.
		return new Double(Math.log(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		operandIds.add(value.getFormatId());
		FormatId resultFormatId = service.formatResult(
				"Ln", operandIds);
		v.setFormatId(resultFormatId);
		v.set(Math.log(value.getDouble()));
		// The test is strictly below zero, so -1.0 is stored as NaN with state ERROR, while 0.0
		// keeps its negative infinity and its state is not changed here.
		if(value.getDouble()<0.0){
			v.setState(ValueState.ERROR);
		}
		return v;
	}

}

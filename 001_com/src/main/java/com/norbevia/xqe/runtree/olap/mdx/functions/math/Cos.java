/*
 * Computes the cosine for the MDX Cos function, both on a boxed Double and on a Value. The Value
 * path creates a new double Value and gets a result format from the FormatService under the
 * "Trigonometric" rule, using the operand's format id. It then stores Math.cos of the operand's
 * double.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * This function returns the cosine of a numeric expression. It overloads the
 * Cos(numeric_expression) overload in MathFunction
 */
public class Cos extends MathFunction {
	
	private static final String COS_FUNCTION_NAME = "Cos";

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
		return COS_FUNCTION_NAME;
	}
	
	@Override
	public Double doMathFunction(Double value) {
		// The input is taken in radians; for example 0.0 gives 1.0 and pi gives -1.0, while an
		// infinite or NaN input gives NaN.
		return new Double(Math.cos(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		// The operand's format id is the only input to the format rule.
		operandIds.add(value.getFormatId());
		FormatId resultFormatId = service.formatResult(
				"Trigonometric", operandIds);
		v.setFormatId(resultFormatId);
		v.set(Math.cos(value.getDouble()));
		return v;
	}

}

/*
 * Computes the arc cosine for the MDX Acos function, both on a boxed Double and on a Value. The
 * Value path creates a new double Value. It asks the shared FormatService for a result format
 * under the "Trigonometric" rule, using the operand's format, and then stores Math.acos of the
 * operand's double.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * This function returns the arc cosine of a numeric expression. It overloads the
 * Acos(numeric_expression) overload in MathFunction
 */
public class Acos extends MathFunction {
	
	private static final String ACOS_FUNCTION_NAME = "Acos";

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
		return ACOS_FUNCTION_NAME;
	}
	
	@Override
	public Double doMathFunction(Double value) {
		// Math.acos returns radians in 0 to pi, and NaN when the input is outside -1 to 1; for
		// example 1.0 gives 0.0 and -1.0 gives about 3.1416.
		return new Double(Math.acos(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		// The operand's format id is the only entry in the list, so the result format is derived
		// from that one input.
		operandIds.add(value.getFormatId());
		FormatId resultFormatId = service.formatResult(
				"Trigonometric", operandIds);
		v.setFormatId(resultFormatId);
		v.set(Math.acos(value.getDouble()));
		return v;
	}

}

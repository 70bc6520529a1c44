package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;

/**
 * This function returns a value raised to the power of <i>e</i>, where <i>e</i>
 * is the base of the natural logarithm. It overloads the
 * Exp(numeric_expression) overload in MathFunction
 */
public class Exp extends MathFunction {
	
	private static final String EXP_FUNCTION_NAME = "Exp";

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
		return EXP_FUNCTION_NAME;
	}
	
	@Override
	public Double doMathFunction(Double value) {
		return new Double(Math.exp(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		// The operand's format is copied unchanged instead of being derived through FormatService.
		FormatId resultFormatId = value.getFormatId();
		v.setFormatId(resultFormatId);
		// Math.exp overflows to Infinity once the input is above about 709.78.
		v.set(Math.exp(value.getDouble()));
		return v;
	}

}

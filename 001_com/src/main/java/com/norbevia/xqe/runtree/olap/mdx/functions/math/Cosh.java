/*
 * Computes the hyperbolic cosine for the MDX Cosh function, both on a boxed Double and on a Value.
 * The Double path uses the private helper below. The Value path calls Math.cosh directly and takes
 * its result format from the FormatService under the "Trigonometric" rule, using the operand's
 * format.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * This function returns the hyperbolic cosine of a numeric expression. It overloads the
 * Cosh(numeric_expression) overload in MathFunction
 */
public class Cosh extends MathFunction {
	
	private static final String COSH_FUNCTION_NAME = "Cosh";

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
		return COSH_FUNCTION_NAME;
	}
	
	/**
	 * Evaluates cosh from its definition, (e^d + e^-d) / 2; for example d = 0 gives (1 + 1) / 2 =
	 * 1.0, and d = 1 gives about (2.7183 + 0.3679) / 2 = 1.5431.
	 */
	private double cosh(double d) {
		double e = Math.E;
		return ((Math.pow(e,d)+Math.pow(e,-d))/2);
	}
	
	@Override
	public Double doMathFunction(Double value) {
		return new Double(cosh(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		operandIds.add(value.getFormatId());
		FormatId resultFormatId = service.formatResult(
				"Trigonometric", operandIds);
		v.setFormatId(resultFormatId);
		// Math.cosh gives the same values as the helper above, for example 0.0 gives 1.0; large
		// inputs overflow to positive infinity.
		v.set(Math.cosh(value.getDouble()));
		return v;
	}

}

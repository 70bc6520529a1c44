package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Being a function that will oveload MathFunction, this class defines the
 * Log10(numeric_expression) function. The Log10 function returns the base 10
 * logarithm of a numeric expression
 */
public class Log10 extends MathFunction {

	private static final String LOG10_FUNCTION_NAME = "Log10";
	private static final double DOUBLE_10 = 10.0;

	@Override
	public Class<?> getSubjectType() {
		return null;
	}

	@Override
	public Class<?>[][] getArguments() {
		return new Class[][] { { Double.class } };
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
		return LOG10_FUNCTION_NAME;
	}

	@Override
	public Double doMathFunction(Double value) {
		// Change of base: log10(100) = ln(100)/ln(10) = 4.605/2.303 = 2.
		return new Double(Math.log(value.doubleValue()) / Math.log(10));
	}

	@Override
	public Value doMathFunction(Value value) {
		// log base b of x == ln(x)/ln(b)
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		operandIds.add(value.getFormatId());
		// The result format reuses the "Ln" rule, since this is computed from natural logarithms.
		FormatId resultFormatId = service.formatResult("Ln",
				operandIds);
		v.setFormatId(resultFormatId);
		// Unlike Ln, no error state is set, so negative input leaves NaN in the value.
		v.set(Math.log(value.getDouble()) / Math.log(DOUBLE_10));
		return v;
	}

}

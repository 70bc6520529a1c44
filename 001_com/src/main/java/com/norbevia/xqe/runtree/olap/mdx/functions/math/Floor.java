package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Being a function that will oveload MathFunction, this class defines the Floor function.
 * The Floor function returns the floor of the value of the numeric expression.
 */
public class Floor extends MathFunction {
	
	private static final String FLOOR_FUNCTION_NAME = "Floor";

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
		return FLOOR_FUNCTION_NAME;
	}
	
	/**
	 * Math.floor keeps the double type, so -2.1 gives -3.0.
	 */
	@Override
	public Double doMathFunction(Double value) {
		return new Double(Math.floor(value.doubleValue()));
	}
	
	@Override
	public Value doMathFunction(Value value){
		Value v = DataValueFactory.createDoubleValue();
		FormatService service = FormatService.getInstance();
		List<FormatId> operandIds = new ArrayList<FormatId>();
		operandIds.add(value.getFormatId());
		// Floor shares the "RoundToInteger" format rule with Ceil.
		FormatId resultFormatId = service.formatResult(
				"RoundToInteger", operandIds);		
		v.setFormatId(resultFormatId);
		v.set(Math.floor(value.getDouble()));
		return v;
	}

}

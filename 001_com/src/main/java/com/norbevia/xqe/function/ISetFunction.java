/*
 * Function whose per-group work lives in a state object. initialize creates the state, iterate and
 * remove take one row through the evaluator, getResult writes the result, and terminate ends the
 * state. The function also carries a distinct flag and a value comparator, and reports whether it
 * is two-pass.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;

public interface ISetFunction extends IFunction 
{
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator evaluator, IDataType dataType);
	
	public void iterate(XDataContext context, ISetFunctionState state, IParameterEvaluator evaluator) throws XQERuntimeException;
	
	public void remove(XDataContext context, ISetFunctionState state, IParameterEvaluator evaluator) throws XQERuntimeException;
	
	public void getResult(XDataContext context, ISetFunctionState state, IValue result);
	
	public void terminate(XDataContext context, ISetFunctionState state);
	
	public void setDistinct(boolean isDistinct);
	
	public boolean isDistinct();
	
	public void setComparator(ValueComparator comparator);
	
	public ValueComparator getComparator();
	
	@Override
	public boolean isAggregate();
	
	public boolean isTwoPass();

}

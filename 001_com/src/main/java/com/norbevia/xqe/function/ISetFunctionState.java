/*
 * Per-group state driven by an ISetFunction. iterate and remove read rows through the parameter
 * evaluator, getResult writes into the given value, terminate ends the state, and getCount returns
 * a count.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;

public interface ISetFunctionState 
{
    public void iterate(XDataContext context, IParameterEvaluator evaluator) throws XQERuntimeException;
    
    public void remove(XDataContext context, IParameterEvaluator evaluator) throws XQERuntimeException;
    
    public void getResult(XDataContext context, IValue result);
    
    public void terminate(XDataContext context);
    
    public long getCount();
}

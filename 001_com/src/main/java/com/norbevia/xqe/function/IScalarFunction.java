/*
 * Function that computes a value from its evaluated arguments, into either one result value or a
 * vectorized row batch, and answers nullability from a boolean per argument.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

public interface IScalarFunction extends IFunction
{
    public boolean isNullable(boolean[] arguments);
    
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue result) throws XQERuntimeException;
    
    public void execute(XDataContext context, IParameterEvaluator evaluator, XVectorRowBatch result) throws XQERuntimeException;
}

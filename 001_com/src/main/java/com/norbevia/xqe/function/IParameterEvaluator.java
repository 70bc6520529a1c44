/*
 * Gives a function its call arguments, either one value by index or all of them, evaluated against
 * a data context. It also gives each argument's name and type and whether it is a literal, plus
 * the data source and the on-error policy.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public interface IParameterEvaluator 
{
    public IValue getParameter(XDataContext context, int index);
    
    public IValue[] getParameters(XDataContext context);
    
    public int getParameterCount();
    
    public String getParameterName(int index);
    
    public IDataType getParameterType(int index);
    
    public boolean isParameterLiteral(int index);
    
    public IDataSource getDataSource();
    
    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy();
}

package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * Parameter fetcher that provides the parameters as Objects as opposed to 
 * parameters given in AST format. The significant difference for this 
 * parameter fetcher is that <code>getParameter(index)</code> has to be
 * evaluated with parameters of type Object instead of type SimpleNode.class
 */
public class ObjectParameterFetcher extends ParameterFetcher {
    /**
     * No syntax node or interpreter is passed; values come already evaluated, so the evaluation
     * context is never applied.
     */
    protected ObjectParameterFetcher(
            Function function, Object[] parameterValues,
            InterpreterContext interpreterContext, Object data) {
        super(function, null, null, interpreterContext, data);        
        parameters = parameterValues;
    }

    @Override
    public int getParameterCount() {
        // Null parameter values count as zero parameters, so every index is then out of range.
        if (parameters == null) return 0;
        return parameters.length;
    }
        
    @Override
    public Object getParameter(int index, Object evaluationData) throws InterpreterException {
        Object result = null;
        
        stopClock();
        int paramCount = getParameterCount();
        if (index < paramCount && index > -1) {
            if (parameters == null){
                parameters = new Object[paramCount];
            }            
            // The clock is stopped here and never restarted, unlike the base class, so later time
            // is not added to the cumulative total.
            result = parameters[index];            
        } else {
            // Raised for negative indexes and for indexes at or past the count; the message
            // carries "> count" and the function name.
            throw new MDXEngineException("X01517", 
                    new String[]{"> " + paramCount, getFunction().getName()});
        }
        
        return result;
    }
}

/*
 * Runs a Java procedure as a table function. It passes a one-element ResultSet array as an extra
 * last argument and reads back the result set the procedure stores there; the rest of the row
 * reading is inherited from UDJavaTableFunction.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.runtree.XDataContext;

import java.lang.reflect.Method;
import java.sql.ResultSet;

public class UDProcedure extends UDJavaTableFunction implements IProcedure {
	
	public UDProcedure(SQLCreateFunction ddlNode, Method udfMethod, ErrorList udfErrorList) {
		super(ddlNode, udfMethod, udfErrorList);
	}

	/**
	 * Calls the procedure with the parameter values plus a trailing
	 * single-element ResultSet array that receives the result.
	 */
	@Override
	protected ResultSet invokeMethod(XDataContext context, IParameterEvaluator pEvaluator, Method fMethod) {
		ResultSet resultSet = null;
		int nArgs = pEvaluator.getParameterCount();
		Object[] args = new Object[nArgs + 1];

        for (int i = 0; i < nArgs; i++) {
            Value pValue = (Value) pEvaluator.getParameter(context, i);
            // Each value is passed as its plain Java object, with no matching against the method's
            // declared parameter classes.
            args[i] = pValue.getObject();
        }
        
    	// This is the output slot. If the procedure leaves it empty, the returned result set is
    	// null.
    	args[nArgs] = new ResultSet[1];
    	
        try {
			fMethod.invoke(null, args);
			resultSet = ((ResultSet[])args[nArgs])[0];
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}

		return resultSet;
	}
	
	/**
	 * setSignature does nothing here, so the argument row type passed in is not kept.
	 */
	@Override
	public void setSignature(RowType fArgumentsType) {		
	}
}

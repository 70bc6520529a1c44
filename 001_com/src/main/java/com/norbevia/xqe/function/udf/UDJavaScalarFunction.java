/*
 * Runs a user-defined scalar function by calling one static Java method through reflection.
 * execute reads each argument from the evaluator. It passes an argument as it is if it is already
 * an instance of the parameter type, or converts it through getObject. For a varargs method it
 * packs the trailing arguments into one array. The method's return value is stored in the output,
 * and any exception is rethrown wrapped in XQERuntimeException. The jar, class and method names
 * and the error list are kept as given.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class UDJavaScalarFunction extends UDScalarFunction implements IFunctionState {
	static final long serialVersionUID = 539883639050706431L;
	private String jarName;
	private String className;
	private String methodName;
	private ErrorList errorList;
	/**
	 * Invoked with a null target, so it must be a static method.
	 */
	private Method fMethod;

        public UDJavaScalarFunction(String udfJarName, 
                                    String udfClassName, 
                                    String udfMethodName, 
                                    SQLCreateFunction ddlNode,
				    Method udfMethod, ErrorList udfErrorlist){
                super(ddlNode);
		jarName = udfJarName;
		className = udfClassName;
		methodName = udfMethodName;
		fMethod = udfMethod;
		errorList = udfErrorlist;
	}

	public void execute(XDataContext context,
                            IParameterEvaluator pEvaluator,
                            IValue outputArg) {
		int nArgs = pEvaluator.getParameterCount();
		Class<?>[] argClass = fMethod.getParameterTypes();
		// Declared argument count, used as the size of the Java argument array; for varargs, the
		// last slot holds the array.
		int nParameters = getArgumentCount();
		Object[] args = new Object[nParameters];
		
		// the last declared parameter of a varargs method is filled separately below
		if (fMethod.isVarArgs()) {
			nParameters--;
		}
		
		for (int i = 0; i < nParameters; i++) {
			Value pValue = (Value) pEvaluator.getParameter(context, i);
			// When the flag is clear, the first null fixed argument makes the result null without
			// calling the method. Null varargs are still passed in.
			if (pValue.isNull() && !callOnNullInput) {
				outputArg.setNull();
				return;
			}

			// Values already of the Java parameter type are passed as they are; others are
			// converted to that type.
			if (argClass[i].isInstance(pValue)) {
				args[i] = pValue;
			}
			else{
				args[i] = getObject(argClass[i], pValue);
			}
		}

		if (fMethod.isVarArgs()) {
			// collect the remaining arguments into the varargs array
			Class<?> clazz = argClass[nParameters].getComponentType();
			// Example: a varargs method with 3 declared arguments called with 5 values fills slots
			// 0 and 1 directly and puts values 2, 3 and 4 into a 3-element array in slot 2.
			Object arr = Array.newInstance(clazz, nArgs - nParameters);
			for (int j = nParameters, k = 0; j < nArgs; j++) {
				Value pValue = (Value) pEvaluator.getParameter(context, j);
				Array.set(arr, k++, super.getObject(clazz, pValue));
			}
			args[nParameters] = arr;
		}

		try {
			((Value) outputArg).set(fMethod.invoke(null, args));
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}
	}

	public String getJarName() {
		return jarName;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}
	
	public boolean isValid() {
		// True when setup recorded no errors.
		return errorList.isEmpty();
	}

	public ErrorList getErrors() {
		return errorList;
	}
}

/*
 * Runs a user-defined aggregate written in Java by calling static methods through reflection.
 * initialize is called with no arguments and returns the user's state object, which each State
 * wraps. iterate and remove pass that object first, then the row's argument values in the Java
 * parameter types. getResult and terminate pass only the state object, and getResult's return
 * value goes into the output. Any exception from a reflective call is rethrown wrapped in
 * XQERuntimeException, and isValid depends on the error list from setup.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class UDJavaAggregateFunction extends UDAggregateFunction implements IFunctionState {
	static final long serialVersionUID = 539883639050706431L;
	
        private ErrorList errorList;	
	/**
	 * Step methods of the user class; each is invoked with a null target, so each must be static.
	 */
	private Method initialize;
	private Method iterate;
	private Method remove;
	private Method getResult;
	private Method terminate;
	
        public UDJavaAggregateFunction(SQLCreateFunction ddlNode) {
                super(ddlNode);
        }

	public UDJavaAggregateFunction(SQLCreateFunction ddlNode, Method udfInitialize, 
			Method udfIterate, Method udfRemove, Method udfGetResult, Method udfTerminate, 
			ErrorList udfErrorlist){
                super(ddlNode);
		initialize = udfInitialize;
		iterate = udfIterate;
		remove = udfRemove;
		getResult = udfGetResult;
		terminate = udfTerminate;
		errorList = udfErrorlist;
	}

	public ISetFunctionState initialize(XDataContext context, 
                                            IParameterEvaluator pEvaluator, 
                                            IDataType result) {
        Object fStateObj = null;
		try {
			// Invoked with no arguments, so the user's initialize must take no parameters; its
			// return value becomes the group's state object.
			fStateObj = initialize.invoke(null, (Object[])null);
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}
		
		return new State(fStateObj);
	}
		
	private class State implements ISetFunctionState {
		/**
		 * Rows passed to iterate minus rows passed to remove, including rows with nulls; it
		 * changes only after the user method returns normally.
		 */
		private int count;
		private Object fStateObj;

		public State(Object stateObj) {
			count = 0;
			this.fStateObj = stateObj;			
		}
		
		public Object getStateObject(){
			return this.fStateObj;
		}

		public long getCount() {
			return count;
		}

		public void iterate(XDataContext context, 
                                    IParameterEvaluator pEvaluator) {                        
			invokeMethod(context, iterate, pEvaluator);

			count++;
		}

		public void remove(XDataContext context,
                                   IParameterEvaluator pEvaluator) {
			invokeMethod(context, remove, pEvaluator);

			count--;
		}

		public void getResult(XDataContext context, 
                                      IValue outputArg) {                
                        Object result = null;
                        Object[] args = new Object[1];
                        // The state object is the only argument the user's getResult receives.
                        args[0] = getStateObject();
			try {
                                result = getResult.invoke(null, args);
			} catch (Exception e) {
				throw XQERuntimeException.wrap(e);
			}

			((Value)outputArg).set(result);
		}

		public void terminate(XDataContext context) {
                        Object[] args = new Object[1];
                        args[0] = getStateObject();
			try {
				// The return value of the user's terminate is discarded.
				terminate.invoke(null, args);
			} catch (Exception e) {
				throw XQERuntimeException.wrap(e);
			}
		} 
                
                private void invokeMethod(XDataContext context, 
                                          Method method, 
                                          IParameterEvaluator pEvaluator) {
		
                        int nArgs = pEvaluator.getParameterCount();			
			// Parameter types and the varargs check come from the iterate method for both iterate
			// and remove calls, so remove receives the same argument layout.
			Class<?>[] argClass = iterate.getParameterTypes();
			// Declared SQL argument count; the Java method has one more parameter because slot 0
			// holds the state object.
			int nParameters = getArgumentCount();

			// the first argument is the state object
			Object[] args = new Object[nParameters + 1];
			// Example: 3 declared arguments with varargs give 4 slots; nParameters drops to 2,
			// slots 1 and 2 take parameters 0 and 1, and slot 3 takes an array of the rest, 3
			// elements if 5 values arrive.
			if (iterate.isVarArgs()) {
				nParameters--;
			}

			args[0] = getStateObject();

			for (int i = 1; i <= nParameters; i++) {
				Value pValue = (Value) pEvaluator.getParameter(context, i - 1);
				// Parameter i - 1 maps to slot i; values already of the Java type pass as they
				// are, and others go through getObject. Null values are passed in as well, not
				// skipped.
				if (argClass[i].isInstance(pValue)) {
					args[i] = pValue;
				}
				else {
					args[i] = getObject(argClass[i], pValue);
				}
			}
			if (iterate.isVarArgs()) {
				int lastArgIdx = (nParameters + 1);
				Class<?> clazz = argClass[lastArgIdx].getComponentType();
				// Its length is the number of actual arguments beyond the fixed ones, and it can
				// be zero.
				Object arr = Array.newInstance(clazz, nArgs - nParameters);
				for (int j = nParameters, k = 0; j < nArgs; j++) {
					Value pValue = (Value) pEvaluator.getParameter(context, j);
					Array.set(arr, k++, getObject(clazz, pValue));
				}
				args[lastArgIdx] = arr;
			}

			try {
				method.invoke(null, args);
			} catch (Exception e) {
				throw XQERuntimeException.wrap(e);
			}	
		}
	}

	public boolean isValid() {
		// True when setup recorded no errors.
		return errorList.isEmpty();
	}

	public ErrorList getErrors() {
		return errorList;
	}
}

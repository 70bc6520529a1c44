/*
 * Caches a subquery result along with copies of the parameter values it was computed from, so
 * callers can tell whether the cached value still fits. The constructor looks up each named
 * parameter in the context. isValid compares the saved copies with the current values and
 * refreshes the copies when the cache is empty or stale. A false result therefore means the caller
 * should recompute and call setValue.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;

public class SubQueryState {
	
	private Object value;
	private Parameter[] parameters;
	private IValue[] savedValues;
	
	public SubQueryState(XDataContext context, List<String> parameterNames) {
		
		if (parameterNames != null) {
			savedValues = new IValue[parameterNames.size()];
			parameters = new Parameter[savedValues.length];
			int i = 0;
			for (String name : parameterNames) {
				parameters[i++] = context.getParameter(name);
			}
		}
	}
	
	
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	
	public boolean isValid() {
		if (value == null) {	// Currently not valid; update so that next call is valid
			if (savedValues != null) {
				updateValues();
			}
			return false;
		}
			
		if (savedValues == null) {
			return true;
		}
		
		boolean isValid = true;
		int i = 0;
		while (i < parameters.length && isValid) {
			// Only the first value of each parameter is compared, and the loop stops at the first
			// mismatch.
			isValid = savedValues[i].compareTo(parameters[i].getParameterValues()[0]) == 0;
			i++;
		}
		
		if (!isValid) {
			updateValues();
		}
	
		return isValid;
	}
	
	
	public void updateValues() { 
		for (int i = 0; i < parameters.length; i++) {
			savedValues[i] = (IValue) parameters[i].getParameterValues()[0].copy();
		}
	}
	

}

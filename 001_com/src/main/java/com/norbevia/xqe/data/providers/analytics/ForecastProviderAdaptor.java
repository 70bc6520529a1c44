/*
 * Wraps any class that has forecast methods behind IForecastProvider, using reflection. The
 * constructor creates one instance of the class and looks up its public methods: cancel() and
 * prepare(String) are optional, while execute(Collection, Collection, Collection) is required.
 * Each interface call forwards to that one shared instance. Reflection failures, and exceptions
 * thrown by the provider itself, are rethrown as XQERuntimeException carrying a message key for
 * the method and the class name.
 */
package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class ForecastProviderAdaptor implements IForecastProvider {
	
	Class providerClass = null;
	Object providerInstance = null;
	
	/**
	 * Null when the class has no public cancel(); cancel() then does nothing.
	 */
	Method cancelMethod;
	/**
	 * Null when the class has no public prepare(String); prepare() then returns false.
	 */
	Method prepareMethod;
	/**
	 * The constructor throws unless this is set, so execute() needs no null check.
	 */
	Method executeMethod = null;
	
	public ForecastProviderAdaptor(Class fProviderClass) {
		
		this.providerClass = fProviderClass;
		
		try {
			// This needs an accessible no-arg constructor. An exception thrown by that constructor
			// itself is not wrapped here.
			providerInstance = providerClass.newInstance();
		} catch(IllegalAccessException iae){
			throw new XQERuntimeException(XQEMessageKeys.PRE_InstantiationError,iae, providerClass.getName());
		} catch(InstantiationException ie){
			throw new XQERuntimeException(XQEMessageKeys.PRE_InstantiationError,ie, providerClass.getName());
		}
		
		try {
			// getMethod sees only public methods, inherited ones included.
			cancelMethod = providerClass.getMethod("cancel");
		} catch(SecurityException securityException){
			cancelMethod = null;
		} catch(NoSuchMethodException noSuchMethodException){
			//ok
			cancelMethod = null;
		}
		
		try {
			// The single parameter must be declared exactly as String.
			prepareMethod = providerClass.getMethod("prepare", String.class);
		} catch(SecurityException securityException){
			prepareMethod = null;
		} catch(NoSuchMethodException noSuchMethodException){
			prepareMethod = null;
		}
		
		try {
			// Generic types are erased, so any public execute taking three Collection parameters
			// matches.
			executeMethod = providerClass.getMethod("execute", Collection.class, Collection.class, Collection.class);
		} catch(SecurityException securityException){
			throw new XQERuntimeException(XQEMessageKeys.PRE_ExecuteMethodCallError, securityException, providerClass.getName());
		} catch(NoSuchMethodException noSuchMethodException){
			throw new XQERuntimeException(XQEMessageKeys.PRE_ExecuteMethodCallError, noSuchMethodException, providerClass.getName());
		}
	}

	public void cancel() {
		if (cancelMethod != null) {
			try {
				cancelMethod.invoke(providerInstance);
			} catch(IllegalArgumentException iae){
				throw new XQERuntimeException(XQEMessageKeys.PRE_CancelMethodCallError,iae, providerClass.getName());
			} catch(IllegalAccessException ie){
				throw new XQERuntimeException(XQEMessageKeys.PRE_CancelMethodCallError,ie, providerClass.getName());
			} catch(InvocationTargetException ite){
				throw new XQERuntimeException(XQEMessageKeys.PRE_CancelMethodCallError,ite, providerClass.getName());
			}
		}
	}

	public boolean prepare(String modelParameters) {
		if (prepareMethod != null) {
			
			try {
				// The provider's prepare is expected to return a boolean, which is unboxed into
				// the result.
				Boolean result = (Boolean) prepareMethod.invoke(providerInstance, modelParameters);
				return result;
			} catch(IllegalArgumentException iae){
				throw new XQERuntimeException(XQEMessageKeys.PRE_PrepareMethodCallError,iae, providerClass.getName());
			} catch(IllegalAccessException ie){
				throw new XQERuntimeException(XQEMessageKeys.PRE_PrepareMethodCallError,ie, providerClass.getName());
			} catch(InvocationTargetException ite){
				throw new XQERuntimeException(XQEMessageKeys.PRE_PrepareMethodCallError,ite, providerClass.getName());
			}
		} else {
			return false;
		}
	}

	public Collection execute(Collection<Double> historicalTimePeriods, Collection<Double> historicalValues,	Collection<Double> forecastTimePeriods) {
		try {
			// The raw Collection is returned unchecked, so its element type depends on the
			// provider.
			Collection results = (Collection) executeMethod.invoke(providerInstance, historicalTimePeriods, historicalValues, forecastTimePeriods);
			return results;
		} catch(IllegalArgumentException iae){
			throw new XQERuntimeException(XQEMessageKeys.PRE_ExecuteMethodCallError,iae, providerClass.getName());
		} catch(IllegalAccessException ie){
			throw new XQERuntimeException(XQEMessageKeys.PRE_ExecuteMethodCallError,ie, providerClass.getName());
		} catch(InvocationTargetException ite){
			throw new XQERuntimeException(XQEMessageKeys.PRE_ExecuteMethodCallError,ite, providerClass.getName());
		}
	}

}

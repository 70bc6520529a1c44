/*
 * Forwards each call on a dynamic proxy to the public method of the wrapped object that has the
 * same name and parameter types, found at call time. An exception thrown by that method is
 * rethrown unchanged, and lookup or access failures are wrapped in InvocationException.
 */
package com.ibm.ba.gemini.commons.reflect;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimpleInvocationHandler implements InvocationHandler, Serializable {
    private static final long serialVersionUID = -6831475305979481930L;
    private final Object sourceObject;
    public SimpleInvocationHandler(Object sourceObject) {
        this.sourceObject = sourceObject;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Matching is by signature alone, so the object need not implement the proxied
            // interface; a missing method ends in the general catch below.
            Method sourceMethod = sourceObject.getClass().getMethod(method.getName(),method.getParameterTypes());
            return sourceMethod.invoke(sourceObject, args);
        }
        catch (InvocationTargetException e) {
           // just pass through any underlying exceptions
           Throwable originalCause = e.getCause();
           // A cause is normally present; if it is null, the reflective wrapper itself is wrapped.
           if (originalCause != null) {
              throw originalCause;
           }
           throw new InvocationException(e); 
        }
        catch (Exception e) {
            throw new InvocationException(e);
        }
    }
}

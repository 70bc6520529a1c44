/*
 * String-keyed map that carries shared state through encode and decode calls, such as
 * MultiPartIdentifier's XML and binary methods, which receive it. Besides plain values, a key can
 * hold a LinkedStack that push creates on first use and that pop and peek read. The checked
 * accessors cast through Class.cast and fail at once on a wrong type; the unchecked ones cast
 * without a check, so a wrong type fails only where the caller uses the result.
 */
package com.ibm.cognos.aurora.api.util;

import com.norbevia.xqe.util.LinkedStack;

import java.util.HashMap;
import java.util.NoSuchElementException;

public final class EncoderContext extends HashMap<String, Object> {
    // TODO: typed keys
    public static final String PHYSICAL_MODEL_FACTORY_REF = "physicalModelFactory";
    public static final String ASSOCIATIVE_MODEL_REF = "associativeModelRef";
    public static final String DATA_CONTAINER_REF = "dataContainerRef";
    public static final String KEY_DICTONARY = "keyDictionary";
    public static final String STABLE_TEST_OUTPUT = "stableTestOutput";
    
    public static final String SUPPRESSED_PROPS = "suppressedProps";
    
    public <T> T getChecked(String key, Class<T> klass) {
        return klass.cast(get(key));
    }

    public <T> T getUnchecked(String key) {
        return (T)get(key);
    }
    
    /**
     * Any value already stored under key is assumed to be a LinkedStack; a plain value put there
     * earlier makes this cast throw ClassCastException.
     */
    public void push(String key, Object obj) {
        @SuppressWarnings("unchecked")
        LinkedStack<Object> stack = (LinkedStack<Object>)get(key);
        if (null == stack) {
            stack = new LinkedStack<Object>();
            put(key, stack);
        }
        stack.push(obj);
    }
    
    public Object pop(String key) throws NoSuchElementException {
        @SuppressWarnings("unchecked")
        LinkedStack<Object> stack = (LinkedStack<Object>)get(key);
        // Popping a key that was never pushed throws, whereas peek on the same key returns null.
        if (null == stack) {
            throw new NoSuchElementException();
        }
        return stack.pop();
    }

    public <T> T popChecked(String key, Class<T> klass) throws NoSuchElementException {
        return klass.cast(pop(key));
    }
    
    public <T> T popUnchecked(String key) throws NoSuchElementException {
        return (T)pop(key);
    }
    
    public Object peek(String key) {
        @SuppressWarnings("unchecked")
        LinkedStack<Object> stack = (LinkedStack<Object>)get(key);
        // A missing stack gives null, so peekChecked also yields null here, because Class.cast
        // accepts null.
        if (null == stack) {
            return null;
        }
        return stack.peek();
    }
    
    public <T> T peekChecked(String key, Class<T> klass) {
        return klass.cast(peek(key));
    }
    
    public <T> T peekUnchecked(String key) {
        return (T)peek(key);
    }
}

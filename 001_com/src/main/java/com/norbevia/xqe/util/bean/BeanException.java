package com.norbevia.xqe.util.bean;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Generic bean exception.
 * 
 * 
 */
public class BeanException extends XQERuntimeException {

	/** Serial Version UID. */
	private static final long serialVersionUID = -788278064365183860L;

	/**
	 * Constructor.
	 */
	public BeanException() {
		// The overloads match the parameter counts of the message key types, so a key's arity
		// fixes which constructor can be used.
		super();
	}

	/**
	 * Constructor.
	 */
	public BeanException(Throwable e) {
		super(e);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param0 messageID) {
		super(messageID);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param1 messageID, String arg1) {
		super(messageID, arg1);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param2 messageID, String arg1,
			String arg2) {
		super(messageID, arg1, arg2);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param3 messageID, Object arg1, Object arg2,
			Object arg3) {
		super(messageID, arg1, arg2, arg3);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param0 messageID, Throwable e) {
		super(messageID, e);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param1 messageID, Throwable e, String arg1) {
		super(messageID, e, arg1);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param2 messageID, Throwable e, Object arg1,
			Object arg2) {
		super(messageID, e, arg1, arg2);
	}

	/**
	 * Constructor.
	 */
	public BeanException(IMessageKey.Param3 messageID, Throwable e, Object arg1,
			Object arg2, Object arg3) {
		super(messageID, e, arg1, arg2, arg3);
	}
	
	/**
	 * Create exception used to indicate that a bean argument has an unexpected type. 
	 * 
	 */
	public static BeanException createUnexpectedBeanTypeException(Class<?> actualType, Class<?> expectedType) {
		
		// Both arguments are Class objects, so passing null for either makes getName throw
		// NullPointerException.
		return new BeanException(XQEMessageKeys.DAT_UnexpectedBeanType, actualType.getName(), expectedType.getName());
	}
	
	/**
	 * Create exception used to indicate that a bean argument does not support the specified property. 
	 * 
	 */
	public static BeanException createUnsupportedBeanPropertyException(String propertyName, Class<?> beanType) {
		
		return new BeanException(XQEMessageKeys.DAT_UnsupportedBeanProperty, propertyName, beanType.getName());
	}
	
	/**
	 * Create exception used to indicate that a bean property cannot be accessed 
	 * (or set) for some reason beyond the property itself not being supported. 
	 * 
	 */
	public static BeanException createBeanAccessErrorException(Throwable cause, String propertyName, Class<?> beanType) {
		
		// The cause is kept so that an exception thrown by the invoked accessor or mutator is not
		// lost.
		return new BeanException(XQEMessageKeys.DAT_BeanAccessError, cause, propertyName, beanType.getName());
	}

	/**
	 * Create exception used to indicate that a bean property does not have a 
	 * method for accessing it. 
	 * 
	 */
	public static BeanException createMissingBeanPropertyAccessorException(String propertyName, Class<?> beanType) {
		
		// Used when a property was found only through a setter, so it has no accessor to read it.
		return new BeanException(XQEMessageKeys.DAT_MissingBeanPropertyAccessor, propertyName, beanType.getName());
	}
	
	/**
	 * Create exception used to indicate that a bean property does not have a 
	 * method for changing it. 
	 * 
	 */
	public static BeanException createMissingBeanPropertyMutatorException(String propertyName, Class<?> beanType) {
		
		// Used when a property was found only through a getter or is-method, so it has no mutator
		// to write it.
		return new BeanException(XQEMessageKeys.DAT_MissingBeanPropertyMutator, propertyName, beanType.getName());
	}
}

package com.norbevia.xqe.util.bean;

import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueRuntimeException;
import com.norbevia.xqe.exception.XQEMessageKeys;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.TreeMap;

/**
 * Reflectively discovers the get, is and set properties of one bean class when it is constructed.
 * It then reads, writes and prints those properties by name. The descriptor map is filled only in
 * the constructor.
 */
public final class BeanPropertySupport {

	// Useful constants.
	private static final String ERRMSG_BEAN_WAS_NULL = "bean was null";
	private static final String ERRMSG_PROPERTY_NAME_WAS_NULL = "propertyName was null";
	private static final String GET = "get";
	private static final String SET = "set";
	private static final String IS = "is";
	private static final int TWO = 2;
	private static final int THREE = 3;

	// The class of the bean for which properties are supported.
	private final Class<?> beanClass;

	// A tree map of the bean property descriptors, ordered by name.
	private final TreeMap<String, BeanPropertyDescriptor> propertyDescriptorMap = new TreeMap<String, BeanPropertyDescriptor>(); // $codepro.audit.disable
																																															// largeNumberOfMethods

	/**
	 * Create a bean property support with the specified bean class.
	 * 
	 * @param theBeanClass
	 *            the class of the bean for which properties are supported.
	 */
	public BeanPropertySupport(final Class<?> theBeanClass) {
		beanClass = theBeanClass;
		introspectBeanProperties();
	}

	/**
	 * Get a collection of the supported bean property names.
	 * 
	 * @return the names of all supported bean properties.
	 */
	public String[] getPropertyNames() {
		// The TreeMap returns the names in sorted order, so beanToString lists properties in that
		// order.
		return propertyDescriptorMap.keySet().toArray(new String[0]);
	}

	/**
	 * Get all the property descriptors for the supported bean properties.
	 * 
	 * @return all the property descriptors for the supported bean properties.
	 */
	public BeanPropertyDescriptor[] getPropertyDescriptors() {
		return propertyDescriptorMap.values().toArray(new BeanPropertyDescriptor[0]);

	}

	/**
	 * Get the property descriptor for the named property.
	 * <p>
	 * Note that the property descriptor may contain null read and/or write
	 * methods. These will be checked for existence when a property is get or
	 * set.
	 * </p>
	 * 
	 * @param propertyName
	 *            the name of the property to return.
	 * @return the property descriptor for the named property.
	 */
	public BeanPropertyDescriptor getPropertyDescriptor(final String propertyName) {
		return propertyDescriptorMap.get(propertyName);
	}

	/**
	 * Answers if the property indicated by the name is supported.
	 * 
	 * @param propertyName
	 *            The name of the property to check
	 * @return Answers true if it contains the property, false otherwise.
	 */
	public boolean supportsProperty(final String propertyName) {
		return propertyDescriptorMap.containsKey(propertyName);
	}

	/**
	 * Get the property value for the named property of the supplied bean.
	 * 
	 * @param bean
	 *            the bean to target.
	 * @param propertyName
	 *            the name of the property to return.
	 * @return the value of the named property, or null.
	 * @throws BeanException
	 *             If the property is not readable or there is some access issue
	 *             with the accessor method.
	 * @throws NullPointerException
	 *             If the bean or propertyName arguments are null.
	 */
	public Object getPropertyValue(final Object bean, final String propertyName) throws BeanException,
			NullPointerException {
		// Verify the bean was specified and is of the correct type.
		if (null == bean) {
			throw new NullPointerException(ERRMSG_BEAN_WAS_NULL);
		}

		// Verify the property name was specified.
		if (null == propertyName) {
			throw new NullPointerException(ERRMSG_PROPERTY_NAME_WAS_NULL);
		}

		// Does the bean implement the expected class?
		if (!beanClass.isAssignableFrom(bean.getClass())) {
			throw BeanException.createUnexpectedBeanTypeException(bean.getClass(), beanClass);
		}

		// Is the property supported by this class?
		BeanPropertyDescriptor descriptor = propertyDescriptorMap.get(propertyName);
		if (null == descriptor) {
			throw BeanException.createUnsupportedBeanPropertyException(propertyName, beanClass);
		}

		// Is the property readable?
		if (null == descriptor.getAccessorMethod()) {
			throw BeanException.createMissingBeanPropertyAccessorException(propertyName, beanClass);
		}

		// Get the property value using the accessor method.
		Object result = null;
		try {
			// Exceptions thrown by the getter, including InvocationTargetException, are wrapped in
			// a BeanException.
			result = descriptor.getAccessorMethod().invoke(bean);
		} catch (Exception cause) {
			throw BeanException.createBeanAccessErrorException(cause, propertyName, beanClass);
		}

		// Answer the property value.
		return result;
	}

	/**
	 * Set the named property value for the supplied bean.
	 * 
	 * @param bean
	 *            the bean to target.
	 * @param propertyName
	 *            the name of the property to set.
	 * @param value
	 *            the new value of the named property.
	 * @throws BeanException
	 *             If the property is not writable or there is some access issue
	 *             with the mutator method.
	 * @throws NullPointerException
	 *             If the bean or propertyName arguments are null.
	 * @throws ValueRuntimeException
	 *             If value is null but the property is not nullable.
	 */
	public void setPropertyValue(final Object bean, final String propertyName, final Object value)
			throws BeanException, NullPointerException, ValueRuntimeException {

		// Verify the bean was specified and is of the correct type.
		if (null == bean) {
			throw new NullPointerException(ERRMSG_BEAN_WAS_NULL);
		}

		// Verify the property name was specified.
		if (null == propertyName) {
			throw new NullPointerException(ERRMSG_PROPERTY_NAME_WAS_NULL);
		}

		// Does the bean implement the expected class?
		if (!beanClass.isAssignableFrom(bean.getClass())) {
			throw BeanException.createUnexpectedBeanTypeException(bean.getClass(), beanClass);
		}

		// Is the property supported by this class?
		BeanPropertyDescriptor descriptor = propertyDescriptorMap.get(propertyName);
		if (null == descriptor) {
			throw BeanException.createUnsupportedBeanPropertyException(propertyName, beanClass);
		}

		// Was a null value specified and if so, is it allowed?
		if (null == value && !descriptor.isNullable()) {
			// Raise an exception.
			throw new ValueConversionException(XQEMessageKeys.DAT_NullValueNotAllowed);
		}

		// Is the property writable?
		if (null == descriptor.getMutatorMethod()) {
			throw BeanException.createMissingBeanPropertyMutatorException(propertyName, beanClass);
		}

		// Set the property value using the mutator method.
		try {
			// A value of the wrong type makes invoke fail, and that failure is reported as a
			// BeanException.
			descriptor.getMutatorMethod().invoke(bean, value);
		} catch (Exception cause) {
			throw BeanException.createBeanAccessErrorException(cause, propertyName, beanClass);
		}
	}

	/**
	 * Introspect the bean for properties.
	 */
	@SuppressWarnings("unchecked")
	private void introspectBeanProperties() {
		// Get an array of all the methods in the supported bean class (and any
		// of its public super-classes).
		Method[] methods = beanClass.getMethods();

		// Determine if by default the introspector should include or exclude
		// public methods.
		BeanClassIntrospection classHint = beanClass.getAnnotation(BeanClassIntrospection.class);
		// Every method is included by default. A class-level annotation can change the default,
		// and a method-level annotation overrides it for that method.
		boolean introspectAll = true;
		if (classHint != null)
			introspectAll = classHint.enabled();

		// Now perform an introspection on each of these methods, and extract
		// property names where appropriate.
		for (Method currentMethod : methods) {
			// Get the annotation info for the current method if available.
			BeanMethodIntrospection methodHint = currentMethod.getAnnotation(BeanMethodIntrospection.class);

			// Determine if we should include this method in the introspection
			// process. The methodHint annotation may influence whether the
			// method is to be excluded or included.
			boolean introspectMethod = introspectAll;
			if (methodHint != null)
				introspectMethod = methodHint.enabled();

			// The introspector will only introspect public methods excluding
			// those that are included in the Object base class (the superclass
			// of all Java classes).
			if (!introspectMethod
					|| !Modifier.isPublic(currentMethod.getModifiers())
					|| currentMethod.getDeclaringClass().equals(Object.class)) {
				continue;
			}

			// Obtain the method name so we can extract the potential property
			// name.
			String methodName = currentMethod.getName();

			// Check if the current method is a property accessor method (get or
			// is form for getting).
			if (methodName.startsWith(GET)) {
				// Is it void in which case it is not an accessor?
				Class<?> returnType = currentMethod.getReturnType();
				if (returnType.equals(void.class)) {
					continue;
				}

				// Does it have parameters?
				if (currentMethod.getParameterTypes().length != 0) {
					continue;
				}

				// Extract the property name from the method.
				String propertyName = methodName.substring(THREE);
				// A method named just "get" has no property name and is ignored.
				if (propertyName.length() == 0) {
					continue;
				}

				// Make the first character of the property lower case.
				propertyName = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);

				// Does the BeanMethodIntrospection annotation override the name
				// of the property?
				if (methodHint != null && methodHint.propertyName() != null && methodHint.propertyName().length() > 0) {
					// A non-empty annotation name replaces the derived name. This lets a getter
					// and a setter with different names share one property.
					propertyName = methodHint.propertyName();
				}

				// Does the property descriptor exist? If not, create it,
				// otherwise set the read method.
				BeanPropertyDescriptor descriptor = propertyDescriptorMap.get(propertyName);
				if (null == descriptor) {
					descriptor = new BeanPropertyDescriptor();
					descriptor.setName(propertyName);
					descriptor.setDataType(returnType);
					descriptor.setNullable(!returnType.isPrimitive());
					descriptor.setAccessorMethod(currentMethod);
					propertyDescriptorMap.put(propertyName, descriptor);
				} else {
					descriptor.setAccessorMethod(currentMethod);
				}
			} else if (methodName.startsWith(IS)) {
				// Does it return a boolean? If not, it is not an accessor.
				Class<?> returnType = currentMethod.getReturnType();
				// Both primitive boolean and Boolean count as is-accessors. Any other return type
				// is skipped.
				if (!(returnType.equals(boolean.class) || returnType.equals(Boolean.class))) {
					continue;
				}

				// Does it have parameters?
				if (currentMethod.getParameterTypes().length != 0) {
					continue;
				}

				// Extract the property name from the method.
				String propertyName = methodName.substring(TWO);
				if (propertyName.length() == 0) {
					continue;
				}

				// Make the first character of the property lower case.
				propertyName = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);

				// Does the BeanMethodIntrospection annotation override the name
				// of the property?
				if (methodHint != null && methodHint.propertyName() != null && methodHint.propertyName().length() > 0) {
					propertyName = methodHint.propertyName();
				}

				// Does the property descriptor exist? If not, create it,
				// otherwise set the read method.
				BeanPropertyDescriptor descriptor = propertyDescriptorMap.get(propertyName);
				if (null == descriptor) {
					descriptor = new BeanPropertyDescriptor();
					descriptor.setName(propertyName);
					descriptor.setDataType(returnType);
					descriptor.setNullable(!returnType.isPrimitive());
					descriptor.setAccessorMethod(currentMethod);
					propertyDescriptorMap.put(propertyName, descriptor);
				} else {
					descriptor.setAccessorMethod(currentMethod);
				}
			} else if (methodName.startsWith(SET)) {
				// Does it return a value? If so, it is not a mutator.
				Class<?> returnType = currentMethod.getReturnType();
				// Only void setters count. Fluent setters that return a value are not treated as
				// mutators.
				if (!returnType.equals(void.class)) {
					continue;
				}

				// Does it have exactly one parameter?
				if (currentMethod.getParameterTypes().length != 1) {
					continue;
				}
				Class<?> parameterType = currentMethod.getParameterTypes()[0];

				// Extract the property name from the method.
				String propertyName = methodName.substring(THREE);
				if (propertyName.length() == 0) {
					continue;
				}

				// Make the first character of the property lower case.
				propertyName = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);

				// Does the BeanMethodIntrospection annotation override the name
				// of the property?
				if (methodHint != null && methodHint.propertyName() != null && methodHint.propertyName().length() > 0) {
					propertyName = methodHint.propertyName();
				}

				// Does the property descriptor exist? If not, create it,
				// otherwise set the write method.
				BeanPropertyDescriptor descriptor = propertyDescriptorMap.get(propertyName);
				if (null == descriptor) {
					descriptor = new BeanPropertyDescriptor();
					descriptor.setName(propertyName);
					descriptor.setDataType(parameterType);
					descriptor.setNullable(!parameterType.isPrimitive());
					descriptor.setMutatorMethod(currentMethod);
					propertyDescriptorMap.put(propertyName, descriptor);
				} else {
					descriptor.setMutatorMethod(currentMethod);
				}
			}
		}
	}

	/**
	 * Get the textual representation of the supplied bean as an aggregation of
	 * its property values. The underlying bean should override toString()
	 * anyways!
	 * 
	 * @param bean
	 *            The bean to convert to a string.
	 * @return The bean as text, one property=value line per property.
	 * @throws BeanException
	 *             If the supplied bean is the wrong type or a property cannot
	 *             be read.
	 * @throws NullPointerException
	 *             If the supplied bean is null.
	 */
	public String beanToString(final Object bean) throws BeanException, NullPointerException {
		// Verify the bean was specified.
		if (null == bean) {
			throw new NullPointerException(ERRMSG_BEAN_WAS_NULL);
		}

		// Does the bean implement the expected class?
		if (!beanClass.isAssignableFrom(bean.getClass())) {
			throw BeanException.createUnexpectedBeanTypeException(bean.getClass(), beanClass);
		}

		// Build up the string from named property-values.
		StringBuilder buffer = new StringBuilder();
		// Each read goes through getPropertyValue, so a write-only property makes this method
		// throw a BeanException.
		for (String propertyName : getPropertyNames()) {
			Object propertyValue = getPropertyValue(bean, propertyName);

			// Append the property=value to the string
			buffer.append(propertyName).append("=");
			if (null == propertyValue) {
				buffer.append("null");
			} else if (bean == propertyValue) {
				buffer.append("this");
			} else {
				buffer.append(propertyValue.toString());
			}
			buffer.append("\n"); // $codepro.audit.disable
									// eol.systemDependentEndOfLine
		}

		// Return the string.
		return buffer.toString();
	}
}

/*
 * Declares an annotation on fields, kept at run time so reflection can read it, which carries an
 * element name and namespace, item, key and value element names, a CDATA flag and a method name.
 */
package com.norbevia.xqe.util.xml.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XMLElementMap 
{
	/**
	 * These constants are also the defaults of itemName, keyName and valName, so changing one
	 * changes that default.
	 */
	public static final String DEFAULT_ITEM_NAME = "item";
	public static final String DEFAULT_MAP_KEY_NAME = "key";
	public static final String DEFAULT_MAP_VAL_NAME = "value";

	String name() default "";
	String namespace() default "";

	String itemName() default DEFAULT_ITEM_NAME;
	String keyName() default DEFAULT_MAP_KEY_NAME;
	String valName() default DEFAULT_MAP_VAL_NAME;

	boolean cdata() default false;

	String callMethod() default "";
}

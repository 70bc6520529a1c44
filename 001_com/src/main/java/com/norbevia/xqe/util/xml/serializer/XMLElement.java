/*
 * Marks a class or field to be written as an element, named by name or else by the class or field
 * name; cdata wraps the text, and callMethod supplies it.
 */
package com.norbevia.xqe.util.xml.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface XMLElement
{
    String  name()       default "";
    String  namespace()  default "";
    boolean cdata()      default false;
    String  callMethod() default "";
}

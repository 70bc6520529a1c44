/*
 * Marks a field to be written as an attribute of its owner's element; callMethod names a public
 * no-argument method that supplies the text.
 */
package com.norbevia.xqe.util.xml.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XMLAttribute
{
    String name()       default "";
    String callMethod() default "";
}

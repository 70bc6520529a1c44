/*
 * Marks a collection field that is written as one element, named by name or else the field name,
 * holding one child per item named itemName (default "item"); cdata and callMethod apply to each
 * item.
 */
package com.norbevia.xqe.util.xml.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XMLElementCollection
{
    static final String DEFAULT_ITEM_NAME = "item";

    String name()       default "";
    String namespace()  default "";
    String itemName()   default DEFAULT_ITEM_NAME;
    boolean cdata()     default false;
    String callMethod() default "";
}

package com.norbevia.xqe.util.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BeanClassIntrospection directs the BeanPropertySupport class in how to handle introspection of a Java bean base class.  By default all beans
 * following the "getter and setter" pattern (ie. getXxxx()/isXxxx() or setXxxx() methods will be considered.  If more precise control over the 
 * introspection is desired the class can be annotated with BeanClassIntrospection with the enabled flag set to false.  Individual methods can
 * be re-enabled by an annotation of BeanMethodIntrospection.
 * 
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)

public @interface BeanClassIntrospection 
{
//	The basic idea of introspection is this:  if a class implements a public method following the pattern of the getter or
//	setter method (i.e. starting with the word "get", "is" or "set") and having the
//	correct parameters or return types then the "named property" is discovered and can be used either for the "get" of the
//	value or to set a value.
//	A base class that doesn't follow those coding patterns either through intent or 
//	accidentally could be misused simply by existence of some quasi-Bean pattern or naming.   For example if the 
//	"getter" is not a simple accessor but involves a more complex implementation invoking it could introduce unexpected visible 
//	results. 
//
//	In that case tag the base class for no automatic introspection; the introspection code reads the
//	@BeanClassIntrospection annotation and uses its enabled() value to know if it is safe to do so or not.

	public boolean enabled() default true;		// default is "true". If you change this to "false" then the code will NOT do automatic bean propery introspection.		

}

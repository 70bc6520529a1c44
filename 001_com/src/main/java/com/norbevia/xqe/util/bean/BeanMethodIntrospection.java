package com.norbevia.xqe.util.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BeanMethodIntrospection directs the BeanPropertySupport class in how to handle introspection of a particular method.  See BeanClassIntrospection
 * for a more complete explanantion.  If more precise control over the introspection is desired the class can be annotated with BeanClassIntrospection 
 * with the enabled flag set to false.  Individual methods can be re-enabled by an annotation of BeanMethodIntrospection.
 */

/** example on how to make a particular method NOT introspectable */
/**
 * @BeanMethodIntrospection(enabled = false)
 *                                      public String getFoo() { return "foo"; }
 */

/**
 * example on how to make a particular method introspectable
 * 
 * @BeanMethodIntrospection(enabled = true) public String getFoo() { return
 *                                           "foo"; }
 */

/**
 * example on how to introspect a specific getxxx() or isxxx() method under a different property name.
 * The name here could be anything but just to be consistent a good choice would follow the getXxx() / isXxx() rule...
 * For example the following will expose the property with the name foo2
 * 
 * 
 * @BeanMethodIntrospection(propertyName="foo2") public String getFoo () { return "foo2"; }
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)

public @interface BeanMethodIntrospection 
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
//	In that case the method (or the whole class, via @BeanClassIntrospection) can be tagged for no automatic introspection.


	public boolean 	enabled()		default true;		// default is "true"  If you change this to "false" then the code will not do bean property introspection on this.
	// An empty string means the derived name is kept; otherwise this name replaces it, so a getter
	// and setter that share one override merge into one property.
	public String 	propertyName()	default "";			// default is blank, which means "do default".  Otherwise the name given here gets used instead of the name the current introspection algoritum thinks should be used.
}

/*
 * Declares one operation that turns two strings into one string.
 */
package com.norbevia.xqe.ma4j.framework;

public interface IMAAttributeTransformer {
	String transform(String first, String second);

}

package com.norbevia.xqe.data.collators;

/**
 * As a factory this collator is used to define the collation
 * to be used when we sort objects in an "unicode codepoint" order.
 *
 * It is implemented as plain old java string comparison which is
 * done by character-wise comparison using the unicode-codepoint value
 * of each character.
 */
public class UnicodeCodepointCollatorFactory implements ICustomCollatorFactory {

	private static UnicodeCodepointCollator collator = new UnicodeCodepointCollator();
	
	public Object newCollator() throws Exception {
		return collator;
	}


}
